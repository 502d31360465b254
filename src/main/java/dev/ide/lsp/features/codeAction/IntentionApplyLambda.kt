/*
 * Captures an intention with its project, file and editor so that its fix can be applied later
 * from a suspending call.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

internal class IntentionApplyLambda(
    private val intention: LanguageServerPlaceholderIntention,
    private val project: Project,
    private val file: PsiFile,
    private val editor: Editor,
) {

    suspend operator fun invoke() {
        intention.applyFix(
            project,
            file,
            editor,
        )
    }
}
