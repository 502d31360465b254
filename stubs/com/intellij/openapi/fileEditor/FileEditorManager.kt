// Stand-in for the IntelliJ Platform: the editors open in a project; opening and closing a file is told on the project's message bus,
// and the editors of a deleted file close.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

interface FileEditorManagerListener {
    fun fileOpened(source: FileEditorManager, file: VirtualFile) {}

    fun fileClosed(source: FileEditorManager, file: VirtualFile) {}

    companion object {
        @JvmField
        val FILE_EDITOR_MANAGER = Topic.create("file editor events", FileEditorManagerListener::class.java)
    }
}

class FileEditorManager(private val project: Project) {
    private val editors = ConcurrentHashMap<VirtualFile, Editor>()

    var selectedTextEditor: Editor? = null
        private set

    val openFiles: Array<VirtualFile> get() = editors.keys.toTypedArray()

    init {
        // the editors of a file, or of the files in a folder, close before it is deleted
        ApplicationManager.getApplication().messageBus.connect(project).subscribe(VirtualFileManager.VFS_CHANGES, object : BulkFileListener {
            override fun before(events: List<VFileEvent>) = events.filterIsInstance<VFileDeleteEvent>().forEach { event ->
                openFiles.filter { it.toNioPath().startsWith(event.file.toNioPath()) }.forEach(::closeFile)
            }
        })
    }

    fun isFileOpen(file: VirtualFile) = editors.containsKey(file)

    fun openFile(file: VirtualFile, focusEditor: Boolean) {
        val document = FileDocumentManager.getInstance().getDocument(file) ?: return
        var opened = false
        val editor = editors.computeIfAbsent(file) { opened = true; EditorFactory.getInstance().createEditor(document, project) }
        // Only an open that takes focus selects the editor here, while the IDE selects the opened
        // file's tab whether or not it takes focus.
        if (focusEditor) selectedTextEditor = editor
        if (opened) project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileOpened(this, file)
    }

    fun closeFile(file: VirtualFile) {
        val editor = editors.remove(file) ?: return
        // Closing the selected editor leaves no editor selected here, while the IDE selects
        // another open tab.
        if (selectedTextEditor === editor) selectedTextEditor = null
        project.messageBus.syncPublisher(FileEditorManagerListener.FILE_EDITOR_MANAGER).fileClosed(this, file)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): FileEditorManager = project.getService(FileEditorManager::class.java)
    }
}
