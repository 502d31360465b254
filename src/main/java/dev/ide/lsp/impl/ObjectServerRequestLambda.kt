package dev.ide.lsp.impl

import dev.j_a.ide.lsp.kotlin.services.ServerRequests
import java.util.concurrent.CompletableFuture
import org.eclipse.lsp4j.services.LanguageServer

internal class ObjectServerRequestLambda<S, P>(
    private val lspClientImpl: LspClientImpl,
    private val param: P,
    private val callback: (S) -> CompletableFuture<P>,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? =
        (lspClientImpl.server as ServerRequests).request(param) { _: LanguageServer ->
            // the server handed to the callback is not used; the request goes to the client's current server
            callback(lspClientImpl.server.delegateServer() as S)
        }
}
