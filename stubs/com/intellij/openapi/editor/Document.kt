// Stand-in for the IntelliJ Platform's Document: answers line and offset questions from its text.
package com.intellij.openapi.editor

open class Document(val text: String) {
    private val lineStarts = listOf(0) + text.indices.filter { text[it] == '\n' }.map { it + 1 }

    fun getLineNumber(offset: Int): Int = lineStarts.indexOfLast { it <= offset }

    fun getLineStartOffset(line: Int): Int = lineStarts[line]

    fun getLineEndOffset(line: Int): Int =
        if (line + 1 < lineStarts.size) lineStarts[line + 1] - 1 else text.length
}
