/*
 * Reports file-system events to the server's workspace service as one didChangeWatchedFiles
 * notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeWatchedFilesParams
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Every event in the list goes out together in a single notification.
 */
internal suspend fun sendDidChangeWatchedFiles(server: SuspendingLanguageServer<out LanguageServer>, changes: List<FileEvent>) =
    server.workspaceService.didChangeWatchedFiles(
        DidChangeWatchedFilesParams(changes)
    )
