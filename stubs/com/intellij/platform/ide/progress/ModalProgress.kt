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
    val loop = Toolkit.getDefaultToolkit().systemEventQueue.createSecondaryLoop()
    val result = CoroutineScope(Dispatchers.Default).async(block = action)
    result.invokeOnCompletion { loop.exit() }
    loop.enter()
    return runBlocking { result.await() }
}
