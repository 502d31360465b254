/*
 * Wraps one server command or code action as an IDE intention whose text is the action's title.
 * Invoking it opens a modal progress and does the work outside a write action. A code action is
 * resolved when needed, its workspace edit is applied inside a write command action, and its
 * command is then sent to the server.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp4j.RunSafely
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * The intention that stands for a code action or command of a server, with its title as text.
 */
class LanguageServerPlaceholderIntention(
    private val configuration: LanguageServerConfiguration<*>,
    private val action: Either<Command, CodeAction>,
) : IntentionAction {
    override fun getText(): String = action.map({ it.title }, { it.title })

    override fun getFamilyName() = "Language server code action"

    /**
     * Always available; nothing about the current editor or file is checked.
     */
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true

    /**
     * False, because the work includes server requests under a modal progress; the write lock is
     * taken only around the edit itself.
     */
    override fun startInWriteAction() = false

    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {
        // Without both an editor and a file there is nothing to apply, so the invocation does
        // nothing.
        if (editor == null || file == null) return
        runWithModalProgressBlocking(project, getText()) { IntentionApplyLambda(this@LanguageServerPlaceholderIntention, project, file, editor)() }
    }

    /**
     * Applies the action: resolves it first when it has no edit and the server resolves actions, applies its
     * edit, then runs its command on the server.
     */
    suspend fun applyFix(project: Project, file: PsiFile, editor: Editor) {
        val command = if (action.isLeft) action.left else {
            var codeAction = action.right
            // Resolving happens only when the action carries no edit and the server supports
            // codeAction/resolve; an action that already has an edit is applied as it came.
            if (codeAction.edit == null && configuration.isSupported(file.virtualFile, ServerFeatures.TextDocument.codeActionResolve, null)) {
                val unresolved = codeAction
                codeAction = configuration.sendRequestAsync { it.textDocumentService.resolveCodeAction(unresolved) }
            }
            // The edit runs in a write command action named after the title, so it forms one
            // undoable step; with no edit the code goes straight to the command.
            codeAction.edit?.let { edit ->
                writeCommandAction(project, getText()) { WorkspaceEditApplier.applyEdit(configuration.positionEncoding, edit) }
            }
            codeAction.command
        }
        if (command != null) {
            RunSafely("the command of a code action") {
                configuration.sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams(command.command, command.arguments)) }
            }
        }
    }
}
