package dev.ide.lsp.tracking.lsp4j;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/// Supplies work-done progress tokens.
public interface TokenSource {
  /// Returns the next token.
  ///
  /// @return the token
  Either<String, Integer> nextToken();
}
