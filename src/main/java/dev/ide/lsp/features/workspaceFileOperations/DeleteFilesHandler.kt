/*
 * Tells the language server, after the fact, about files that were deleted, sending the whole
 * batch in one notification.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.DeleteFilesParams
import org.eclipse.lsp4j.FileDelete

internal object DeleteFilesHandler {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileDelete>,
    ) {
        // Nothing checks for an empty list, so an empty batch is still sent.
        server.workspaceService.didDeleteFiles(DeleteFilesParams(files))
    }
}
