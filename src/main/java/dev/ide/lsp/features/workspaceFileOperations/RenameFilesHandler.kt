/*
 * Tells the language server, after the fact, about files that were renamed, sending every
 * old-to-new pair in one notification.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.FileRename
import org.eclipse.lsp4j.RenameFilesParams

internal object RenameFilesHandler {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileRename>,
    ) {
        // Nothing checks for an empty list, so an empty batch is still sent.
        server.workspaceService.didRenameFiles(RenameFilesParams(files))
    }
}
