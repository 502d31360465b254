/*
 * Collects code actions for the intention menu from each server that handles the file and supports
 * code actions on both sides. For each server it turns the caret or selection into a protocol
 * range and picks the server's stored diagnostics that overlap that range. It then sends a
 * codeAction request and adds every command and enabled code action as a placeholder intention.
 * Servers are asked one after another while the calling thread blocks in runBlockingCancellable.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.codeInsight.daemon.impl.IntentionMenuContributor
import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.openapi.application.readAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.runBlockingCancellable
import com.intellij.psi.PsiFile
import dev.ide.lsp.impl.ServerHost
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.CodeActionContext
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.CodeActionTriggerKind
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * Offers the code actions and commands of the servers for the caret or the selection as intentions.
 */
class LanguageServerCodeActionContributor : IntentionMenuContributor {
    override fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: ShowIntentionsPass.IntentionsInfo, passIdToShowIntentionsFor: Int, offset: Int) {
        val file = hostFile.virtualFile
        // A server is asked only when both it and the client declare codeAction; an empty list
        // adds nothing.
        val configurations = LanguageServerManager.getInstance(hostFile.project).findServerConfigurations {
            it.isSupported(file, ServerFeatures.TextDocument.codeAction, ClientFeatures.TextDocument.codeAction)
        }
        val selection = hostEditor.selectionModel
        runBlockingCancellable {
            for (configuration in configurations) {
                // Offsets are converted per server, because each server may use its own position
                // encoding; the read action guards access to the document and selection.
                val range = readAction {
                    val encoding = configuration.positionEncoding
                    if (selection.hasSelection()) {
                        Range(encoding.toPosition(hostEditor.document, selection.selectionStart), encoding.toPosition(hostEditor.document, selection.selectionEnd))
                    } else {
                        // Without a selection the range is empty, with start and end both at the
                        // caret.
                        encoding.toPosition(hostEditor.document, offset).let { Range(it, it) }
                    }
                }
                // the server's diagnostics that overlap the range; the intention menu is invoked by the user
                val diagnostics = (configuration as ServerHost).client.diagnostics[DocumentUri.of(file)].orEmpty()
                    .filter { it.range.start <= range.end && range.start <= it.range.end }
                val context = CodeActionContext(diagnostics).apply { triggerKind = CodeActionTriggerKind.Invoked }
                val params = CodeActionParams(DocumentUri.of(file).asIdentifier(), range, context)
                // Commands always pass; a code action passes only when the server has not marked
                // it disabled.
                configuration.sendRequestAsync { CodeActionLambda(params)(it) }
                    .filter { it.isLeft || it.right.disabled == null }
                    .forEach { intentions.intentionsToShow += HighlightInfo.IntentionActionDescriptor(LanguageServerPlaceholderIntention(configuration, it), null, null) }
            }
        }
    }

    /**
     * Orders positions by line, then character, so (2,5) < (3,0); the overlap test above therefore
     * also keeps a diagnostic that ends exactly where the range starts, such as one ending at
     * (2,5) for a range starting at (2,5).
     */
    private operator fun Position.compareTo(other: Position) = compareValuesBy(this, other, Position::getLine, Position::getCharacter)
}
