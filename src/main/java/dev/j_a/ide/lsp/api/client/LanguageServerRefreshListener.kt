package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.uri.DocumentUri

/**
 * Told on the project's message bus when a server asks the editors to refresh what it gave them.
 */
interface LanguageServerRefreshListener {
    enum class EditorRefreshReason { TextDocumentPushDiagnostics, SemanticTokens, CodeLenses, InlayHints, InlayValues, WorkspaceDiagnostics }

    /** [updatedDocument] is the document concerned, or null for all of them. */
    fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, updatedDocument: DocumentUri?) {}

    fun afterRefreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, updatedDocument: DocumentUri?) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("LanguageServerRefreshListener", LanguageServerRefreshListener::class.java)
    }
}
