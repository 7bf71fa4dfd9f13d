package dev.ide.lsp.capabilities

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import java.util.concurrent.CountDownLatch

/** The progress state of one tracked request; [onCancel] is invoked when the user cancels its task. */
class PendingRequest(val onCancel: () -> Unit) {
    /**
     * Counted down only by close; a second countDown does nothing, so the latch releases at most
     * once.
     */
    val latch = CountDownLatch(1)

    /**
     * Null until assigned; update and close leave it alone until then.
     */
    @Volatile
    var indicator: ProgressIndicator? = null

    @Volatile
    private var text: String? = null

    @Volatile
    private var percentage: Int? = null

    fun start(project: Project, title: String, text: String?, cancellable: Boolean, percentage: Int?) {
        ProgressWaitTask(project, title, cancellable, this, percentage, text).queue()
    }

    /** Sets the text and the percentage of the progress; null keeps what was given before. */
    fun update(text: String?, percentage: Int?) {
        if (text != null) this.text = text
        if (percentage != null) this.percentage = percentage
        // Values stored above are kept even with no indicator, so later updates still show them.
        indicator?.let { indicator ->
            indicator.text = this.text
            // A percentage of 50 shows as fraction 0.5.
            this.percentage?.let { indicator.fraction = it / 100.0 }
        }
    }

    /** Ends the task; [cancel] also cancels its indicator. */
    fun close(cancel: Boolean) {
        // Counted down before cancelling, so waiters are released even if cancel throws.
        latch.countDown()
        if (cancel) indicator?.cancel()
    }
}
