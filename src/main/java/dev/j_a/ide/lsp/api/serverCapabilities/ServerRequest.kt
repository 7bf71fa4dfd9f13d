package dev.j_a.ide.lsp.api.serverCapabilities

import dev.j_a.ide.lsp.api.json.LanguageServerGson
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A request of the server's capabilities: its LSP [method], the [registrationMethod] it is registered under and the
 * type of its registration options.
 */
class ServerRequest<D>(
    val method: String,
    val dynamicOptionsType: Class<D>?,
    val registrationMethod: String = method,
    private val staticCapability: (Any) -> Any? = { null },
) {
    /** This request's value in [capabilities] when they are the capabilities object it belongs to, else null. */
    fun getStaticServerCapabilities(capabilities: Any): Any? = staticCapability(capabilities)

    /** Turns a static capability value (Boolean, options object or Either of them) into options of this request. */
    fun convertStaticOptions(value: Any): D? {
        val type = dynamicOptionsType ?: return null
        return when {
            value is Either<*, *> -> value.get()?.let { convertStaticOptions(it) }
            value == true -> type.getConstructor().newInstance()
            value == false -> null
            type.isInstance(value) -> type.cast(value)
            else -> LanguageServerGson.getDefaultGson().run { fromJson(toJsonTree(value), type) }
        }
    }
}
