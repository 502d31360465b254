package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

final public class ServerStarting implements ServerState {
    private final LanguageServerDescriptor<?> descriptor;
    private final int index;

    public ServerStarting(LanguageServerDescriptor<?> descriptor, int index) {
        this.descriptor = descriptor;
        this.index = index;
    }

    @Override
    public LanguageServerDescriptor<?> getDescriptor() {
        return this.descriptor;
    }

    public final int getIndex() {
        return this.index;
    }
}
