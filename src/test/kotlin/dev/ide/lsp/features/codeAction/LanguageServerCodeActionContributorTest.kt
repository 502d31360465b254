/*
 * Checks that language server code actions reach the IDE as intentions. The test starts the
 * TypeScript server and the test server on one project and waits for a diagnostic about an unused
 * constant. It then collects intentions twice: once with the caret on that constant, and once with
 * a string concatenation selected. It invokes the matching intention and compares the document
 * text before and after. A helper runs the contributor directly on a fresh IntentionsInfo, so no
 * highlighting pass is needed.
 */
package dev.ide.lsp.features.codeAction

import com.intellij.codeInsight.daemon.impl.ShowIntentionsPass
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiManager
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.await
import dev.ide.lsp.edt
import dev.ide.lsp.example.TypeScriptServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LanguageServerCodeActionContributorTest {
    /**
     * Passes -1 as passIdToShowIntentionsFor and the caret offset as the offset, then keeps only
     * the action of each collected descriptor.
     */
    private fun ProjectFixture.intentions(name: String, editor: Editor) = ShowIntentionsPass.IntentionsInfo().also {
        LanguageServerCodeActionContributor().collectActions(editor, PsiManager.getInstance(project).findFile(file(name))!!, it, -1, editor.caretModel.offset)
    }.intentionsToShow.map { it.action }

    @Test
    fun `the code actions of the servers are intentions that apply them`(): Unit =
        ProjectFixture("a.ts" to "export function greet(name: string) {\n  return \"hi \" + name;\n}\nexport function f() { const unused = 1; }\n", "a.txt" to "").use { fixture ->
            fixture.start(TypeScriptServer)
            fixture.start(TestServerDescriptor())
            val editor = fixture.open("a.ts")
            // The quick fix is asked for only once this diagnostic has been published; asking
            // earlier could find no fix at the caret.
            fixture.diagnostics.await("the unused declaration") { params -> params.diagnostics.any { "'unused'" in it.message } }
            val text = editor.document.text
            // the quick fix comes with the server's diagnostic at the caret
            editor.caretModel.moveToOffset(text.indexOf("unused"))
            assertTrue(fixture.intentions("a.ts", editor).any { it.getText() == "Remove unused declaration for: 'unused'" })
            // The selection runs from the opening quote of "hi up to the semicolon, which excludes
            // it, so it covers exactly "hi " + name.
            editor.selectionModel.setSelection(text.indexOf("\"hi"), text.indexOf(";"))
            val intention = fixture.intentions("a.ts", editor).single { it.getText() == "Convert to template string" }
            // The intention is invoked on the event thread with the PSI file of a.ts; the next
            // line expects the selection to read `hi ${name}`.
            edt { intention.invoke(fixture.project, editor, PsiManager.getInstance(fixture.project).findFile(fixture.file("a.ts"))) }
            assertEquals(text.replace("\"hi \" + name", "`hi \${name}`"), editor.document.text)
            // The plain text file, opened in its own editor, yields an empty list even though both
            // servers are running.
            assertEquals(emptyList<Any>(), fixture.intentions("a.txt", fixture.open("a.txt")))
        }
}
