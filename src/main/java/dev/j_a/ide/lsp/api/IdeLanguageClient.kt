package dev.j_a.ide.lsp.api

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence

/**
 * The client side of one server: the documents it keeps in sync with the server.
 */
interface IdeLanguageClient {
    fun isManaged(documentUri: DocumentUri): Boolean

    /** Returns false when the file was managed already. */
    fun manage(file: VirtualFile): Boolean

    fun unmanage(documentUri: DocumentUri): Boolean

    fun getWorkDoneSequence(): IntWorkDoneSequence
}
