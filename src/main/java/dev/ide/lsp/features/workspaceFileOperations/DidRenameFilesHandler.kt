/*
 * Sends the renamed files to the language server's willRenameFiles request and applies any
 * returned workspace edit to the project documents.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

internal object DidRenameFilesHandler {
  suspend operator fun invoke(
    server: SuspendingLanguageServer<*>,
    configuration: LanguageServerConfiguration<*>,
    renamedFiles: List<FileRename>
  ) {
    // A null reply means the server has no edit to offer, so the method returns without taking a
    // write action.
    val edit = server.workspaceService.willRenameFiles(RenameFilesParams(renamedFiles)) ?: return
    writeAction { WorkspaceEditApplier.applyEdit(configuration.positionEncoding, edit) }
  }
}
