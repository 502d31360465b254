// Stand-in for the IntelliJ Platform: runs suspending work while the event thread, if it is the caller, keeps handling events.
package com.intellij.platform.ide.progress

import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.awt.Toolkit
import javax.swing.SwingUtilities

fun <T> runWithModalProgressBlocking(project: Project, title: String, action: suspend CoroutineScope.() -> T): T {
    if (!SwingUtilities.isEventDispatchThread()) return runBlocking(Dispatchers.Default, action)
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    // AWT ends the loop when it shuts the idle event thread down: then it is entered again
    while (!result.isCompleted) {
        val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
        val exit = result.invokeOnCompletion { loop.exit() }
        loop.enter()
        exit.dispose()
    }
    return runBlocking { result.await() }
}
