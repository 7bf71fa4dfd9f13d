package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities

/** The capabilities a language server announced, statically in its initialize result or by dynamic registration. */
interface ServerCapabilitiesStore {
    val staticCapabilities: ServerCapabilities?

    fun isEmpty(): Boolean

    /** Registers a capability; [dynamicOptionsOrJson] is the registerOptions as JSON, as typed options, or null. */
    fun register(id: String?, registrationMethod: String, dynamicOptionsOrJson: Any?)

    fun unregister(id: String, methodName: String)

    fun <D> get(request: ServerRequest<D>): Registrations<D>

    fun addListener(request: ServerRequest<*>, listener: ServerCapabilitiesListener)
}
