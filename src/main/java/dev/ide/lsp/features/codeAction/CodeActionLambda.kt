/*
 * Holds the request parameters so a code-action query can run later against whichever language
 * server is passed in.
 */
package dev.ide.lsp.features.codeAction

import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer
import org.eclipse.lsp4j.CodeAction
import org.eclipse.lsp4j.CodeActionParams
import org.eclipse.lsp4j.Command
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer

internal class CodeActionLambda(private val params: CodeActionParams) {

    /**
     * Results may be bare Commands or full CodeActions, and are returned unchanged.
     */
    suspend operator fun invoke(server: SuspendingLanguageServer<out LanguageServer>): List<Either<Command, CodeAction>> {
        return server.textDocumentService.codeAction(params)
    }
}
