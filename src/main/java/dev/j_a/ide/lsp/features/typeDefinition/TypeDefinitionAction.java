/*
 * Editor action bound to one language server handle. Performing it on the event dispatch thread
 * starts that server for the given project.
 */
package dev.j_a.ide.lsp.features.typeDefinition;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.util.concurrency.ThreadingAssertions;

import dev.ide.lsp.impl.LspServerHandle;

final class TypeDefinitionAction implements EditorActionHandler {
    private final LspServerHandle server;

    public TypeDefinitionAction(LspServerHandle server) {
        this.server = server;
    }

    public final LspServerHandle getServer() {
        return this.server;
    }

    @Override
    public void perform(Project project, Editor editor) {
        // Throws when called off the event dispatch thread, so the start request is only issued
        // from UI code.
        ThreadingAssertions.assertEventDispatchThread();
        this.server.start(project, true);
    }
}
