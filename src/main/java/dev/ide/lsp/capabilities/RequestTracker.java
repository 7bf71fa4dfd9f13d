package dev.ide.lsp.capabilities;

import com.intellij.openapi.project.Project;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.eclipse.lsp4j.jsonrpc.messages.Either;

/// Tracks work-done progress requests by token. Client-initiated requests are shown as IDE background tasks.
public final class RequestTracker implements ProgressSink {
  /// The project in which progress is shown.
  private final Project project;
  /// Invoked with the token when a server-initiated request completes.
  private final Function1<Either<String, Integer>, Unit> serverRequestHandler;
  /// Outstanding requests and their progress state, by token.
  private final ConcurrentHashMap<Either<String, Integer>, PendingRequest> pending = new ConcurrentHashMap<>();

  /// Creates a tracker rooted in a project.
  ///
  /// @param project the project in which progress is shown.
  public RequestTracker(Project project, Function1<? super Either<String, Integer>, Unit> serverRequestHandler) {
    this.project = project;
    // Unchecked narrowing of the wildcard. The handler is only ever invoked with a token.
    this.serverRequestHandler = (Function1<Either<String, Integer>, Unit>) serverRequestHandler;
  }

  /// The project in which progress is shown.
  public Project getProject() {
    return project;
  }

  /// Invoked with the token when a server-initiated request completes.
  public Function1<Either<String, Integer>, Unit> getServerRequestHandler() {
    return serverRequestHandler;
  }

  public boolean isIdle() {
    return pending.isEmpty();
  }

  public int pendingCount() {
    return pending.size();
  }

  @Override
  public void registerServerRequest(Either<String, Integer> token) {
    getOrCreate(token, RequestOrigin.ServerInitiated);
  }

  @Override
  public void startClientTask(Either<String, Integer> token, String title, String text, boolean cancellable, Integer percentage) {
    // If the token was already registered as server-initiated, that request and its origin are
    // reused.
    getOrCreate(token, RequestOrigin.ClientInitiated).start(project, title, text, cancellable, percentage);
  }

  @Override
  public void reportProgress(Either<String, Integer> token, String text, boolean indeterminate, Integer percentage) {
    PendingRequest pendingRequest = pending.get(token);
    // Updates for unknown or already-removed tokens are dropped.
    if (pendingRequest == null) {
      return;
    }
    pendingRequest.update(text, percentage);
  }

  @Override
  public void finish(Either<String, Integer> token, String message) {
    remove(token, false);
  }

  @Override
  public void cancel(Either<String, Integer> token) {
    remove(token, true);
  }

  @Override
  public void cancelAll() {
    // Each request is closed as finish does, not as cancel.
    for (PendingRequest pendingRequest : this.pending.values()) {
      pendingRequest.close(false);
    }
    this.pending.clear();
  }

  private PendingRequest getOrCreate(Either<String, Integer> token, RequestOrigin origin) {
    // A token already present keeps its existing request and origin. The completion callback
    // captures the origin given at creation.
    return pending.computeIfAbsent(token, newToken -> new PendingRequest(() -> completeRequest(token, origin)));
  }

  /// Ends a request: drops it from the tracker and, when it originated server-side, passes its token to the server
  /// request handler.
  ///
  /// @param token  the identifier of the request to be completed.
  /// @param origin whether the request was initiated server-side.
  private Unit completeRequest(Either<String, Integer> token, RequestOrigin origin) {
    // Removing first means a request already ended by finish or cancel is not closed again. The
    // server handler is still called.
    remove(token, false);
    if (origin == RequestOrigin.ServerInitiated) {
      serverRequestHandler.invoke(token);
    }
    return Unit.INSTANCE;
  }

  private void remove(Either<String, Integer> token, boolean toCancel) {
    // ConcurrentHashMap.remove hands the request to one caller only, so concurrent ends close it
    // at most once here.
    PendingRequest pendingRequest = pending.remove(token);
    if (pendingRequest != null) {
      pendingRequest.close(toCancel);
    }
  }
}
