// Stand-in for the IntelliJ Platform's Logger: writes through java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val logger: java.util.logging.Logger) {
    fun debug(message: String, t: Throwable? = null) = logger.log(Level.FINE, message, t)

    fun warn(message: String, t: Throwable? = null) = logger.log(Level.WARNING, message, t)

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(java.util.logging.Logger.getLogger(category))
    }
}
