// Stand-in for the IntelliJ Platform's Task: queue() runs the task on a background thread.
package com.intellij.openapi.progress

import com.intellij.openapi.project.Project
import kotlin.concurrent.thread

abstract class Task(val project: Project?, val title: String, val isCancellable: Boolean) {
    val indicator = ProgressIndicator()

    abstract fun run(indicator: ProgressIndicator)

    open fun onCancel() {}

    /**
     * Here queue() always adds the task to project.tasks and starts a daemon thread, unlike the
     * platform, which runs it through ProgressManager.
     */
    fun queue() {
        project?.tasks?.add(this)
        thread(isDaemon = true, name = title) {
            try {
                run(indicator)
            } catch (e: ProcessCanceledException) {
                // ends cancelled
            } finally {
                if (indicator.isCanceled) onCancel()
                project?.tasks?.remove(this)
            }
        }
    }

    abstract class Backgroundable(project: Project?, title: String, canBeCancelled: Boolean) :
        Task(project, title, canBeCancelled)
}
