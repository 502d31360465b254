// Stand-in for the IntelliJ Platform: what is released when its parent is disposed.
package com.intellij.openapi

fun interface Disposable {
    fun dispose()
}
