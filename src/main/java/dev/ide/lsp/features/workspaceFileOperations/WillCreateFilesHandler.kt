/*
 * Asks the language server, before files are created, for a workspace edit, then applies that
 * edit. A null answer means nothing is changed.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.application.writeAction

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate
import org.eclipse.lsp4j.WorkspaceEdit

internal object WillCreateFilesHandler {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        // The server may answer with edits that have to be applied before the files are created
        val edit = server.workspaceService.willCreateFiles(CreateFilesParams(files))
        if (edit == null) return
        applyEdit(configuration, edit)
    }

    /**
     * The configuration's position encoding tells the applier how to count the character offsets
     * in the edit's ranges.
     */
    private suspend fun applyEdit(cfg: LanguageServerConfiguration<*>, edit: WorkspaceEdit) {
        // The platform only allows document changes inside a write action.
        writeAction {
            WorkspaceEditApplier.applyEdit(cfg.positionEncoding, edit)
        }
    }
}
