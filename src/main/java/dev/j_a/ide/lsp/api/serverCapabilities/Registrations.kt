package dev.j_a.ide.lsp.api.serverCapabilities

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri

/** The options registered for one capability, looked up per document. */
interface Registrations<T> {
    val isEmpty: Boolean

    val size: Int

    fun findOptionsForFile(file: VirtualFile?, language: String?): T?

    fun findOptions(uri: DocumentUri?, language: String?): T?

    fun findAllOptionsForFile(file: VirtualFile?, language: String?): List<T>?
}
