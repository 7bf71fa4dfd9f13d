/*
 * Checks LocationComparator and the helpers on lsp4j Ranges and IntelliJ TextRanges: sorting,
 * origin and emptiness tests, ordering, and containment.
 */
package dev.ide.lsp.tracking.lsp4j

import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class RangesTest {
    /**
     * createRange is infix and builds a Range from two Positions, here on one line.
     */
    private fun range(line: Int, start: Int, end: Int) = Position(line, start) createRange Position(line, end)

    @Test
    fun `locations sort by uri, then range, nulls last`() {
        val a1 = Location("file:///a", range(1, 0, 2))
        val a0 = Location("file:///a", range(0, 5, 6))
        val a0Longer = Location("file:///a", range(0, 5, 9))
        val b = Location("file:///b", range(0, 0, 0))
        val sorted = listOf(b, null, a1, a0Longer, a0).sortedWith(LocationComparator.INSTANCE)
        assertEquals(listOf(a0, a0Longer, a1, b, null), sorted)
    }

    @Test
    fun `range helpers`() {
        assertTrue(range(0, 0, 0).isAtOrigin())
        assertFalse(range(1, 0, 0).isAtOrigin())
        assertTrue(range(3, 4, 4).isEmpty())
        assertFalse(range(3, 4, 5).isEmpty())
        // The line decides before the character: (0,9) comes before (1,0).
        assertTrue(range(0, 9, 9).compareRanges(range(1, 0, 0)) < 0)
        // With equal starts, the later end is greater, here 5 against 3.
        assertTrue(range(1, 2, 5).compareRanges(range(1, 2, 3)) > 0)
        assertTrue(TextRange(1, 4).compareTextRanges(TextRange(1, 3)) > 0)
        assertTrue(TextRange(0, 9).compareTextRanges(TextRange(1, 2)) < 0)
        val range = Position(1, 4) createRange Position(2, 1)
        // Both ends are inclusive. (2,2) falls after the end and (1,3) before the start.
        assertTrue(range.rangeContains(Position(1, 4)) && range.rangeContains(Position(2, 1)))
        assertFalse(range.rangeContains(Position(2, 2)) || range.rangeContains(Position(1, 3)))
    }
}
