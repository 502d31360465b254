/*
 * A language server run in its own process by the tests. main connects it to the client over
 * standard input and output. initialize declares its capabilities, with document sync taken from
 * the initialization options where they are given. Document and file notifications are echoed back
 * as info messages in a short form that uses the last path segment of each URI, so tests can wait
 * for them as messages. executeCommand dispatches on its first argument, whatever the command's
 * name, to a request to the client, and answers with the client's answer. symbol exercises partial
 * results, and the progress command exercises work done progress. The progress command waits on a
 * future that cancelProgress completes.
 */
package dev.ide.lsp

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import org.eclipse.lsp4j.*
import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import org.eclipse.lsp4j.jsonrpc.messages.ResponseError
import org.eclipse.lsp4j.jsonrpc.messages.ResponseErrorCode
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import org.eclipse.lsp4j.services.TextDocumentService
import org.eclipse.lsp4j.services.WorkspaceService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletableFuture.completedFuture
import kotlin.system.exitProcess

/**
 * A small language server that the tests start: it tells the client what it receives (as info messages), and
 * its commands make it ask the client what a test wants to check, answering with the client's answer.
 */
class TestServer : LanguageServer, TextDocumentService, WorkspaceService {
    /**
     * Set by main before listening starts; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var client: LanguageClient
    /**
     * Completes once, on the first cancellation of any token; a later `progress` command then
     * echoes its cancellation at once.
     */
    private val cancelled = CompletableFuture<Unit>()

    /**
     * A notification, so nothing waits for the client.
     */
    private fun echo(text: String) = client.showMessage(MessageParams(MessageType.Info, text))

    override fun initialize(params: InitializeParams): CompletableFuture<InitializeResult> {
        // Matches files only, not folders, and serves all four file operations below.
        val txtFiles = FileOperationOptions(listOf(FileOperationFilter(FileOperationPattern("**/*.txt"), "file")))
        val capabilities = ServerCapabilities().apply {
            // the initialization options, where given, are the server's textDocumentSync
            setTextDocumentSync(params.initializationOptions?.let { MessageJsonHandler(emptyMap()).gson.fromJson(it as JsonElement, TextDocumentSyncOptions::class.java) }
                ?: TextDocumentSyncOptions().apply { change = TextDocumentSyncKind.Full; willSave = true; openClose = true; setSave(SaveOptions(true)) })
            // `ask` is the only command declared.
            executeCommandProvider = ExecuteCommandOptions(listOf("ask"))
            setRenameProvider(true)
            workspace = WorkspaceServerCapabilities().apply {
                fileOperations = FileOperationsServerCapabilities().apply {
                    willCreate = txtFiles; didCreate = txtFiles; didRename = txtFiles; didDelete = txtFiles
                }
            }
        }
        return completedFuture(InitializeResult(capabilities, ServerInfo("test-server")))
    }

    /**
     * Answers at once; exit then ends the process with code 0 whether or not shutdown came first.
     */
    override fun shutdown(): CompletableFuture<Any> = completedFuture(null)
    override fun exit() = exitProcess(0)
    /**
     * One object serves as the server and as both of its services.
     */
    override fun getTextDocumentService() = this
    override fun getWorkspaceService() = this

    /**
     * E.g. language id txt, version 3 and text hi echo "didOpen txt 3 hi".
     */
    override fun didOpen(params: DidOpenTextDocumentParams) =
        echo("didOpen ${params.textDocument.languageId} ${params.textDocument.version} ${params.textDocument.text}")
    /**
     * Full sync sends one change with the whole text; with several changes single throws and
     * nothing is echoed.
     */
    override fun didChange(params: DidChangeTextDocumentParams) =
        echo("didChange ${params.textDocument.version} ${params.contentChanges.single().text}")
    override fun willSave(params: WillSaveTextDocumentParams) = echo("willSave")
    /**
     * Echoes "didSave null" when the client sends no text.
     */
    override fun didSave(params: DidSaveTextDocumentParams) = echo("didSave ${params.text}")
    override fun didClose(params: DidCloseTextDocumentParams) = echo("didClose ${params.textDocument.uri.substringAfterLast('/')}")
    override fun didChangeConfiguration(params: DidChangeConfigurationParams) {}
    /**
     * Each change reads as its enum name and file name, e.g. "watched Created a.txt, Deleted
     * b.txt".
     */
    override fun didChangeWatchedFiles(params: DidChangeWatchedFilesParams) =
        echo("watched " + params.changes.joinToString { "${it.type} ${it.uri.substringAfterLast('/')}" })
    override fun didCreateFiles(params: CreateFilesParams) = echo("didCreate " + params.files.joinToString { it.uri.substringAfterLast('/') })
    override fun didRenameFiles(params: RenameFilesParams) = echo("didRename " + params.files.joinToString { it.newUri.substringAfterLast('/') })
    override fun didDeleteFiles(params: DeleteFilesParams) = echo("didDelete " + params.files.joinToString { it.uri.substringAfterLast('/') })

    /** Before a file is created, the server asks to write its name into `created.log`. */
    override fun willCreateFiles(params: CreateFilesParams): CompletableFuture<WorkspaceEdit> {
        val log = params.files.single().uri.substringBeforeLast('/') + "/created.log"
        return completedFuture(WorkspaceEdit(mapOf(log to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), params.files.single().uri.substringAfterLast('/'))))))
    }

    /** Inserts the new name at the position; the name `error` is answered with an error. */
    override fun rename(params: RenameParams): CompletableFuture<WorkspaceEdit> = if (params.newName == "error") {
        // Sent as an error response with code InvalidParams and message "no rename".
        CompletableFuture.failedFuture(ResponseErrorException(ResponseError(ResponseErrorCode.InvalidParams, "no rename", null)))
    } else {
        // The range is empty, so nothing is replaced: renaming at 0:1 of "abc" to "x" gives
        // "axbc".
        completedFuture(WorkspaceEdit(mapOf(params.textDocument.uri to listOf(TextEdit(Range(params.position, params.position), params.newName)))))
    }

    override fun cancelProgress(params: WorkDoneProgressCancelParams) {
        // Ignores the token; completing again has no effect.
        cancelled.complete(Unit)
    }

    /** Sends each symbol name as a partial result, then an empty one that completes them, then one more. */
    override fun symbol(params: WorkspaceSymbolParams): CompletableFuture<Either<List<SymbolInformation>, List<WorkspaceSymbol>>> {
        // Four partial results go out before the answer: ["first"], ["second"], an empty array,
        // then ["late"]. The client's handling of a result after the empty one is thus tested. The
        // final answer is an empty list.
        for (name in listOf("first", "second", null, "late")) {
            client.notifyProgress(ProgressParams(params.partialResultToken, Either.forRight(JsonArray().apply { name?.let { add(JsonPrimitive(it)) } })))
        }
        return completedFuture(Either.forRight(emptyList()))
    }

    /** `ask` WHAT ARGUMENTS: asks the client, answers with the client's answer. */
    override fun executeCommand(params: ExecuteCommandParams): CompletableFuture<Any?> {
        // The arguments arrive as JSON primitives. The first picks the request and the rest are
        // its arguments, e.g. ["register", "r1", "textDocument/rename", "{}"] registers rename
        // with id r1 and options {}.
        val args = params.arguments.drop(1).map { (it as JsonPrimitive).asString }
        // Requests to the client answer with its answer, e.g. the chosen title or the workspace
        // folders. Notifications answer null. An unknown name answers "unknown".
        return when ((params.arguments[0] as JsonPrimitive).asString) {
            "workspaceFolders" -> client.workspaceFolders().thenApply { it }
            "configuration" -> client.configuration(ConfigurationParams(args.map { ConfigurationItem().apply { section = it } })).thenApply { it }
            "register" -> client.registerCapability(RegistrationParams(listOf(Registration(args[0], args[1], com.google.gson.JsonParser.parseString(args[2]))))).thenApply { null }
            "unregister" -> client.unregisterCapability(UnregistrationParams(listOf(Unregistration(args[0], args[1])))).thenApply { null }
            // each text is inserted at the start by its own request, all sent before the first answer
            "applyEdit" -> args.drop(1).map { client.applyEdit(ApplyWorkspaceEditParams(WorkspaceEdit(mapOf(args[0] to listOf(TextEdit(Range(Position(0, 0), Position(0, 0)), it)))))) }
                .let { edits -> CompletableFuture.allOf(*edits.toTypedArray()).thenApply { edits.all { it.join().isApplied } } }
            "showMessage" -> completedFuture(client.showMessage(MessageParams(MessageType.valueOf(args[0]), args[1]))).thenApply { null }
            "showMessageRequest" -> client.showMessageRequest(ShowMessageRequestParams(args.map(::MessageActionItem)).apply { type = MessageType.Info; message = "Choose" }).thenApply { it?.title }
            "showDocument" -> client.showDocument(ShowDocumentParams(args[0])).thenApply { it.isSuccess }
            "publishDiagnostics" -> completedFuture(client.publishDiagnostics(PublishDiagnosticsParams(args[0], listOf(Diagnostic(Range(Position(0, 0), Position(0, 1)), args[1]))))).thenApply { null }
            "refresh" -> CompletableFuture.allOf(client.refreshSemanticTokens(), client.refreshCodeLenses(), client.refreshInlayHints(), client.refreshInlineValues(), client.refreshDiagnostics()).thenApply { null }
            "progress" -> client.createProgress(WorkDoneProgressCreateParams(Either.forLeft("p1"))).thenApply {
                // Sent only after the client answered the create request, so the token exists when
                // it begins.
                client.notifyProgress(ProgressParams(Either.forLeft("p1"), Either.forLeft(WorkDoneProgressBegin().apply { title = "Indexing"; cancellable = true; percentage = 0 })))
                client.notifyProgress(ProgressParams(Either.forLeft("p1"), Either.forLeft(WorkDoneProgressReport().apply { message = "half"; cancellable = true; percentage = 50 })))
                // Echoes once cancelProgress arrives, for any token.
                cancelled.thenRun { echo("cancelled p1") }
                // The command answers at once; a cancellation can come much later.
                null
            }
            else -> completedFuture("unknown")
        }
    }
}

fun main() {
    val server = TestServer()
    // Standard output carries the protocol, so anything else printed to it would be mixed into the
    // messages.
    val launcher = Launcher.createLauncher(server, LanguageClient::class.java, System.`in`, System.out)
    // The client proxy is set before listening, so no incoming message finds it unset.
    server.client = launcher.remoteProxy
    launcher.startListening()
}
