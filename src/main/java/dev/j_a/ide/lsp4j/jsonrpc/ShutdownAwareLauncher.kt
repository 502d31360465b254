package dev.j_a.ide.lsp4j.jsonrpc

import org.eclipse.lsp4j.jsonrpc.Launcher
import org.eclipse.lsp4j.services.LanguageClient
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.CompletableFuture

/**
 * Connects the client to a server process over its standard streams, and knows when that process ends.
 */
class ShutdownAwareLauncher<T : LanguageServer>(val process: Process, client: LanguageClient, serverInterface: Class<T>) {
    private val launcher = Launcher.createLauncher(client, serverInterface, process.inputStream, process.outputStream)

    val remoteProxy: T = launcher.remoteProxy

    /** Completes when the server process has ended, asked to or not. */
    val terminated: CompletableFuture<Process> = process.onExit()

    init {
        launcher.startListening()
    }

    /** Sends `shutdown`, then `exit` once the server answered. */
    fun shutdown() {
        remoteProxy.shutdown().whenComplete { _, _ -> remoteProxy.exit() }
    }
}
