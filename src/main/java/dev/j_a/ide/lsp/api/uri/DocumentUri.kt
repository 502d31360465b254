package dev.j_a.ide.lsp.api.uri

import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import org.eclipse.lsp4j.TextDocumentIdentifier
import java.net.URI
import java.nio.file.Path

/**
 * The URI of a document as the servers know it. File URIs are normalized, so that equal files give equal URIs.
 */
data class DocumentUri private constructor(private val uri: String) {
    fun asIdentifier() = TextDocumentIdentifier(uri)

    override fun toString() = uri

    companion object {
        @JvmStatic
        fun of(file: VirtualFile) = DocumentUri(file.toNioPath().toUri().toString())

        @JvmStatic
        fun of(uri: String) = DocumentUri(if (uri.startsWith("file:")) Path.of(URI(uri)).toUri().toString() else uri)

        /** The version that the servers are told of the document: it rises with each change. */
        @JvmStatic
        fun lspVersionOf(document: Document) = document.modificationStamp.toInt()
    }
}
