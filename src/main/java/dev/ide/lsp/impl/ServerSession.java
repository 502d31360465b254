/*
 * Represents a language server that has been launched. It pairs the descriptor and configuration
 * with the launcher that runs the connection, the coroutine scope for the session's work, and the
 * number of the attempt that produced it. Because it is one permitted ServerState, code can tell
 * it apart by type from the starting, failed, suspending and unstarted states.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.lsp4j.services.LanguageServer;

public final class ServerSession<T extends LanguageServer> implements ServerState {
    private final LanguageServerDescriptor<T> descriptor;
    private final LanguageServerConfiguration<T> configuration;
    private final ShutdownAwareLauncher<T> launcher;
    private final CoroutineScope scope;
    private final int attempt;

    public ServerSession(LanguageServerDescriptor<T> descriptor, LanguageServerConfiguration<T> configuration, ShutdownAwareLauncher<T> launcher, CoroutineScope scope, int attempt) {
        this.descriptor = descriptor;
        this.configuration = configuration;
        this.launcher = launcher;
        this.scope = scope;
        this.attempt = attempt;
    }

    /**
     * Returns the descriptor typed with T, which narrows the wildcard type declared in
     * ServerState.
     */
    @Override
    public LanguageServerDescriptor<T> getDescriptor() {
        return descriptor;
    }

    public final LanguageServerConfiguration<T> getConfiguration() {
        return this.configuration;
    }

    public final ShutdownAwareLauncher<T> getLauncher() {
        return this.launcher;
    }

    public final CoroutineScope getScope() {
        return this.scope;
    }

    public final int getAttempt() {
        return this.attempt;
    }
}
