package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.ServerRequests
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageServer

internal class ServerRequestLambda<S, P, T>(
    private val target: LspClientImpl,
    private val message: P,
    private val requestSend: (S) -> CompletableFuture<T>,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? =
        (target.server as ServerRequests).request(message) { _: LanguageServer ->
            // the server handed to the callback is not used; the request goes to the client's current server
            requestSend(target.server.delegateServer() as S)
        }
}
