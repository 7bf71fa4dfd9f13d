package dev.ide.lsp.capabilities

/** Which side asked for a work-done progress. */
enum class RequestOrigin { ServerInitiated, ClientInitiated }
