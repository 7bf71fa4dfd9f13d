/*
 * Checks the capability store in two ways: filled from a ServerCapabilities parsed from JSON
 * through init, and changed by register and unregister calls. Lookups are made per file and
 * language. The two files give the scheme "file" and differ only in their extension, so selectors
 * by language or glob can tell them apart. Listeners are expected to hear each registration method
 * that changes.
 */
package dev.ide.lsp.capabilities

import com.google.gson.JsonObject
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests.TextDocument
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests.Workspace
import org.eclipse.lsp4j.CompletionRegistrationOptions
import org.eclipse.lsp4j.DocumentFilter
import org.eclipse.lsp4j.HoverRegistrationOptions
import org.eclipse.lsp4j.SemanticTokensWithRegistrationOptions
import org.eclipse.lsp4j.ServerCapabilities
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DefaultServerCapabilitiesStoreTest {
    /**
     * ServerCapabilities parsed with this Gson keeps its Boolean-or-options fields as Either
     * values, the form the store gets from a real initialize result.
     */
    private val gson = LanguageServerGson.getDefaultGson()
    private val kotlinFile = VirtualFile("/project/src/Main.kt")
    private val javaFile = VirtualFile("/project/src/Main.java")

    /**
     * Static capabilities enter only through init, never through register, so these tests cover
     * the path the initialize result takes.
     */
    private fun store(capabilities: String) =
        DefaultServerCapabilitiesStore().apply { init(gson.fromJson(capabilities, ServerCapabilities::class.java)) }

    /**
     * A JsonObject is the JSON form of registerOptions that register accepts, so these calls reach
     * the store as a server's registration would.
     */
    private fun json(text: String): JsonObject = gson.fromJson(text, JsonObject::class.java)

    @Test
    fun `static capabilities are registered as options`() {
        // Three static forms: true, an options object and false.
        val store = store("""{"hoverProvider": true, "completionProvider": {"triggerCharacters": ["."]}, "renameProvider": false}""")

        assertFalse(store.isEmpty())
        // true is expected to become a new HoverRegistrationOptions with no selector, so any file
        // finds it.
        assertInstanceOf(HoverRegistrationOptions::class.java, store.get(TextDocument.hover).findOptionsForFile(kotlinFile, "kotlin"))
        val completion = store.get(TextDocument.completion).findOptionsForFile(javaFile, "java")
        // The object form must keep its fields through the conversion, here the single trigger
        // character ".".
        assertEquals(listOf("."), completion?.triggerCharacters)
        // false converts to null, and the test expects no entry at all for rename, not an entry
        // with null options.
        assertTrue(store.get(TextDocument.rename).isEmpty)
    }

    @Test
    fun `dynamic registration from JSON with a document selector reaches listeners and unregisters`() {
        val store = DefaultServerCapabilitiesStore()
        val heard = mutableListOf<String>()
        // The listener is added before any registration, so it sees both the register and the
        // unregister below.
        store.addListener(TextDocument.semanticTokens) { _, method -> heard += method }

        store.register("tokens-1", "textDocument/semanticTokens", json(
            """{"documentSelector": [{"language": "kotlin"}], "legend": {"tokenTypes": ["class"], "tokenModifiers": []}, "full": true}"""))

        val registrations = store.get(TextDocument.semanticTokens)
        // Found because the selector asks only for the language "kotlin". The Java file gets null
        // because no registration without a selector exists to fall back on.
        assertEquals(listOf("class"), registrations.findOptionsForFile(kotlinFile, "kotlin")?.legend?.tokenTypes)
        assertNull(registrations.findOptionsForFile(javaFile, "java"))
        store.unregister("tokens-1", "textDocument/semanticTokens")
        assertTrue(store.get(TextDocument.semanticTokens).isEmpty)
        // One notification for register and one for unregister, each carrying the registration
        // method.
        assertEquals(listOf("textDocument/semanticTokens", "textDocument/semanticTokens"), heard)
    }

    @Test
    fun `typed, missing and wrong options`() {
        val store = DefaultServerCapabilitiesStore()
        // DocumentFilter takes language, scheme, pattern in that order. Language is null here, so
        // only the scheme and the glob decide a match.
        val typed = HoverRegistrationOptions().apply { documentSelector = listOf(DocumentFilter(null, "file", "**/*.{kt,kts}")) }
        store.register("typed", "textDocument/hover", typed)
        // No options and no id still count as a registration.
        store.register(null, "textDocument/completion", null)
        // Completion options under the inlay hint method do not have the type that request
        // expects.
        store.register("wrong", "textDocument/inlayHint", CompletionRegistrationOptions())

        // assertSame: typed options of the right type are expected to be kept as the same object,
        // not a copy.
        assertSame(typed, store.get(TextDocument.hover).findOptionsForFile(kotlinFile, null))
        assertNull(store.get(TextDocument.hover).findOptionsForFile(javaFile, null))
        // The null registration is expected to give default CompletionRegistrationOptions, with no
        // selector, found even for a null URI.
        assertInstanceOf(CompletionRegistrationOptions::class.java, store.get(TextDocument.completion).findOptions(null, null))
        // The mistyped registration still counts toward size, yet no options are found for it.
        assertEquals(1, store.get(TextDocument.inlayHint).size)
        assertNull(store.get(TextDocument.inlayHint).findOptions(null, null))
    }

    @Test
    fun `an unknown registration method registers nothing`() {
        val store = DefaultServerCapabilitiesStore()
        // A method that no known request registers under is dropped without an error.
        store.register("x", "textDocument/unknown", null)
        assertTrue(store.isEmpty())
    }

    @Test
    fun `workspace folders change notifications register didChangeWorkspaceFolders`() {
        // changeNotifications given as a string is taken as a registration id.
        val store = store("""{"workspace": {"workspaceFolders": {"supported": true, "changeNotifications": "folders-1"}}}""")

        assertEquals(true, store.get(Workspace.workspaceFolders).findOptions(null, null)?.supported)
        // That id makes didChangeWorkspaceFolders registered, so unregistering "folders-1" below
        // removes it.
        assertEquals(1, store.get(Workspace.didChangeWorkspaceFolders).size)
        store.unregister("folders-1", "workspace/didChangeWorkspaceFolders")
        assertTrue(store.get(Workspace.didChangeWorkspaceFolders).isEmpty)
    }

    @Test
    fun `options are picked by selector, with the default option as fallback`() {
        val store = DefaultServerCapabilitiesStore()
        // No documentSelector, so this is the default option. The Kotlin one is added after it.
        store.register("default", "textDocument/semanticTokens", json("""{"legend": {"tokenTypes": ["default"], "tokenModifiers": []}}"""))
        store.register("kotlin", "textDocument/semanticTokens", json(
            """{"documentSelector": [{"language": "kotlin"}], "legend": {"tokenTypes": ["kotlin"], "tokenModifiers": []}}"""))

        val registrations = store.get(TextDocument.semanticTokens) as OptionsRegistry<SemanticTokensWithRegistrationOptions>
        // A selector match wins over the default even though the default was registered first.
        assertEquals(listOf("kotlin"), registrations.findOptionsForFile(kotlinFile, "kotlin")?.legend?.tokenTypes)
        assertEquals(listOf("default"), registrations.findOptionsForFile(javaFile, "java")?.legend?.tokenTypes)
        // Only the matching registration is listed; the default is not added to it.
        assertEquals(1, registrations.findAllOptionsForFile(kotlinFile, "kotlin")?.size)
        assertEquals(listOf("default"), registrations.findAllOptionsForFile(javaFile, "java")?.single()?.legend?.tokenTypes)
        // An explicit null selector behaves like a missing one and applies to every file.
        store.register("any", "textDocument/hover", json("""{"documentSelector": null}"""))
        assertNotNull(store.get(TextDocument.hover).findOptionsForFile(javaFile, "java"))
    }

    @Test
    fun `unregistering an unknown id fails its assertion`() {
        // An id that was never registered makes unregister throw AssertionError.
        assertThrows(AssertionError::class.java) { DefaultServerCapabilitiesStore().unregister("none", "textDocument/hover") }
    }
}
