package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/**
 * Tells on the project's message bus that a server received a document with `didOpen`.
 */
fun interface DocumentOpenedHook {
    fun documentOpened(configuration: LanguageServerConfiguration<*>, file: VirtualFile)

    companion object {
        @JvmField
        val TOPIC = Topic.create("DocumentOpenedHook", DocumentOpenedHook::class.java)

        fun notifyOpened(configuration: LanguageServerConfiguration<*>, file: VirtualFile) {
            configuration.project.messageBus.syncPublisher(TOPIC).documentOpened(configuration, file)
        }
    }
}
