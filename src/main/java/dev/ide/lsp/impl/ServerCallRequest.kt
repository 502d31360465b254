package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

internal class ServerCallRequest(
    private val holder: SuspendingServerSession<*>
) {

    suspend fun run(): Any? {
        val server: SuspendingLanguageServer<*> = holder.server
        return server.initialized()
    }
}
