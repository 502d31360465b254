/*
 * Wraps lsp4j's future-returning services in suspending calls that await the futures, so that
 * coroutine code can talk to a server. Notifications go straight through and return at once, while
 * requests suspend until their future completes. The interface exposes the two wrapped services
 * and the initialize handshake, which the protocol requires to be completed before other traffic.
 */
package dev.j_a.ide.lsp.kotlin.services

import kotlinx.coroutines.future.await
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService

/**
 * A language server whose requests suspend until the server answers; cancelling the caller cancels the request.
 */
interface SuspendingLanguageServer<T : LanguageServer> {
    val textDocumentService: SuspendingTextDocumentService
    val workspaceService: SuspendingWorkspaceService

    suspend fun initialize(params: InitializeParams): InitializeResult

    /** Sends the `initialized` notification that follows the answer to `initialize`. */
    suspend fun initialized()
}

/**
 * Notification methods return whatever the lsp4j service returns; request methods await its
 * future.
 */
class SuspendingTextDocumentService(private val service: TextDocumentService) {
    fun didOpen(params: DidOpenTextDocumentParams) = service.didOpen(params)
    fun didChange(params: DidChangeTextDocumentParams) = service.didChange(params)
    fun willSave(params: WillSaveTextDocumentParams) = service.willSave(params)
    fun didSave(params: DidSaveTextDocumentParams) = service.didSave(params)
    fun didClose(params: DidCloseTextDocumentParams) = service.didClose(params)

    /**
     * A null answer, which the protocol allows when there are no actions, becomes an empty list,
     * so callers need not check for null.
     */
    suspend fun codeAction(params: CodeActionParams): List<Either<Command, CodeAction>> =
        service.codeAction(params).await() ?: emptyList()

    suspend fun resolveCodeAction(action: CodeAction): CodeAction = service.resolveCodeAction(action).await()

    /**
     * Null means a rename is not valid at the position. Otherwise the answer takes one of three
     * shapes: a range, a range with a placeholder, or a request for the default behavior.
     */
    suspend fun prepareRename(params: PrepareRenameParams): Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>? =
        service.prepareRename(params).await()

    /**
     * Null means that the server applies no change.
     */
    suspend fun rename(params: RenameParams): WorkspaceEdit? = service.rename(params).await()

    /**
     * Null when the server has no linked ranges at the position.
     */
    suspend fun linkedEditingRange(params: LinkedEditingRangeParams): LinkedEditingRanges? = service.linkedEditingRange(params).await()
}

/**
 * The will* requests let the server return an edit to apply before the file operation; the did*
 * methods only notify it afterwards.
 */
class SuspendingWorkspaceService(private val service: WorkspaceService) {
    fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) = service.didChangeWatchedFiles(params)
    fun didCreateFiles(params: CreateFilesParams) = service.didCreateFiles(params)
    fun didRenameFiles(params: RenameFilesParams) = service.didRenameFiles(params)
    fun didDeleteFiles(params: DeleteFilesParams) = service.didDeleteFiles(params)

    suspend fun willCreateFiles(params: CreateFilesParams): WorkspaceEdit? = service.willCreateFiles(params).await()
    suspend fun willRenameFiles(params: RenameFilesParams): WorkspaceEdit? = service.willRenameFiles(params).await()
    suspend fun willDeleteFiles(params: DeleteFilesParams): WorkspaceEdit? = service.willDeleteFiles(params).await()
    /**
     * Any? because the result of a command is whatever the server defines for it.
     */
    suspend fun executeCommand(params: ExecuteCommandParams): Any? = service.executeCommand(params).await()
}
