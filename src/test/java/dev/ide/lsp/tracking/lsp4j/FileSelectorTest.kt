/*
 * Converts lsp4j DocumentFilters into FileSelectors and matches them against a DocumentUri and an
 * optional language. Filter arguments are language, scheme and pattern, in that order.
 */
package dev.ide.lsp.tracking.lsp4j

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentFilter
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class FileSelectorTest {
    /**
     * The default scheme "file" is what VirtualFile URLs give.
     */
    private fun matches(filter: DocumentFilter, path: String, language: String? = null, scheme: String = "file") =
        FileSelector.converter.convert(filter).matches(DocumentUri(scheme, path), language)

    @Test
    fun `every part the filter sets must match`() {
        // Parts the filter leaves null are not checked. A part it sets must equal the document's.
        assertEquals(true, matches(DocumentFilter("kotlin", "file", null), "/a/Main.kt", "kotlin"))
        assertEquals(false, matches(DocumentFilter("kotlin", null, null), "/a/Main.kt", "java"))
        assertEquals(false, matches(DocumentFilter(null, "file", null), "/a/Main.kt", scheme = "jar"))
    }

    @Test
    fun `glob patterns`() {
        // ** crosses folders, * and ? stay within one name, {} lists alternatives, [] gives a
        // character range.
        val cases = listOf(
            "**/*.kt" to "/a/b/Main.kt", "/a/*.kt" to "/a/Main.kt", "/a/?.kt" to "/a/M.kt",
            "**/*.{kt,kts}" to "/a/build.gradle.kts", "/a/[a-c]*.kt" to "/a/b.kt", "/a/**" to "/a/b/c/d.txt",
        )
        // The pattern is the failure message, so a failing case names itself.
        for ((pattern, path) in cases) assertEquals(true, matches(DocumentFilter(null, null, pattern), path), pattern)
        val misses = listOf(
            "/a/*.kt" to "/a/b/Main.kt", "/a/?.kt" to "/a/Ma.kt", "**/*.{kt,kts}" to "/a/Main.java",
            "/a/[a-c]*.kt" to "/a/d.kt", "/a/*.kt" to "/a/Main.ktx",
        )
        for ((pattern, path) in misses) assertEquals(false, matches(DocumentFilter(null, null, pattern), path), pattern)
    }
}
