/*
 * Names a client capability and tests whether a ClientCapabilities object declares it; the in
 * operator lets callers write feature in capabilities.
 */
package dev.j_a.ide.lsp.api.clientCapabilities

import org.eclipse.lsp4j.ClientCapabilities

/**
 * A feature that the client may declare in the capabilities it sends with `initialize`.
 */
class ClientFeature(private val name: String, private val declared: (ClientCapabilities) -> Boolean) {
    fun isDeclaredIn(capabilities: ClientCapabilities): Boolean = declared(capabilities)

    override fun toString(): String = name
}

operator fun ClientCapabilities.contains(feature: ClientFeature): Boolean = feature.isDeclaredIn(this)

object ClientFeatures {
    object Window {
        /**
         * Declared only when workDoneProgress is true; null counts as not declared.
         */
        val workDoneProgressCreate = ClientFeature("window.workDoneProgress") { it.window?.workDoneProgress == true }
    }

    object TextDocument {
        /**
         * These count as declared when their section is present, whatever it contains.
         */
        val rename = ClientFeature("textDocument.rename") { it.textDocument?.rename != null }
        val linkedEditingRanges = ClientFeature("textDocument.linkedEditingRange") { it.textDocument?.linkedEditingRange != null }
        val codeAction = ClientFeature("textDocument.codeAction") { it.textDocument?.codeAction != null }
    }
}
