package dev.ide.lsp.capabilities

import dev.ide.lsp.tracking.lsp4j.FileSelector

/** Registered options, and the selectors of the documents they apply to; none makes them the default. */
data class Option<T>(val value: T, val selectors: List<FileSelector>)
