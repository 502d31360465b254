/*
 * Represents a running language server reached through a suspending, coroutine-based wrapper
 * instead of the plain LSP4J interface. It keeps the descriptor, that wrapper, the launcher of the
 * connection and the coroutine scope. Unlike ServerSession, it holds no configuration or attempt
 * number.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer;
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher;

import kotlinx.coroutines.CoroutineScope;

import org.eclipse.lsp4j.services.LanguageServer;

final public class SuspendingServerSession<T extends LanguageServer> implements ServerState {
    private final LanguageServerDescriptor<T> descriptor;
    private final SuspendingLanguageServer<T> server;
    private final ShutdownAwareLauncher<T> launcher;
    private final CoroutineScope scope;

    public SuspendingServerSession(LanguageServerDescriptor<T> descriptor, SuspendingLanguageServer<T> server, ShutdownAwareLauncher<T> launcher, CoroutineScope scope) {
        this.descriptor = descriptor;
        this.server = server;
        this.launcher = launcher;
        this.scope = scope;
    }

    /**
     * Returns the descriptor typed with T, which narrows the wildcard type declared in
     * ServerState.
     */
    @Override
    public LanguageServerDescriptor<T> getDescriptor() {
        return descriptor;
    }

    public final SuspendingLanguageServer<T> getServer() {
        return this.server;
    }

    public final ShutdownAwareLauncher<T> getLauncher() {
        return this.launcher;
    }

    public final CoroutineScope getScope() {
        return this.scope;
    }
}
