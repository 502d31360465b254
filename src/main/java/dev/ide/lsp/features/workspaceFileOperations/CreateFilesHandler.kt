/*
 * Tells the language server, after the fact, about files that were created, sending the whole
 * batch in one notification.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

import org.eclipse.lsp4j.CreateFilesParams
import org.eclipse.lsp4j.FileCreate

internal object CreateFilesHandler {

    suspend operator fun invoke(
        server: SuspendingLanguageServer<*>,
        configuration: LanguageServerConfiguration<*>,
        files: List<FileCreate>,
    ) {
        // Nothing checks for an empty list, so an empty batch is still sent.
        server.workspaceService.didCreateFiles(CreateFilesParams(files))
    }
}
