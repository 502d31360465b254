/*
 * Builds the client capabilities once and compares the declared value lists with expected
 * literals. Position encodings, code action kinds, resource operations, folding kinds and content
 * formats are compared in the order given. For symbols, completion item kinds and diagnostic tags,
 * the test compares with every entry of the lsp4j enum.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.CompletionItemKind
import org.eclipse.lsp4j.DiagnosticTag
import org.eclipse.lsp4j.SymbolKind
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ClientCapabilitiesFactoryTest {
    @Test
    fun `the capabilities declare the protocol's values`() {
        val capabilities = ClientCapabilitiesFactory.createClientCapabilities()
        val textDocument = capabilities.textDocument
        assertEquals(listOf("utf-8", "utf-16", "utf-32"), capabilities.general.positionEncodings)
        assertEquals("ECMAScript", capabilities.general.regularExpressions.engine)
        // The first expected code action kind is the empty string, and order matters because the
        // lists are compared with equals.
        assertEquals(
            listOf("", "quickfix", "refactor", "refactor.extract", "refactor.inline", "refactor.rewrite", "source", "source.organizeImports", "source.fixAll"),
            textDocument.codeAction.codeActionLiteralSupport.codeActionKind.valueSet,
        )
        assertEquals(listOf("create", "rename", "delete"), capabilities.workspace.workspaceEdit.resourceOperations)
        assertEquals(listOf("comment", "imports", "region"), textDocument.foldingRange.foldingRangeKind.valueSet)
        assertEquals(listOf("markdown", "plaintext"), textDocument.hover.contentFormat)
        // Signature help lists plaintext before markdown, which is the reverse of the order used
        // for hover above.
        assertEquals(listOf("plaintext", "markdown"), textDocument.signatureHelp.signatureInformation.documentationFormat)
        assertEquals(SymbolKind.entries, capabilities.workspace.symbol.symbolKind.valueSet)
        assertEquals(CompletionItemKind.entries, textDocument.completion.completionItemKind.valueSet)
        assertEquals(DiagnosticTag.entries, textDocument.publishDiagnostics.tagSupport.right.valueSet)
        assertEquals(listOf("relative"), textDocument.semanticTokens.formats)
        // Semantic token types and modifiers are only spot-checked for one member each.
        assertTrue("class" in textDocument.semanticTokens.tokenTypes && "deprecated" in textDocument.semanticTokens.tokenModifiers)
    }
}
