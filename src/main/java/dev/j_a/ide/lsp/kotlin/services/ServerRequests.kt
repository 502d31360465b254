package dev.j_a.ide.lsp.kotlin.services

import com.google.gson.JsonArray
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * Sends a request to the server and waits for its answer. When [params] carry a partial-result token, each
 * partial result that the server sends for it is handed to [onPartialResult] before the answer returns.
 */
interface ServerRequests {
    suspend fun <R> request(
        params: Any?,
        onPartialResult: suspend (JsonArray) -> Unit = {},
        send: (LanguageServer) -> CompletableFuture<R>,
    ): R
}
