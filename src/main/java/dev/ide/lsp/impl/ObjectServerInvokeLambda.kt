/*
 * Holds a suspending callback and runs it on the client's server, returning whatever the callback
 * yields.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ObjectServerInvokeLambda(
    private val callback: suspend (SuspendingIdeLanguageServer) -> Any?,
    private val lspClientImpl: LspClientImpl,
) {
    suspend fun run(): Any? {
        return callback(lspClientImpl.server)
    }
}
