package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.application.readAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.DocumentOpenedHook
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidOpenTextDocumentParams
import org.eclipse.lsp4j.TextDocumentItem
import org.eclipse.lsp4j.services.LanguageServer

/*
Sends textDocument/didOpen for the given file. Does nothing if the file has no document.
*/
internal suspend fun SuspendingLanguageServer<out LanguageServer>.sendDidOpen(
    configuration: LanguageServerConfiguration<*>,
    file: VirtualFile,
) {
    val item = readAction { file.toTextDocumentItem(configuration) } ?: return
    textDocumentService.didOpen(DidOpenTextDocumentParams(item))
    // Notify once the server received the opened document.
    DocumentOpenedHook.notifyOpened(configuration, file)
}

/*
Builds the TextDocumentItem from the current document content, so unsaved changes are included.
*/
private fun VirtualFile.toTextDocumentItem(
    configuration: LanguageServerConfiguration<*>,
): TextDocumentItem? {
    val document = FileDocumentManager.getInstance().getDocument(this) ?: return null
    val languageId = configuration.descriptor.getLanguageId(this)
    return TextDocumentItem(
        DocumentUri.of(this).toString(),
        languageId,
        DocumentUri.lspVersionOf(document),
        document.charsSequence.toString(),
    )
}
