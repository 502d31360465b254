/*
 * Announces a session's termination to LanguageServerManagerListener subscribers, identified by
 * the session's descriptor.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.LanguageServerManagerListener

internal class ServerTerminatedNotifier(
    private val serverManager: ServerManager,
    private val holder: SuspendingServerSession<*>
) {

    fun notifyTerminated() {
        // Nothing is published for a disposed project, so termination during project teardown
        // stays silent.
        if (!serverManager.project.isDisposed) {
            serverManager.project.messageBus
                .syncPublisher(LanguageServerManagerListener.TOPIC)
                .serverTerminated(holder.descriptor)
        }
    }
}
