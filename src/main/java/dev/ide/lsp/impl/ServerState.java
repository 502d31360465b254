/*
 * Sealed set of lifecycle states for a language server. Each state supplies its descriptor, and
 * the shared defaults derive the support and id from it.
 */
package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.LanguageServerSupport;
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor;

sealed public interface ServerState permits ServerStartFailure, ServerStarting, ServerSession, SuspendingServerSession, UnstartedServer {
    default LanguageServerSupport getSupport() {
        return this.getDescriptor().getServerSupport();
    }

    default String getId() {
        return this.getDescriptor().getServerSupport().getId();
    }

    LanguageServerDescriptor<?> getDescriptor();
}
