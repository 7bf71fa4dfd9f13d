/*
 * Drives RequestTracker against a Project whose tasks list holds the running background tasks.
 * Tasks appear, run and leave after the calls that start or end them return, so await polls for
 * each change. The handler records every token the tracker hands back when a task is cancelled.
 */
package dev.ide.lsp.capabilities

import com.intellij.openapi.project.Project
import dev.ide.lsp.tracking.lsp4j.IntWorkDoneSequence
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.util.concurrent.CopyOnWriteArrayList

class RequestTrackerTest {
    private val project = Project()
    /**
     * The handler may be called off the test thread, so a concurrent list is used.
     */
    private val handled = CopyOnWriteArrayList<Either<String, Int>>()
    private val tracker = RequestTracker(project) { handled += it }
    private val tokens = IntWorkDoneSequence()

    /**
     * Polls every 5 ms and fails with "timed out" after 5000 ms.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out")
            Thread.sleep(5)
        }
    }

    @Test
    fun `tokens count up from zero`() {
        // Tokens are Ints on the right side of the Either, counting 0, 1, 2.
        assertEquals(listOf(0, 1, 2), List(3) { tokens.nextToken().right })
    }

    @Test
    fun `a client progress is shown, updated and finished`() {
        val token = tokens.nextToken()
        // Percentage 10 gives fraction 10 / 100.0 = 0.1.
        tracker.startClientTask(token, "Indexing", "scanning", true, 10)
        val task = project.tasks.single()
        assertEquals("Indexing", task.title)
        // The text shows only once the running task has set its indicator.
        await { task.indicator.text == "scanning" }
        assertEquals(0.1, task.indicator.fraction)
        assertFalse(task.indicator.isIndeterminate)

        // With the task running, the update is visible at once: 50 gives 0.5.
        tracker.reportProgress(token, "half way", false, 50)
        assertEquals("half way", task.indicator.text)
        assertEquals(0.5, task.indicator.fraction)
        assertEquals(1, tracker.pendingCount())

        // Finishing ends the task without cancelling its indicator, and client tokens never reach
        // the handler.
        tracker.finish(token, "done")
        await { project.tasks.isEmpty() }
        assertTrue(tracker.isIdle)
        assertFalse(task.indicator.isCanceled)
        assertTrue(handled.isEmpty())
    }

    @Test
    fun `the user cancelling a task hands only server-initiated tokens to the handler`() {
        val server = tokens.nextToken()
        val client = tokens.nextToken()
        // This marks the token as server-initiated, which decides whether cancelling it reaches
        // the handler.
        tracker.registerServerRequest(server)
        tracker.startClientTask(server, "Server", null, true, null)
        tracker.startClientTask(client, "Client", null, true, null)
        project.tasks.forEach { it.indicator.cancel() }

        await { project.tasks.isEmpty() }
        // Both tasks were cancelled by the user, but only the server token is handed on.
        assertEquals(listOf(server), handled)
        assertTrue(tracker.isIdle)
    }

    @Test
    fun `cancel, cancelAll and disposal end tasks`() {
        val first = tokens.nextToken()
        tracker.startClientTask(first, "One", null, true, null)
        tracker.cancel(first)
        await { project.tasks.isEmpty() }

        tracker.startClientTask(tokens.nextToken(), "Two", null, true, null)
        tracker.startClientTask(tokens.nextToken(), "Three", null, true, null)
        assertEquals(2, tracker.pendingCount())
        tracker.cancelAll()
        await { project.tasks.isEmpty() }
        assertTrue(tracker.isIdle)

        tracker.startClientTask(tokens.nextToken(), "Four", null, true, null)
        // Disposing the project alone must end the running task, with no call on the tracker.
        project.isDisposed = true
        await { project.tasks.isEmpty() }
    }
}
