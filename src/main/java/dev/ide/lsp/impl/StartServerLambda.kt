/*
 * Defers one start: invoke passes the server, its own descriptor and retries to startServer.
 */
package dev.ide.lsp.impl

internal class StartServerLambda(
    private val serverManager: ServerManager,
    private val server: ServerStarting,
    private val retries: Int
) {
    suspend operator fun invoke() {
        serverManager.startServer(server, server.descriptor, retries)
    }
}
