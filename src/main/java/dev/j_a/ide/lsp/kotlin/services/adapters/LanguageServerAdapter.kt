/*
 * Bridges lsp4j's LanguageClient interface to a coroutine-based adapter. toLanguageClient builds a
 * LanguageClient whose overridden methods each forward to the receiving LanguageServerAdapter.
 * Requests become CompletableFutures made by scope.future, and most notifications become
 * scope.launch jobs that nobody waits for. telemetryEvent, logTrace and notifyProgress are called
 * directly instead. Because each coroutine starts undispatched, its handler runs on the calling
 * thread up to its first suspension.
 */
package dev.j_a.ide.lsp.kotlin.services.adapters

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.future.future
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.services.LanguageClient
import java.util.concurrent.CompletableFuture

/**
 * The client side of the protocol, with suspending handlers for what a server asks of the client.
 */
interface LanguageServerAdapter {
    fun telemetryEvent(o: Any?)
    suspend fun workspaceFolders(): List<WorkspaceFolder>
    suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?>
    suspend fun registerCapabilities(params: RegistrationParams)
    suspend fun unregisterCapabilities(params: UnregistrationParams)
    suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse
    suspend fun publishDiagnostics(params: PublishDiagnosticsParams)
    suspend fun showMessage(params: MessageParams)
    suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem?
    suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult
    suspend fun logMessage(params: MessageParams)
    fun logTrace(params: LogTraceParams)
    suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams)
    fun progress(params: ProgressParams)
    suspend fun refreshSemanticTokens()
    suspend fun refreshCodeLenses()
    suspend fun refreshInlayHints()
    suspend fun refreshInlayValues()
    suspend fun refreshWorkspaceDiagnostics()
}

/**
 * The lsp4j client that reaches this adapter: requests are answered from coroutines of [scope]; requests and
 * notifications start in the thread that reads them, so that they are taken in the order the server sent them.
 */
fun LanguageServerAdapter.toLanguageClient(scope: CoroutineScope): LanguageClient = object : LanguageClient {
    // A notification needs no answer, so the job is launched and dropped. A failure inside block
    // is handled by scope like that of any launched job, and nothing is sent to the server.
    private fun notified(block: suspend () -> Unit) {
        scope.launch(start = CoroutineStart.UNDISPATCHED) { block() }
    }

    // The future completes with block's result, or exceptionally with its exception, and lsp4j
    // turns that into the response. Cancelling the future cancels the coroutine.
    private fun <R> answered(block: suspend () -> R): CompletableFuture<R> = scope.future(start = CoroutineStart.UNDISPATCHED) { block() }

    // Used for requests whose lsp4j answer is Void: block runs only for its effect, and the future
    // completes with null.
    private fun done(block: suspend () -> Unit): CompletableFuture<Void?> = answered { block(); null }

    // Called directly, not launched: this, logTrace and notifyProgress are plain functions on the
    // adapter and run entirely on the calling thread.
    override fun telemetryEvent(o: Any?) = this@toLanguageClient.telemetryEvent(o)
    override fun workspaceFolders() = answered { this@toLanguageClient.workspaceFolders() }
    // Where the adapter's name differs from the LanguageClient method, as workspaceConfiguration
    // does here, no this@toLanguageClient qualifier is needed to avoid calling the override
    // itself.
    override fun configuration(params: ConfigurationParams) = answered { workspaceConfiguration(params) }
    override fun registerCapability(params: RegistrationParams) = done { registerCapabilities(params) }
    override fun unregisterCapability(params: UnregistrationParams) = done { unregisterCapabilities(params) }
    override fun applyEdit(params: ApplyWorkspaceEditParams) = answered { this@toLanguageClient.applyEdit(params) }
    override fun publishDiagnostics(params: PublishDiagnosticsParams) = notified { this@toLanguageClient.publishDiagnostics(params) }
    override fun showMessage(params: MessageParams) = notified { this@toLanguageClient.showMessage(params) }
    override fun showMessageRequest(params: ShowMessageRequestParams) = answered { this@toLanguageClient.showMessageRequest(params) }
    override fun showDocument(params: ShowDocumentParams) = answered { this@toLanguageClient.showDocument(params) }
    override fun logMessage(params: MessageParams) = notified { this@toLanguageClient.logMessage(params) }
    override fun logTrace(params: LogTraceParams) = this@toLanguageClient.logTrace(params)
    override fun createProgress(params: WorkDoneProgressCreateParams) = done { createWorkDoneProgress(params) }
    override fun notifyProgress(params: ProgressParams) = progress(params)
    override fun refreshSemanticTokens() = done { this@toLanguageClient.refreshSemanticTokens() }
    override fun refreshCodeLenses() = done { this@toLanguageClient.refreshCodeLenses() }
    override fun refreshInlayHints() = done { this@toLanguageClient.refreshInlayHints() }
    // lsp4j's refreshInlineValues is forwarded to the adapter's refreshInlayValues.
    override fun refreshInlineValues() = done { refreshInlayValues() }
    override fun refreshDiagnostics() = done { refreshWorkspaceDiagnostics() }
}
