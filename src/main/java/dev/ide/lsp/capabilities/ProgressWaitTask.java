package dev.ide.lsp.capabilities;

import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;

import java.util.concurrent.TimeUnit;

/// Background task that shows the progress of one [PendingRequest] until the request completes or the project is
/// disposed.
public final class ProgressWaitTask extends Task.Backgroundable {

  /**
   * Fields are package-visible and set once in the constructor.
   */
  final Project project;
  final PendingRequest pendingRequest;
  final Integer percentage;
  final String text;

  ProgressWaitTask(
    Project project,
    String title,
    boolean cancellable,
    PendingRequest pendingRequest,
    Integer percentage,
    String text
  ) {
    super(project, title, cancellable);
    this.project = project;
    this.pendingRequest = pendingRequest;
    this.percentage = percentage;
    this.text = text;
  }

  @Override
  public void onCancel() {
    // Hands the cancellation to the callback the request was created with.
    pendingRequest.getOnCancel().invoke();
  }

  @Override
  public void run(ProgressIndicator indicator) {
    try {
      // Indeterminate unless a fraction is known up front.
      indicator.setIndeterminate(percentage == null);
      pendingRequest.setIndicator(indicator);
      // Apply the initial text and fraction, then wait until the request completes.
      pendingRequest.update(text, percentage);
      // Polls every 25 ms rather than blocking, so user cancellation (thrown by checkCanceled) and
      // project disposal are noticed promptly. The loop ends when the latch is released or the
      // project is disposed.
      do {
        indicator.checkCanceled();
      } while (!pendingRequest.getLatch().await(25L, TimeUnit.MILLISECONDS) && !project.isDisposed());
    } catch (Throwable thrown) {
      // Rethrows checked exceptions (such as an interrupted wait) unchanged.
      throw sneakyThrow(thrown);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
