package dev.ide.lsp.capabilities

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.serverCapabilities.Registrations
import dev.j_a.ide.lsp.api.uri.DocumentUri

class OptionsRegistry<T>(

    private val options: List<Option<T>>

) : Registrations<T> {

    override val isEmpty: Boolean =
        options.isEmpty()

    override val size: Int
        get() = options.size

    operator fun get(index: Int): Option<T> =
        options[index]

    override fun findOptionsForFile(file: VirtualFile?, language: String?) =
        findOptions(file?.let { DocumentUri.of(it) }, language)

    override fun findOptions(uri: DocumentUri?, language: String?): T? {
        if (uri == null) return findDefaultOption()
        return options
            .find { it.selectors.any { selector -> selector.matches(uri, language) } }
            ?.value
            ?: findDefaultOption()
    }

    // In contrast to `findOptions` this returns all options in the registry that match the given URI and language ID.
    // If there are none, it falls back to the default option, or `null` if there is no default option.
    override fun findAllOptionsForFile(file: VirtualFile?, language: String?) =
        findAllOptions(file?.let { DocumentUri.of(it) }, language)

    // Same as `findAllOptionsForFile`, but for a document URI
    fun findAllOptions(uri: DocumentUri?, language: String?): List<T>? {
        if (uri == null) return findDefaultOption()?.let { listOf(it) }
        return options
            .filter { it.selectors.any { selector -> selector.matches(uri, language) } }
            .map { it.value }
            .takeIf { it.isNotEmpty() }
            ?: findDefaultOption()?.let { listOf(it) }
    }


    // The default option is the one with an empty list of selectors.
    // If there are several, the first one is used.
    private fun findDefaultOption() =
        options.find { it.selectors.isEmpty() }?.value

    fun withOptions(options: List<Option<T>> = this.options) =
        OptionsRegistry(options)

    override fun toString() =
        options.toString()

    override fun hashCode() =
        options.hashCode()

    override fun equals(other: Any?) =
        this === other ||
        other is OptionsRegistry<*> &&
        this.options == other.options
}
