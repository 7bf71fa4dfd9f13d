/*
 * Decides whether a document matches an LSP document filter. Each filter field that is set must
 * agree: language id, URI scheme, and a glob tested against the URI path. The glob is translated
 * once into a Regex by the companion.
 */
package dev.ide.lsp.tracking.lsp4j

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DocumentFilter

/** Matches documents as an LSP document filter does: by language id, URI scheme and glob pattern on the path. */
class FileSelector(val language: String?, val scheme: String?, val pattern: String?) {
    /**
     * Compiled once at construction; a null pattern leaves the path unchecked.
     */
    private val glob: Regex? = pattern?.let { globToRegex(it) }

    /**
     * Null fields act as wildcards, and Regex.matches needs the whole path to match.
     */
    fun matches(uri: DocumentUri, language: String?): Boolean =
        (this.language == null || this.language == language) &&
            (scheme == null || scheme == uri.scheme) &&
            (glob == null || glob.matches(uri.path))

    override fun toString() = "FileSelector(language=$language, scheme=$scheme, pattern=$pattern)"

    companion object converter {
        fun convert(filter: DocumentFilter) = FileSelector(filter.language, filter.scheme, filter.pattern)

        /** LSP globs: `*` and `?` within a segment, `**` across segments, `{a,b}` and `[a-z]`. */
        private fun globToRegex(glob: String): Regex {
            val regex = StringBuilder()
            var inGroup = false
            var i = 0
            while (i < glob.length) {
                val c = glob[i]
                when {
                    glob.startsWith("**/", i) -> regex.append("(?:.*/)?").also { i += 2 }
                    glob.startsWith("**", i) -> regex.append(".*").also { i++ }
                    c == '*' -> regex.append("[^/]*")
                    c == '?' -> regex.append("[^/]")
                    c == '{' -> regex.append("(?:").also { inGroup = true }
                    c == '}' -> regex.append(")").also { inGroup = false }
                    c == ',' && inGroup -> regex.append('|')
                    // The bracket class is copied verbatim, and i lands on ']' so the loop step
                    // moves past it.
                    c == '[' -> glob.indexOf(']', i).let { end -> regex.append(glob, i, end + 1); i = end }
                    // Only letters and digits go in bare; anything else is backslash-escaped, so
                    // '.' becomes "\." and no letter turns into a regex escape such as \d.
                    c.isLetterOrDigit() -> regex.append(c)
                    else -> regex.append('\\').append(c)
                }
                i++
            }
            return Regex(regex.toString())
        }
    }
}
