@file:JvmName("RangeUtil")

package dev.ide.lsp.tracking.lsp4j

import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/** start == end：零长度区间。 */
fun Range.isEmpty(): Boolean = this.start == this.end

/** 严格 (0, 0)~(0, 0)——既空又原点。 */
fun Range.isAtOrigin(): Boolean {
    // A non-empty range starting at (0,0) returns false.
    return start.line == 0 && start.character == 0 && end.line == 0 && end.character == 0
}

/**
 * 按 line >> character 的字典序比较两个 Range 的起点（再比较终点），返回
 * 负值 / 零 / 正值。
 */
fun Range.compareRanges(other: Range): Int {
    val startCompare = this.start.comparePositions(other.start)
    if (startCompare != 0) return startCompare
    // End only breaks ties: (0,0)-(5,0) sorts before (0,1)-(0,2).
    return end.comparePositions(other.end)
}

/** [TextRange] 比较：先比 startOffset 再比 endOffset。 */
fun TextRange.compareTextRanges(other: TextRange): Int {
    val s = this.startOffset.compareTo(other.startOffset)
    if (s != 0) return s
    return this.endOffset.compareTo(other.endOffset)
}

/** (line, char) 字典序比较。 */
fun Position.comparePositions(other: Position): Int {
    return if (line != other.line) line.compareTo(other.line) else character.compareTo(other.character)
}

/** 以两个位置构造 Range。 */
infix fun Position.createRange(other: Position): Range = Range(this, other)

/** start <= pos <= end（闭区间）。 */
fun Range.rangeContains(position: Position): Boolean {
    // Both ends count, so an empty range still contains its own position, and a range whose start
    // is after its end contains nothing.
    return position.comparePositions(this.start) >= 0 && position.comparePositions(this.end) <= 0
}
