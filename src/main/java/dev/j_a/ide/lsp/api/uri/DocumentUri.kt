package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.vfs.VirtualFile

/** The URI of a document, as a document selector matches it. */
data class DocumentUri(val scheme: String, val path: String) {
    companion object {
        @JvmStatic
        fun of(file: VirtualFile) = DocumentUri(file.url.substringBefore("://"), file.path)
    }
}
