/*
 * Sends the deleted files to the language server's willDeleteFiles request and applies any
 * returned workspace edit to the project documents.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

internal object DidDeleteFilesHandler {
  suspend operator fun invoke(
    server: SuspendingLanguageServer<*>,
    configuration: LanguageServerConfiguration<*>,
    deletedFiles: List<FileDelete>
  ) {
    // A null reply means the server has no edit to offer, so the method returns without taking a
    // write action.
    val edit = server.workspaceService.willDeleteFiles(DeleteFilesParams(deletedFiles)) ?: return
    writeAction { WorkspaceEditApplier.applyEdit(configuration.positionEncoding, edit) }
  }
}
