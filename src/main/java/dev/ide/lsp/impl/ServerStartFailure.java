/*
 * Records that starting a language server failed. It keeps the descriptor, the error that was
 * thrown and how many attempts were made, so callers can read both the cause and the count once
 * the failure is stored as the server's state.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

final public class ServerStartFailure implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;
    private final Throwable error;
    private final int attempts;

    public ServerStartFailure(LanguageServerDescriptor<?> descriptor, Throwable error, int attempts) {
        this.descriptor = descriptor;
        this.error = error;
        this.attempts = attempts;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return this.descriptor;
    }

    public final Throwable getError() {
        return this.error;
    }

    public final int getAttempts() {
        return this.attempts;
    }
}
