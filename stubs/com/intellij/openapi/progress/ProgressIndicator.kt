// Stand-in for the IntelliJ Platform's ProgressIndicator: only what this library and its tests call.
package com.intellij.openapi.progress

open class ProgressIndicator {
    @Volatile
    var text: String? = null

    @Volatile
    var fraction: Double = 0.0

    @Volatile
    var isIndeterminate: Boolean = true

    @Volatile
    var isCanceled: Boolean = false
        private set

    fun cancel() {
        isCanceled = true
    }

    fun checkCanceled() {
        if (isCanceled) throw ProcessCanceledException()
    }
}

class ProcessCanceledException : RuntimeException()
