/*
 * Mirrors a project's editors and file system to its running language servers. Opening and closing
 * editors becomes didOpen and didClose, every edit becomes a full-text didChange, and saving
 * becomes willSave and didSave. An open file that is renamed or moved is closed under its old URI
 * and opened under its new one. Each send goes through ServerHost.send and is gated by the
 * server's textDocumentSync options and by whether its client manages the file. Every file system
 * batch also becomes watched-file changes that are offered to each server, and ServerManager calls
 * openEditors once a server has initialized.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileDocumentManagerListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileContentChangeEvent
import com.intellij.openapi.vfs.newvfs.events.VFileCreateEvent
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.openapi.vfs.newvfs.events.VFileMoveEvent
import com.intellij.openapi.vfs.newvfs.events.VFilePropertyChangeEvent
import dev.ide.lsp.impl.ServerHost
import dev.ide.lsp.impl.ServerManager
import dev.ide.lsp.impl.fileUri
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.FileChangeType
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.TextDocumentSaveReason
import org.eclipse.lsp4j.TextDocumentSyncKind
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import java.nio.file.Path

/**
 * Keeps the servers of a project told of the files open in its editors: opened, changed, saved and closed;
 * and of the file changes that their watchers ask for.
 */
internal class DocumentSynchronizer(private val manager: ServerManager) :
    FileEditorManagerListener, DocumentListener, FileDocumentManagerListener, BulkFileListener {

    /**
     * Each subscription has the manager as its parent disposable, so all of them end when the
     * project's ServerManager is disposed; document and save events come from the whole
     * application and are narrowed below by which servers manage the file.
     */
    init {
        manager.project.messageBus.connect(manager).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, this)
        EditorFactory.getInstance().eventMulticaster.addDocumentListener(this, manager)
        ApplicationManager.getApplication().messageBus.connect(manager).apply {
            subscribe(FileDocumentManagerListener.TOPIC, this@DocumentSynchronizer)
            subscribe(VirtualFileManager.VFS_CHANGES, this@DocumentSynchronizer)
        }
    }

    /**
     * Only initialized sessions have a configuration, so servers that are starting or have failed
     * are never sent anything; the cast expects every configuration to be a ServerHost.
     */
    private fun hosts() = manager.findServerConfigurations { true }.map { it as ServerHost }

    private fun hostsManaging(file: VirtualFile) = hostsManaging(DocumentUri.of(file))

    /**
     * Filters by the client's managed set rather than by descriptor, so a file reaches only the
     * servers whose open accepted it.
     */
    private fun hostsManaging(uri: DocumentUri) = hosts().filter { it.client.isManaged(uri) }

    /** Sends the files that are open already to a server that has just started. */
    fun openEditors(host: ServerHost) {
        // A file opened before the server had initialized got no didOpen from fileOpened, because
        // the server was not yet among hosts().
        FileEditorManager.getInstance(manager.project).openFiles.forEach { open(host, it) }
    }

    private fun open(host: ServerHost, file: VirtualFile) {
        // manage runs only for supported files, so a server never tracks a file it cannot handle;
        // when manage returns false no didOpen is sent. A server without openClose still has the
        // file managed, so changes and saves reach it.
        if (host.descriptor.isSupported(file) && host.client.manage(file) && host.textDocumentSync.openClose == true) {
            host.send { it.sendDidOpen(host, file) }
        }
    }

    private fun close(host: ServerHost, uri: DocumentUri) {
        host.client.unmanage(uri)
        // The file is unmanaged even when no didClose goes out, so later changes and saves stop
        // reaching the server in both cases.
        if (host.textDocumentSync.openClose == true) host.send { sendDidCloseTextDocument(it, uri) }
    }

    override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
        hosts().forEach { open(it, file) }
    }

    override fun fileClosed(source: FileEditorManager, file: VirtualFile) {
        // The event also fires when one of several editors of a file closes; the servers keep the
        // file until its last editor is gone.
        if (source.isFileOpen(file)) return
        val uri = DocumentUri.of(file)
        hostsManaging(uri).forEach { close(it, uri) }
    }

    override fun documentChanged(event: DocumentEvent) {
        val document = event.document
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        // Built once and shared by every server that gets this change.
        val identifier = VersionedTextDocumentIdentifier(DocumentUri.of(file).toString(), DocumentUri.lspVersionOf(document))
        // Servers whose change kind is None, or that give none, get no didChange; Full and
        // Incremental servers both receive the whole text as a single change without a range.
        for (host in hostsManaging(file).filter { (it.textDocumentSync.change ?: TextDocumentSyncKind.None) != TextDocumentSyncKind.None }) {
            host.send { sendDidChangeTextDocument(it, identifier, listOf(TextDocumentContentChangeEvent(document.text))) }
        }
    }

    override fun beforeDocumentSaving(document: Document) {
        val file = FileDocumentManager.getInstance().getFile(document) ?: return
        // Every save is reported as Manual, whatever triggered it.
        val params = WillSaveTextDocumentParams(DocumentUri.of(file).asIdentifier(), TextDocumentSaveReason.Manual)
        for (host in hostsManaging(file).filter { it.textDocumentSync.willSave == true }) {
            host.send { it.sendWillSave(params) }
        }
    }

    /**
     * Handles a batch in three passes: didSave for changed contents, reopening of moved open
     * files, then watched-file changes for every server.
     */
    override fun after(events: List<VFileEvent>) {
        for (event in events.filterIsInstance<VFileContentChangeEvent>()) {
            val identifier = DocumentUri.of(event.file).asIdentifier()
            for (host in hostsManaging(event.file)) {
                // save is either a boolean or SaveOptions; a false boolean or no save at all skips
                // the server, while true or any SaveOptions asks for didSave.
                val save = host.textDocumentSync.save?.takeIf { it.left != false } ?: continue
                // The text comes from the file's document when the server asked for includeText;
                // if there is no document, null is sent.
                val text = if (save.right?.includeText == true) FileDocumentManager.getInstance().getDocument(event.file)?.text else null
                host.send { sendDidSaveTextDocument(it, DidSaveTextDocumentParams(identifier, text)) }
            }
        }
        // an open file that is renamed or moved, or whose folder is, is closed under its old URI and opened under its new one
        for (event in events) {
            // Only moves and renames are handled here; moved is the file or folder after the event
            // and oldPath is its path before it.
            val (oldPath, moved) = when (event) {
                is VFileMoveEvent -> event.oldPath to event.file
                is VFilePropertyChangeEvent -> if (event.isRename) event.oldPath to event.file else continue
                else -> continue
            }
            // An open file is under the moved item when its path starts with the item's new path,
            // so moving a folder reopens every open file inside it.
            for (file in FileEditorManager.getInstance(manager.project).openFiles.filter { it.isInLocalFileSystem && it.toNioPath().startsWith(moved.toNioPath()) }) {
                // The old URI puts the file's path relative to the moved item onto the old path;
                // e.g. folder /p/a renamed to /p/b, with /p/b/x.ts open, gives /p/a/x.ts.
                val oldUri = DocumentUri.of(fileUri(Path.of(oldPath).resolve(moved.toNioPath().relativize(file.toNioPath())).toString()))
                // Only servers that managed the old URI are told, and each reopens the file
                // through open's checks again.
                for (host in hostsManaging(oldUri)) {
                    close(host, oldUri)
                    open(host, file)
                }
            }
        }
        // A move or rename is reported as the deletion of the old path plus the creation of the
        // new one; other property changes and other events yield nothing.
        val changes = events.flatMap { event ->
            when (event) {
                is VFileCreateEvent -> listOf(FileEvent(fileUri(event.path), FileChangeType.Created))
                is VFileContentChangeEvent -> listOf(FileEvent(fileUri(event.path), FileChangeType.Changed))
                is VFileDeleteEvent -> listOf(FileEvent(fileUri(event.path), FileChangeType.Deleted))
                is VFileMoveEvent -> moved(event.oldPath, event.newPath)
                is VFilePropertyChangeEvent -> if (event.isRename) moved(event.oldPath, event.newPath) else emptyList()
                else -> emptyList()
            }
        }
        // Every server gets the whole list, and its applier keeps only what its registered
        // watchers match.
        if (changes.isNotEmpty()) hosts().forEach { it.watchedFiles.filesChanged(it, it.client.getCapabilitiesStore(), changes) }
    }

    private fun moved(oldPath: String, newPath: String) =
        listOf(FileEvent(fileUri(oldPath), FileChangeType.Deleted), FileEvent(fileUri(newPath), FileChangeType.Created))
}
