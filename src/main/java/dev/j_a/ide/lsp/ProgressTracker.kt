package dev.j_a.ide.lsp

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import org.eclipse.lsp4j.jsonrpc.messages.Either
import java.util.concurrent.ConcurrentHashMap

/**
 * Shows the work done progress of a server in the IDE's progress UI: a background task from the begin of a
 * token to its end. [cancel] is called with the token when the user cancels a cancellable one.
 */
class ProgressTracker(private val project: Project, private val cancel: (Either<String, Int>) -> Unit) {
    private class Progress {
        @Volatile var message: String? = null
        @Volatile var percentage: Int? = null
        @Volatile var cancellable = false
        @Volatile var ended = false
    }

    private val progresses = ConcurrentHashMap<Either<String, Int>, Progress>()

    fun create(token: Either<String, Int>) {
        progresses.putIfAbsent(token, Progress())
    }

    fun begin(token: Either<String, Int>, title: String, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = progresses.getOrPut(token, ::Progress)
        progress.message = message
        progress.percentage = percentage
        progress.cancellable = cancellable
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, title, cancellable) {
            override fun run(indicator: ProgressIndicator) {
                while (!progress.ended) {
                    indicator.text2 = progress.message
                    indicator.isIndeterminate = progress.percentage == null
                    progress.percentage?.let { indicator.fraction = it / 100.0 }
                    if (progress.cancellable && indicator.isCanceled) {
                        release(token)
                        cancel(token)
                        return
                    }
                    Thread.sleep(50)
                }
            }
        })
    }

    fun report(token: Either<String, Int>, message: String?, cancellable: Boolean, percentage: Int?) {
        val progress = progresses[token] ?: return
        message?.let { progress.message = it }
        percentage?.let { progress.percentage = it }
        progress.cancellable = cancellable
    }

    fun end(token: Either<String, Int>, message: String?) {
        progresses.remove(token)?.let {
            it.message = message
            it.ended = true
        }
    }

    /** Ends the progress of the token, if it has one. */
    fun release(token: Either<String, Int>) = end(token, null)

    /** Ends all progress. */
    fun reset() = progresses.keys.forEach(::release)
}
