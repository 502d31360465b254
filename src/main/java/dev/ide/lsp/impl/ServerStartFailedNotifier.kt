/*
 * Reports a failed server start on the project message bus, passing the descriptor, attempt count
 * and cause synchronously to every LanguageServerManagerListener subscriber.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor

internal class ServerStartFailedNotifier(
    private val serverManager: ServerManager,
    private val descriptor: LanguageServerDescriptor<*>,
    private val attempts: Int,
    private val cause: Throwable
) {

    fun notifyFailed() {
        serverManager.project.messageBus
            .syncPublisher(LanguageServerManagerListener.TOPIC)
            .serverStartFailed(descriptor, attempts, cause)
    }
}
