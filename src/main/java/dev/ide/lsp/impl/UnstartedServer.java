/*
 * Marks a language server that is known by its descriptor but not yet started. It carries no
 * launcher, scope or attempt count, only what ServerState requires.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

final public class UnstartedServer implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;

    public UnstartedServer(LanguageServerDescriptor<?> descriptor) {
        this.descriptor = descriptor;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return this.descriptor;
    }
}
