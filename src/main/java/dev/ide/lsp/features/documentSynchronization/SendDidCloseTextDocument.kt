/*
 * Tells the language server that a document was closed, identifying it by URI alone.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidCloseTextDocumentParams
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A close notification carries no version, so asIdentifier supplies the plain identifier that the
 * params take.
 */
internal suspend fun sendDidCloseTextDocument(
    server: SuspendingLanguageServer<out LanguageServer>,
    uri: DocumentUri,
) = server.textDocumentService.didClose(
    DidCloseTextDocumentParams(
        uri.asIdentifier()
    )
)
