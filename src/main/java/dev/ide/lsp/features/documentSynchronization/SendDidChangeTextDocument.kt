/*
 * Forwards edits of an open document to the language server as one didChange notification.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.DidChangeTextDocumentParams
import org.eclipse.lsp4j.TextDocumentContentChangeEvent
import org.eclipse.lsp4j.VersionedTextDocumentIdentifier
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The versioned identifier and the change list are wrapped together unchanged, so the version the
 * caller supplies is the one the server sees.
 */
internal suspend fun sendDidChangeTextDocument(
    server: SuspendingLanguageServer<out LanguageServer>,
    identifier: VersionedTextDocumentIdentifier,
    changes: List<TextDocumentContentChangeEvent>,
) = server.textDocumentService.didChange(
    DidChangeTextDocumentParams(identifier, changes)
)
