/*
 * Holds a session list; its suspending invoke passes that list unchanged to
 * ServerManager.startServers, nothing else.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.services.LanguageServer

internal class ServerListRestartLambda(
    private val serverManager: ServerManager,
    private val servers: List<SuspendingServerSession<LanguageServer>>
) {
    suspend operator fun invoke() {
        serverManager.startServers(servers)
    }
}
