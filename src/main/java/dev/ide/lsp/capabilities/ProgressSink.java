package dev.ide.lsp.capabilities;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/// Receives work-done progress events, keyed by progress token.
public interface ProgressSink {
  /// Registers a token whose progress was requested by the server.
  ///
  /// @param token the identifier of the progress.
  void registerServerRequest(Either<String, Integer> token);

  /// Starts tracking a client-initiated progress and shows it as a task.
  ///
  /// @param token       the identifier of the progress.
  /// @param title       the title to show in the task representation.
  /// @param message     the message to show, if any.
  /// @param cancellable whether the user may cancel the task.
  /// @param percentage  the progress value, if known.
  void startClientTask(Either<String, Integer> token, String title, String message, boolean cancellable, Integer percentage);

  /// Updates the message and progress value of a tracked progress.
  ///
  /// @param token                 the identifier of the progress.
  /// @param message               the message to show, if any.
  /// @param indeterminateProgress whether the progress is indeterminate.
  /// @param percentage            the progress value, if known.
  void reportProgress(Either<String, Integer> token, String message, boolean indeterminateProgress, Integer percentage);

  /// Stops tracking a progress that has ended.
  ///
  /// @param token   the identifier of the progress.
  /// @param message the final message, if any.
  void finish(Either<String, Integer> token, String message);

  /// Stops tracking a progress that was cancelled.
  ///
  /// @param token the identifier of the progress.
  void cancel(Either<String, Integer> token);

  /// Stops tracking all progress.
  void cancelAll();
}
