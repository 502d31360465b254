package dev.j_a.ide.lsp.api

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

/**
 * Told on the project's message bus when its language servers start, fail to start or end.
 */
interface LanguageServerManagerListener {
    fun serverStarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverRestarted(configuration: LanguageServerConfiguration<*>) {}

    fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempts: Int, cause: Throwable) {}

    fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("LanguageServerManagerListener", LanguageServerManagerListener::class.java)
    }
}
