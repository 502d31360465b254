/*
 * Marks a language server whose start is in progress. It holds only the descriptor and the number
 * of the current attempt, because no launcher or scope exists yet in this state.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

final public class ServerStarting implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;
    private final int attempt;

    public ServerStarting(LanguageServerDescriptor<?> descriptor, int attempt) {
        this.descriptor = descriptor;
        this.attempt = attempt;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return this.descriptor;
    }

    public final int getAttempt() {
        return this.attempt;
    }
}
