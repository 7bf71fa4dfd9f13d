// Stand-in for the IntelliJ Platform's VirtualFile: a file of the local file system, by its path.
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) {
    val url: String
        get() = "file://$path"
}
