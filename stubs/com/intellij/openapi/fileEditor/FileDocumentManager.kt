// Stand-in for the IntelliJ Platform: the documents of files; saving fires beforeDocumentSaving, then writes the file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.util.concurrent.ConcurrentHashMap

interface FileDocumentManagerListener {
    fun beforeDocumentSaving(document: Document) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("Document load, save and reload events", FileDocumentManagerListener::class.java)
    }
}

class FileDocumentManager private constructor() {
    private val documents = ConcurrentHashMap<VirtualFile, Document>()

    fun getDocument(file: VirtualFile): Document? = if (file.isDirectory) null else
        documents.computeIfAbsent(file) { Document(String(file.contentsToByteArray()).replace("\r\n", "\n")) }

    fun getFile(document: Document): VirtualFile? = documents.entries.firstOrNull { it.value === document }?.key

    /**
     * This stub fires beforeDocumentSaving and writes the file even when the document has no
     * unsaved changes; the platform skips such documents.
     */
    fun saveDocument(document: Document) {
        val file = getFile(document) ?: return
        ApplicationManager.getApplication().messageBus.syncPublisher(FileDocumentManagerListener.TOPIC).beforeDocumentSaving(document)
        file.setBinaryContent(document.text.toByteArray())
    }

    companion object {
        private val instance = FileDocumentManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
