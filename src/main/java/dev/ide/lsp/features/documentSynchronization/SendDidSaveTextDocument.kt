/*
 * Passes save parameters straight to the server's didSave notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidSaveTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The caller builds params, so it decides whether saved text is included.
 */
internal suspend fun sendDidSaveTextDocument(
    server: SuspendingLanguageServer<out LanguageServer>,
    params: DidSaveTextDocumentParams,
) = server.textDocumentService.didSave(params)
