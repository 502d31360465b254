/*
 * Publishes a server start to LanguageServerManagerListener subscribers, picking the started or
 * restarted event from the attempt number.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerStartedNotifier(
    private val attempt: Int,
    private val serverManager: ServerManager,
    private val configuration: ServerHost
) {

    fun notifyStarted() {
        val messageBus = serverManager.project.messageBus

        // A sync publisher calls subscribers on this thread, so notifyStarted returns only after
        // they have handled the event.
        val publisher = messageBus.syncPublisher(LanguageServerManagerListener.TOPIC)

        // Any start after the first attempt is reported as a restart
        if (attempt > 1) {
            publisher.serverRestarted(configuration)
        } else {
            publisher.serverStarted(configuration)
        }

    }
}
