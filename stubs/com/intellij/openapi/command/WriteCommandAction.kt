// Stand-in for the IntelliJ Platform: write actions that are undoable commands, run on the event thread.
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = writeAction(action)

object WriteCommandAction {
    @JvmStatic
    fun runWriteCommandAction(project: Project?, runnable: Runnable) = runnable.run()
}
