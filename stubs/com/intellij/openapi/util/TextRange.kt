// Stand-in for the IntelliJ Platform's TextRange: a range of document offsets.
package com.intellij.openapi.util

data class TextRange(val startOffset: Int, val endOffset: Int) {
    val isEmpty: Boolean
        get() = startOffset == endOffset
}
