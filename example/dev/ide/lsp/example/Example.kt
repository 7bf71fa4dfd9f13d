// Example: the library used as an LSP client uses it, on the IntelliJ stand-in of stubs/.
package dev.ide.lsp.example

import com.google.gson.JsonObject
import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.capabilities.DefaultServerCapabilitiesStore
import dev.ide.lsp.capabilities.RequestTracker
import dev.ide.lsp.tracking.lsp4j.IntWorkDoneSequence
import dev.ide.lsp.tracking.lsp4j.LocationComparator
import dev.j_a.ide.lsp.api.json.LanguageServerGson
import dev.j_a.ide.lsp.api.serverCapabilities.ServerRequests
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import dev.j_a.ide.lsp.positionEncoding.toRange
import org.eclipse.lsp4j.Location
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.ServerCapabilities

fun main() {
    // Capabilities: the initialize result's, then one client/registerCapability.
    val gson = LanguageServerGson.getDefaultGson()
    // The initialize result goes through lsp4j's Gson, so a Boolean-or-options provider such as
    // hoverProvider can be read as an Either when the "capabilities" member is parsed into
    // ServerCapabilities.
    val initializeResult = gson.fromJson(
        """{"capabilities": {"hoverProvider": true, "completionProvider": {"triggerCharacters": ["."]}}}""",
        JsonObject::class.java
    )
    val store = DefaultServerCapabilitiesStore()
    store.init(gson.fromJson(initializeResult["capabilities"], ServerCapabilities::class.java))
    val registration = gson.fromJson(
        """{"id": "kotlin-completion", "method": "textDocument/completion",
           "registerOptions": {"documentSelector": [{"language": "kotlin", "pattern": "**/*.kt"}], "triggerCharacters": [".", "::"]}}""",
        JsonObject::class.java
    )
    // The registerOptions object is passed as raw JSON, which the store's register accepts
    // alongside typed options or null.
    store.register(registration["id"].asString, registration["method"].asString, registration["registerOptions"].asJsonObject)
    val completion = store.get(ServerRequests.TextDocument.completion)
    for ((path, language) in listOf("/project/src/Main.kt" to "kotlin", "/project/src/Main.java" to "java")) {
        val options = completion.findOptionsForFile(VirtualFile(path), language)
        println("completion triggers for $path ($language): ${options?.triggerCharacters}")
    }
    // Hover comes only from the static `true`, which ServerRequest.convertStaticOptions turns into
    // a freshly constructed HoverRegistrationOptions with no document selector.
    println("hover for Main.java: ${store.get(ServerRequests.TextDocument.hover).findOptionsForFile(VirtualFile("/project/src/Main.java"), "java") != null}")

    // Progress: begin, report and end of a client-initiated work-done progress.
    val project = Project()
    // The callback gets the token of a cancelled server request; `right` reads the integer side of
    // that Either token.
    val tracker = RequestTracker(project) { token -> println("server request cancelled: ${token.right}") }
    val token = IntWorkDoneSequence().nextToken()
    tracker.startClientTask(token, "Indexing", "scanning files", true, 0)
    // single() throws unless exactly one task was queued on the project by startClientTask.
    val task = project.tasks.single()
    // The stub Task runs on its own daemon thread, so the indicator text is set asynchronously;
    // polling waits for it and would spin forever if it were never set.
    while (task.indicator.text == null) Thread.sleep(10)
    println("task '${task.title}': ${task.indicator.text} ${task.indicator.fraction * 100}%")
    tracker.reportProgress(token, "half way", false, 50)
    println("task '${task.title}': ${task.indicator.text} ${task.indicator.fraction * 100}%")
    tracker.finish(token, "done")
    // The stub removes a task from project.tasks in its finally block, so an empty list means the
    // background thread has ended.
    while (project.tasks.isNotEmpty()) Thread.sleep(10)
    println("token ${token.right} finished, tracker idle: ${tracker.isIdle}")

    // Locations, sorted by URI then range.
    val locations = listOf(
        Location("file:///b.kt", Range(Position(0, 0), Position(0, 1))),
        Location("file:///a.kt", Range(Position(3, 0), Position(3, 4))),
        Location("file:///a.kt", Range(Position(1, 2), Position(1, 3))),
    )
    locations.sortedWith(LocationComparator.INSTANCE).forEach { println("location ${it.uri} ${it.range.start.line}:${it.range.start.character}") }

    // Position encodings: "x" after "é" on line 1.
    val document = Document("fun main() {\n  val café = x\n}")
    val x = TextRange(25, 26)
    for (encoding in PositionEncoding.values()) {
        // "é" comes before this range on its line, so an encoding counting UTF-8 bytes gives
        // columns one higher than one counting UTF-16 units; converting back shows whether each
        // encoding returns the original offsets.
        val range = encoding.toRange(document, x)
        println("$encoding: $x -> ${range.start.line}:${range.start.character}-${range.end.character} -> ${encoding.rangeToTextRange(document, range)}")
    }
}
