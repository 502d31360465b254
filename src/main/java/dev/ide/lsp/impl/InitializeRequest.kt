/*
 * Wraps one LSP initialize exchange: run suspends until the server handle answers the stored
 * params with an InitializeResult.
 */
package dev.ide.lsp.impl

import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.InitializeResult

internal class InitializeRequest(
    private val server: LspServerHandle<*>,
    private val params: InitializeParams
) {

    suspend fun run(): InitializeResult {
        return server.initialize(params)
    }
}
