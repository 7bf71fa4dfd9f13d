package dev.j_a.ide.lsp.api.serverCapabilities

/** Hears the registrations and unregistrations of a capability. */
fun interface ServerCapabilitiesListener {
    fun serverCapabilitiesChanged(store: ServerCapabilitiesStore, registrationMethod: String)
}
