package dev.j_a.ide.lsp.features.typeDefinition

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/**
 * What an editor action does in the editor of a project.
 */
interface EditorActionHandler {
    /**
     * Has no result: the action's effect shows only in the editor or project.
     */
    fun perform(project: Project, editor: Editor)
}
