package dev.j_a.ide.lsp.api

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.services.LanguageServer

/**
 * The running server as the IDE calls it: suspending services over the lsp4j proxy that [delegateServer] gives.
 */
interface SuspendingIdeLanguageServer : SuspendingLanguageServer<LanguageServer> {
    /**
     * Gives the lsp4j proxy that the suspending services wrap.
     */
    fun delegateServer(): LanguageServer
}
