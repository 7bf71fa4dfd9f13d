package dev.ide.lsp.capabilities

/** One registration of a capability: its id, if any, and its options. */
class RegistrationEntry(val id: String?, private val option: Option<*>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> toRegistration(): Option<T> = option as Option<T>
}
