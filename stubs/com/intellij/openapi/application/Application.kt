// Stand-in for the IntelliJ Platform: the application, its message bus, its event thread (Swing's) and its read and write actions.
package com.intellij.openapi.application

import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext
import javax.swing.SwingUtilities
import kotlin.coroutines.CoroutineContext

class Application {
    /** False unless a test sets it. */
    @Volatile
    var isUnitTestMode = false

    val messageBus = MessageBus()

    fun invokeLater(runnable: Runnable) = SwingUtilities.invokeLater(runnable)
}

object ApplicationManager {
    private val application = Application()

    @JvmStatic
    fun getApplication() = application
}

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

suspend fun <T> readAction(action: () -> T): T = action()

suspend fun <T> writeAction(action: () -> T): T = withContext(Dispatchers.EDT) { action() }
