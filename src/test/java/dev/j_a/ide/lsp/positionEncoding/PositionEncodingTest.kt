/*
 * Converts between document offsets and LSP Ranges in each position encoding, using a line whose
 * characters differ in size between UTF-8, UTF-16 and UTF-32.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class PositionEncodingTest {
    // line 1: an emoji (two UTF-16 chars, 4 UTF-8 bytes), then "é" (2 UTF-8 bytes), then "x"
    private val document = Document("first\n😀éx\nlast")
    /**
     * "first\n" is 6 chars, the emoji takes offsets 6 and 7 and é takes 8, so x is at 9.
     */
    private val x = TextRange(9, 10)

    @Test
    fun `ranges convert both ways in each encoding`() {
        // The column of x: UTF-16 is 2 + 1 = 3, UTF-8 is 4 + 2 = 6, UTF-32 is 1 + 1 = 2.
        val expected = mapOf(PositionEncoding.UTF16 to 3, PositionEncoding.UTF8 to 6, PositionEncoding.UTF32 to 2)
        for ((encoding, character) in expected) {
            val range = Range(Position(1, character), Position(1, character + 1))
            assertEquals(range, encoding.toRange(document, x), encoding.name)
            assertEquals(x, encoding.rangeToTextRange(document, range), encoding.name)
        }
    }

    @Test
    fun `empty ranges and other lines`() {
        val empty = Range(Position(2, 2), Position(2, 2))
        assertEquals(TextRange(13, 13), PositionEncoding.UTF8.rangeToTextRange(document, empty))
        assertEquals(empty, PositionEncoding.UTF8.toRange(document, TextRange(13, 13)))
        // On an ASCII line, UTF-16 characters equal offsets.
        assertEquals(TextRange(0, 5), PositionEncoding.UTF16.rangeToTextRange(document, Range(Position(0, 0), Position(0, 5))))
    }
}
