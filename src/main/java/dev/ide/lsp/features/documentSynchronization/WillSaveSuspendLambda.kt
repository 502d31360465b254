/*
 * Forwards caller-built willSave parameters to the server's text document service unchanged,
 * without reading any document state.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.WillSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/*
Sends textDocument/willSave with the given parameters.
*/
internal suspend fun SuspendingLanguageServer<out LanguageServer>.sendWillSave(
    params: WillSaveTextDocumentParams,
) {
    // textDocument/willSave is an LSP notification, so the server sends no reply.
    textDocumentService.willSave(params)
}
