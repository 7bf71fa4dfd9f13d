package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

import dev.ide.lsp.tracking.lsp4j.isEmpty

import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Converts a [Range] to a [TextRange].
 * @param document document to get offsets from line and column. Must match pos encoding
 * @param range range used for offset calculations
 */
fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange {
    val start = positionToOffset(document, range.start)
    val end =
        if (range.isEmpty()) {
            // An empty range reuses start, so the line is walked only once.
            start
        } else {
            positionToOffset(document, range.end)
        }
    return TextRange(
        start,
        end
    )
}

/**
 * Converts a [TextRange] to a [Range].
 */
fun PositionEncoding.toRange(document: Document, range: TextRange): Range {
    val start = toPosition(document, range.startOffset)
    val end =
        if (range.isEmpty) {
            start
        } else {
            toPosition(document, range.endOffset)
        }
    return Range(start, end)
}

/**
 * The encodings LSP defines for a [Position]'s character offset, each counting a line's characters in its own units,
 * against a [Document] (a UTF-16 text).
 */
enum class PositionEncoding(private val units: (codePoint: Int) -> Int) {
    /**
     * Bytes per code point, e.g. U+00E9 counts 2 and an emoji above U+FFFF counts 4, against 2 in
     * UTF16 and 1 in UTF32.
     */
    UTF8({ if (it < 0x80) 1 else if (it < 0x800) 2 else if (it < 0x10000) 3 else 4 }),
    UTF16(Character::charCount),
    UTF32({ 1 });

    fun positionToOffset(document: Document, position: Position): Int {
        val text = document.text
        val end = document.getLineEndOffset(position.line)
        var offset = document.getLineStartOffset(position.line)
        var character = 0
        // A character past the line end clamps to the line end; one landing inside a multi-unit
        // code point rounds up to the offset after it.
        while (offset < end && character < position.character) {
            val codePoint = Character.codePointAt(text, offset)
            character += units(codePoint)
            // Offsets move in UTF-16 chars, the document's own units, whatever the encoding
            // counts.
            offset += Character.charCount(codePoint)
        }
        return offset
    }

    fun toPosition(document: Document, offset: Int): Position {
        val text = document.text
        val line = document.getLineNumber(offset)
        var i = document.getLineStartOffset(line)
        var character = 0
        while (i < offset) {
            val codePoint = Character.codePointAt(text, i)
            character += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return Position(line, character)
    }
}
