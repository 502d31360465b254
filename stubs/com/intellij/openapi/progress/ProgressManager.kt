// Stand-in for the IntelliJ Platform: background tasks, each run in a thread of its own with an indicator of its progress,
// and blocking runs of suspending code.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread

interface ProgressIndicator {
    var text: String?
    var text2: String?
    var fraction: Double
    var isIndeterminate: Boolean
    val isCanceled: Boolean
    fun cancel()
}

abstract class Task(val project: Project?, val title: String) {
    abstract fun run(indicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String, val canBeCancelled: Boolean) : Task(project, title)
}

/** Told on the application's message bus of each task that starts, with its indicator. */
interface ProgressManagerListener {
    fun beforeTaskStart(task: Task, indicator: ProgressIndicator) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("ProgressManagerListener", ProgressManagerListener::class.java)
    }
}

class ProgressManager private constructor() {
    fun run(task: Task) {
        val indicator = object : ProgressIndicator {
            @Volatile override var text: String? = task.title
            @Volatile override var text2: String? = null
            @Volatile override var fraction = 0.0
            @Volatile override var isIndeterminate = true
            @Volatile override var isCanceled = false

            override fun cancel() {
                isCanceled = true
            }
        }
        ApplicationManager.getApplication().messageBus.syncPublisher(ProgressManagerListener.TOPIC).beforeTaskStart(task, indicator)
        thread(name = task.title) { task.run(indicator) }
    }

    companion object {
        private val instance = ProgressManager()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun <T> runBlockingCancellable(action: suspend CoroutineScope.() -> T): T = runBlocking(block = action)
