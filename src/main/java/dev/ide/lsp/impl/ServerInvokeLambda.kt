/*
 * Holds a suspending callback that run invokes on the client's server, which is read at call time.
 */
package dev.ide.lsp.impl

import dev.j_a.ide.lsp.api.SuspendingIdeLanguageServer

internal class ServerInvokeLambda(
    private val callback: suspend (SuspendingIdeLanguageServer) -> Unit,
    private val lspClientImpl: LspClientImpl,
) {
    suspend fun run() {
        callback(lspClientImpl.server)
    }
}
