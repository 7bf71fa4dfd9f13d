package dev.j_a.ide.lsp.api.json

import com.google.gson.Gson
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler

/** The Gson of lsp4j's message handler, with its adapters for Either and the protocol's enums. */
object LanguageServerGson {
    private val gson: Gson = MessageJsonHandler(emptyMap()).gson

    @JvmStatic
    fun getDefaultGson(): Gson = gson
}
