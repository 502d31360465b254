/*
 * Calls initialized on the session's server and returns its result as Any?.
 */
package dev.ide.lsp.impl

internal class ServerCallRequest(
    private val holder: SuspendingServerSession<*>
) {

    suspend fun run(): Any? {
        return holder.server.initialized()
    }
}
