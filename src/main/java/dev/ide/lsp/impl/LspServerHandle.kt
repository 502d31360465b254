package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.project.Project
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.ServerRequests
import dev.j_a.ide.lsp.kotlin.services.SuspendingTextDocumentService
import dev.j_a.ide.lsp.kotlin.services.SuspendingWorkspaceService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.InitializedParams
import org.eclipse.lsp4j.PartialResultParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

/**
 * The handle on one language server: what starts it for a project, and while it runs, its proxy, the scope of
 * its coroutines, its suspending [server] and the collectors of its pending partial results.
 */
class LspServerHandle<T : LanguageServer>(val descriptor: LanguageServerDescriptor<T>) {
    /**
     * These three are set by connect on each launch; reading one before the first connect throws.
     */
    lateinit var coroutineScope: CoroutineScope
        private set
    lateinit var languageServer: T
        private set
    lateinit var server: SuspendingIdeLanguageServer
        private set

    /** The collectors of the requests that wait for partial results, by their partial-result token. */
    val partialResultCollectors: MutableMap<Either<String, Int>, PartialResultCollector> = ConcurrentHashMap()

    /** Starts the server for the project; with [retry], a failed start is tried again before it is given up. */
    fun start(project: Project, retry: Boolean) {
        // With START_RETRIES at 2, a start is tried up to three times; without retry, once.
        project.getService(ServerManager::class.java).start(this, if (retry) START_RETRIES else 0)
    }

    internal fun connect(languageServer: T, coroutineScope: CoroutineScope, terminated: CompletableFuture<*>) {
        this.languageServer = languageServer
        this.coroutineScope = coroutineScope
        server = HandleServer(this, languageServer, terminated)
        // Collectors belong to one connection, so those of an earlier process are dropped here.
        partialResultCollectors.clear()
    }

    suspend fun initialize(params: InitializeParams): InitializeResult = server.initialize(params)

    companion object {
        const val START_RETRIES = 2
    }
}

/**
 * The partial results of one request: handed on in the order they come, until [complete].
 */
class PartialResultCollector(scope: CoroutineScope) {
    // partial results are taken in the thread that reads them, before the answer that follows them
    val coroutineScope = CoroutineScope(scope.coroutineContext + Dispatchers.Unconfined)
    /**
     * The channel is unlimited, so trySend is not refused for capacity while the channel is open.
     */
    internal val results = Channel<JsonArray>(Channel.UNLIMITED)

    fun onPartialResult(result: JsonArray) {
        // After complete the channel is closed, and a late partial result is dropped.
        results.trySend(result)
    }

    fun complete() {
        results.close()
    }
}

private class HandleServer(
    private val handle: LspServerHandle<*>,
    private val delegate: LanguageServer,
    private val terminated: CompletableFuture<*>,
) : SuspendingIdeLanguageServer, ServerRequests {
    override val textDocumentService = SuspendingTextDocumentService(delegate.textDocumentService)
    override val workspaceService = SuspendingWorkspaceService(delegate.workspaceService)

    override fun delegateServer() = delegate

    // lsp4j leaves a request pending when the server's stream closes: a server that ends before it answers fails its start
    override suspend fun initialize(params: InitializeParams): InitializeResult = delegate.initialize(params).also { answer ->
        terminated.thenRun { answer.completeExceptionally(IOException("The server ended before it answered initialize")) }
    }.await()

    override suspend fun initialized() = delegate.initialized(InitializedParams())

    override suspend fun <R> request(
        params: Any?,
        onPartialResult: suspend (JsonArray) -> Unit,
        send: (LanguageServer) -> CompletableFuture<R>,
    ): R {
        // A request without a partial-result token is sent as is, with no collector.
        val token = (params as? PartialResultParams)?.partialResultToken ?: return send(delegate).await()
        val collector = PartialResultCollector(handle.coroutineScope)
        // The collector is registered before the request goes out, so partial results that come
        // before the answer find it.
        handle.partialResultCollectors[token] = collector
        try {
            return coroutineScope {
                launch {
                    // The loop ends when complete closes the channel, and coroutineScope waits for
                    // it, so every partial result is handed on before the answer is returned.
                    PartialResultLambda({ for (result in collector.results) onPartialResult(result) }, params, collector.results)()
                }
                // If the request fails, complete is not reached; coroutineScope then cancels the
                // loop and rethrows.
                send(delegate).await().also { collector.complete() }
            }
        } finally {
            // The token is removed whatever the outcome.
            handle.partialResultCollectors.remove(token)
        }
    }
}
