// Stand-in for the IntelliJ Platform: one of the ways to rename what is at the caret.
package com.intellij.refactoring.rename

interface Renamer {
    fun getPresentableText(): String

    fun performRename()
}
