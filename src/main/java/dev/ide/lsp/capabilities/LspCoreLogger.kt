/*
 * Declares one shared platform Logger, category "dev.ide.lsp", for this package's code.
 */
package dev.ide.lsp.capabilities

import com.intellij.openapi.diagnostic.Logger

val lspCoreLogger: Logger = Logger.getInstance("dev.ide.lsp")
