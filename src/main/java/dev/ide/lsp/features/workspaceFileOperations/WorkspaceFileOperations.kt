/*
 * Listens to file-system changes and turns creates, deletes, moves and renames into launchers, one
 * per server and operation kind. Each launcher holds only the operations that pass that server's
 * fileOperations filters. Before a change, the will-launchers run under a blocking modal progress;
 * after it, the did-launchers start in the manager's coroutine scope without waiting. Moves and
 * rename property changes both become renames from the old URI to the new one.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import dev.ide.lsp.impl.ServerHost
import dev.ide.lsp.impl.ServerManager
import dev.ide.lsp.impl.fileUri
import dev.ide.lsp.impl.matchesGlob
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.FileDelete
import org.eclipse.lsp4j.FileOperationOptions
import org.eclipse.lsp4j.FileOperationPatternKind
import org.eclipse.lsp4j.FileOperationsServerCapabilities
import org.eclipse.lsp4j.FileRename
import java.net.URI
import java.nio.file.Path

/**
 * Tells the servers of a project of the files that the IDE creates, renames (or moves) and deletes, where their
 * `workspace.fileOperations` filters match: the will-requests before, whose edits are applied, the
 * did-notifications after.
 */
internal class WorkspaceFileOperations(private val manager: ServerManager) : BulkFileListener {
    /**
     * One file operation as URIs; newUri is set only for moves and renames.
     */
    private class Operation(val uri: String, val isDirectory: Boolean, val newUri: String? = null)

    init {
        /**
         * The connection has the manager as its parent disposable, so the subscription ends when
         * the manager is disposed.
         */
        ApplicationManager.getApplication().messageBus.connect(manager).subscribe(VirtualFileManager.VFS_CHANGES, this)
    }

    override fun before(events: List<VFileEvent>) {
        val launchers = launchers(events, true)
        if (launchers.isNotEmpty()) {
            // The dialog opens only when some server has a matching operation, so unrelated file
            // changes show no progress.
            runWithModalProgressBlocking(manager.project, LanguageServerMessageBundle.i18n("lsp.fileOperations.progress.title")) {
                launchers.forEach { RunSafely("the will-request of a file operation") { it.launch() } }
            }
        }
    }

    override fun after(events: List<VFileEvent>) {
        val launchers = launchers(events, false)
        if (launchers.isNotEmpty()) {
            // The did-launchers start one after another in a single coroutine, without holding up
            // the file change.
            manager.scope.launch { launchers.forEach { it.launch() } }
        }
    }

    private fun launchers(events: List<VFileEvent>, will: Boolean): List<FileOperationRequestLauncher<*>> {
        val creates = events.filterIsInstance<VFileCreateEvent>().map { Operation(fileUri(it.path), it.isDirectory) }
        val deletes = events.filterIsInstance<VFileDeleteEvent>().map { Operation(fileUri(it.path), it.file.isDirectory) }
        // A move and a rename property change both map to an operation from the old path's URI to
        // the new one; every other event gives null and is dropped.
        val renames = events.mapNotNull {
            when {
                it is VFileMoveEvent -> Operation(fileUri(it.oldPath), it.file.isDirectory, fileUri(it.newPath))
                it is VFilePropertyChangeEvent && it.isRename -> Operation(fileUri(it.oldPath), it.file.isDirectory, fileUri(it.newPath))
                else -> null
            }
        }
        return manager.findServerConfigurations { true }.flatMap { configuration ->
            val options = (configuration as ServerHost).capabilities.workspace?.fileOperations ?: return@flatMap emptyList()
            fun <E> launcher(
                operations: List<Operation>,
                filters: FileOperationsServerCapabilities.() -> FileOperationOptions?,
                handler: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<E>) -> Unit,
                toParam: (Operation) -> E,
            ) = operations.filter { options.filters().matches(it) }.takeIf { it.isNotEmpty() }
                ?.let { FileOperationRequestLauncher(configuration, handler, it.map(toParam)) }
            // listOfNotNull drops the kinds with nothing to send, so a server gets from zero to
            // three launchers.
            if (will) {
                listOfNotNull(
                    launcher(creates, { willCreate }, WillCreateFilesHandler::invoke) { FileCreate(it.uri) },
                    launcher(renames, { willRename }, DidRenameFilesHandler::invoke) { FileRename(it.uri, it.newUri) },
                    launcher(deletes, { willDelete }, DidDeleteFilesHandler::invoke) { FileDelete(it.uri) },
                )
            } else {
                listOfNotNull(
                    launcher(creates, { didCreate }, CreateFilesHandler::invoke) { FileCreate(it.uri) },
                    launcher(renames, { didRename }, RenameFilesHandler::invoke) { FileRename(it.uri, it.newUri) },
                    launcher(deletes, { didDelete }, DeleteFilesHandler::invoke) { FileDelete(it.uri) },
                )
            }
        }
    }

    /**
     * Accepts an operation when any filter matches: a given scheme must prefix the URI, a given
     * kind must be Folder for directories and not Folder for files, and the glob must match the
     * whole path. Missing options or filters reject everything, because the result is compared
     * with true.
     */
    private fun FileOperationOptions?.matches(operation: Operation) = this?.filters?.any { filter ->
        val kind = filter.pattern.matches
        (filter.scheme == null || operation.uri.startsWith(filter.scheme + ":")) &&
            (kind == null || (kind == FileOperationPatternKind.Folder) == operation.isDirectory) &&
            matchesGlob(filter.pattern.glob, Path.of(URI(operation.uri)))
    } == true
}
