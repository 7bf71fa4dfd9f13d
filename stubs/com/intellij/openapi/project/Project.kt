// Stand-in for the IntelliJ Platform's Project: only what this library and its tests call.
package com.intellij.openapi.project

import com.intellij.openapi.progress.Task
import java.util.concurrent.CopyOnWriteArrayList

open class Project {
    @Volatile
    var isDisposed: Boolean = false

    /** The background tasks running in this project, as its status bar shows them. */
    val tasks: MutableList<Task> = CopyOnWriteArrayList()
}
