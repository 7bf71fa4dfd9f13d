package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange

import dev.ide.lsp.tracking.lsp4j.RangeUtil

import org.eclipse.lsp4j.Range

/**
 * Converts a [Range] to a [TextRange].
 * @param document document to get offsets from line and column. Must match pos encoding
 * @param range range used for offset calculations
 */
fun PositionEncoding.rangeToTextRange(document: Document, range: Range): TextRange {
    val start = positionToOffset(document, range.start)
    val end =
        if (RangeUtil.isEmpty(range)) {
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
