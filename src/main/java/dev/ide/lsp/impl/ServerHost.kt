package dev.ide.lsp.impl

import com.google.gson.JsonElement
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.features.documentSynchronization.SendDidChangeWatchedFilesChangeApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.InitializeResult
import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.TextDocumentRegistrationOptions
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.TextDocumentSyncOptions
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The configuration of a server that runs for a project: what its handle, its client and its answer to
 * `initialize` make of it.
 */
class ServerHost(
    override val project: Project,
    val handle: LspServerHandle<LanguageServer>,
    val client: LspClientImpl,
    private val clientCapabilities: ClientCapabilities,
    initializeResult: InitializeResult,
) : LanguageServerConfiguration<LanguageServer> {
    override val descriptor = handle.descriptor
    override val id: String get() = descriptor.serverSupport.id
    override val serverInfo: ServerInfo? = initializeResult.serverInfo
    val capabilities: ServerCapabilities = initializeResult.capabilities
    override val positionEncoding = PositionEncoding.of(capabilities.positionEncoding)
    val watchedFiles = SendDidChangeWatchedFilesChangeApplier()

    /** The server's `textDocumentSync`; a plain kind (None where it gives none) means open/close, changes of that kind and didSave without the text. */
    val textDocumentSync: TextDocumentSyncOptions = capabilities.textDocumentSync?.right ?: TextDocumentSyncOptions().apply {
        openClose = true; change = capabilities.textDocumentSync?.left ?: TextDocumentSyncKind.None; setSave(true)
    }

    override fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean =
        client.isManaged(DocumentUri.of(file)) &&
            (serverFeature.isDeclaredIn(capabilities) || client.getCapabilitiesStore().registrationOptions(serverFeature.method).any { selects(it, file) }) &&
            (clientFeature == null || clientFeature in clientCapabilities)

    /** Whether the `documentSelector` of a registration's options selects the file; a registration without one counts for every file. */
    private fun selects(options: Any?, file: VirtualFile): Boolean {
        val selector = (options as? JsonElement)?.let { lspGson.fromJson(it, TextDocumentRegistrationOptions::class.java).documentSelector } ?: return true
        return selector.any {
            (it.language == null || it.language == descriptor.getLanguageId(file)) &&
                (it.scheme == null || DocumentUri.of(file).toString().startsWith("${it.scheme}:")) &&
                (it.pattern == null || matchesGlob(it.pattern, file.toNioPath()))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun <R> sendRequestAsync(request: suspend (SuspendingIdeLanguageServer) -> R): R =
        ObjectServerInvokeLambda(request, client).run() as R

    /** Sends to the server from the calling thread, so that what is sent keeps the order of the calls. */
    fun send(action: suspend (SuspendingIdeLanguageServer) -> Unit) {
        handle.coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) { ServerInvokeLambda(action, client).run() }
    }
}
