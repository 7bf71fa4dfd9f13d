/*
 * Names every server capability request the client tracks and says how each one's static value is
 * read from the initialize result. Most are built by the private server helper, which casts its
 * input to ServerCapabilities and applies a field getter, yielding null for any other object. Each
 * request carries its registration options class, which ServerRequest.convertStaticOptions uses to
 * turn a static true, options object or Either into typed options. The stores work against
 * allRegistered.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.*

/** The requests whose capabilities a server announces, by LSP method. */
object ServerRequests {
    object TextDocument {
        /**
         * A hoverProvider of `true` becomes a new HoverRegistrationOptions through its no-argument
         * constructor; a HoverOptions value that is not a HoverRegistrationOptions is copied
         * through a Gson JSON tree instead.
         */
        val hover = server<HoverRegistrationOptions>("textDocument/hover") { it.hoverProvider }
        val completion = server<CompletionRegistrationOptions>("textDocument/completion") { it.completionProvider }
        val signatureHelp = server<SignatureHelpRegistrationOptions>("textDocument/signatureHelp") { it.signatureHelpProvider }
        val definition = server<DefinitionRegistrationOptions>("textDocument/definition") { it.definitionProvider }
        val typeDefinition = server<TypeDefinitionRegistrationOptions>("textDocument/typeDefinition") { it.typeDefinitionProvider }
        val implementation = server<ImplementationRegistrationOptions>("textDocument/implementation") { it.implementationProvider }
        val references = server<ReferenceRegistrationOptions>("textDocument/references") { it.referencesProvider }
        val documentHighlight = server<DocumentHighlightRegistrationOptions>("textDocument/documentHighlight") { it.documentHighlightProvider }
        val documentSymbol = server<DocumentSymbolRegistrationOptions>("textDocument/documentSymbol") { it.documentSymbolProvider }
        val codeAction = server<CodeActionRegistrationOptions>("textDocument/codeAction") { it.codeActionProvider }
        val codeLens = server<CodeLensRegistrationOptions>("textDocument/codeLens") { it.codeLensProvider }
        val formatting = server<DocumentFormattingRegistrationOptions>("textDocument/formatting") { it.documentFormattingProvider }
        val rangeFormatting = server<DocumentRangeFormattingRegistrationOptions>("textDocument/rangeFormatting") { it.documentRangeFormattingProvider }
        val onTypeFormatting = server<DocumentOnTypeFormattingRegistrationOptions>("textDocument/onTypeFormatting") { it.documentOnTypeFormattingProvider }
        /**
         * Uses RenameOptions rather than a registration options class, so a static true yields a
         * bare RenameOptions.
         */
        val rename = server<RenameOptions>("textDocument/rename") { it.renameProvider }
        val documentLink = server<DocumentLinkRegistrationOptions>("textDocument/documentLink") { it.documentLinkProvider }
        val documentColor = server<ColorProviderOptions>("textDocument/documentColor") { it.colorProvider }
        val foldingRange = server<FoldingRangeProviderOptions>("textDocument/foldingRange") { it.foldingRangeProvider }
        val declaration = server<DeclarationRegistrationOptions>("textDocument/declaration") { it.declarationProvider }
        val typeHierarchy = server<TypeHierarchyRegistrationOptions>("textDocument/prepareTypeHierarchy") { it.typeHierarchyProvider }
        val callHierarchy = server<CallHierarchyRegistrationOptions>("textDocument/prepareCallHierarchy") { it.callHierarchyProvider }
        val selectionRange = server<SelectionRangeRegistrationOptions>("textDocument/selectionRange") { it.selectionRangeProvider }
        val linkedEditingRange = server<LinkedEditingRangeRegistrationOptions>("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider }
        /**
         * Requests go to "textDocument/semanticTokens/full", but dynamic registrations arrive
         * under "textDocument/semanticTokens", so this is the one text document entry whose
         * registrationMethod differs from its method.
         */
        val semanticTokens = server<SemanticTokensWithRegistrationOptions>("textDocument/semanticTokens/full", "textDocument/semanticTokens") { it.semanticTokensProvider }
        val moniker = server<MonikerRegistrationOptions>("textDocument/moniker") { it.monikerProvider }
        val inlayHint = server<InlayHintRegistrationOptions>("textDocument/inlayHint") { it.inlayHintProvider }
        val inlineValue = server<InlineValueRegistrationOptions>("textDocument/inlineValue") { it.inlineValueProvider }
        val diagnostic = server<DiagnosticRegistrationOptions>("textDocument/diagnostic") { it.diagnosticProvider }
    }

    object Workspace {
        val symbol = server<WorkspaceSymbolRegistrationOptions>("workspace/symbol") { it.workspaceSymbolProvider }
        val executeCommand = server<ExecuteCommandRegistrationOptions>("workspace/executeCommand") { it.executeCommandProvider }
        /**
         * Built directly because its value lives on the workspace sub-object: given the top-level
         * ServerCapabilities the cast fails and the static value is null.
         */
        val workspaceFolders = ServerRequest("workspace/workspaceFolders", WorkspaceFoldersOptions::class.java) { (it as? WorkspaceServerCapabilities)?.workspaceFolders }
        /**
         * With no options type, convertStaticOptions returns null for any value, and the default
         * lambda reports no static capability.
         */
        val didChangeWorkspaceFolders = ServerRequest<Any>("workspace/didChangeWorkspaceFolders", null)
    }

    // with(TextDocument) lets the list name text document requests unqualified; Workspace ones are
    // qualified. It holds all 28 TextDocument entries and all 4 Workspace ones, 32 in total.
    val allRegistered: List<ServerRequest<*>> = with(TextDocument) {
        listOf(
            hover, completion, signatureHelp, definition, typeDefinition, implementation, references, documentHighlight,
            documentSymbol, Workspace.symbol, codeAction, codeLens, formatting, rangeFormatting, onTypeFormatting, rename,
            documentLink, documentColor, foldingRange, declaration, Workspace.executeCommand, typeHierarchy, callHierarchy,
            selectionRange, linkedEditingRange, semanticTokens, moniker, inlayHint, inlineValue, diagnostic,
            Workspace.workspaceFolders, Workspace.didChangeWorkspaceFolders,
        )
    }
}

/** A request whose static capability is read from [ServerCapabilities] by [value]. */
private inline fun <reified D> server(method: String, registrationMethod: String = method, noinline value: (ServerCapabilities) -> Any?) =
    ServerRequest(method, D::class.java, registrationMethod) { (it as? ServerCapabilities)?.let(value) }
