/*
 * Drives the rename entry point that chooses a language server. It covers a full rename with
 * typescript-language-server, the notifications for a read-only file and for a server error, and
 * linked editing with the HTML server. It ends with the error hint shown when no rename is
 * possible at the caret, which HintManager writes to standard error. A helper opens the file,
 * places the caret and builds the renamer from a data context holding the project, editor and
 * file.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.await
import dev.ide.lsp.edt
import dev.ide.lsp.standardErrorOf
import dev.ide.lsp.example.TypeScriptServer
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Path

class LanguageServerChoosingRenamerTest {
    private object HtmlServer : LanguageServerDescriptor<LanguageServer>(LanguageServerSupport("html"), LanguageServer::class.java) {
        /**
         * Runs the server from node_modules relative to the working directory, talking over
         * standard input and output.
         */
        override fun createCommandLine(project: Project) =
            listOf(Path.of("node_modules/.bin/vscode-html-language-server").toAbsolutePath().toString(), "--stdio")

        override fun isSupported(file: VirtualFile) = file.extension == "html"

        override fun getLanguageId(file: VirtualFile) = "html"
    }

    private fun ProjectFixture.renamer(name: String, caret: (String) -> Int): Pair<LanguageServerChoosingRenamer, Editor> {
        val editor = open(name)
        editor.caretModel.moveToOffset(caret(editor.document.text))
        // Keys are the data key names, so the DataContext lambda answers only these three and
        // returns null for any other key.
        val data = mapOf(CommonDataKeys.PROJECT.name to project, CommonDataKeys.EDITOR.name to editor, CommonDataKeys.VIRTUAL_FILE.name to file(name))
        return LanguageServerChoosingRenamer(DataContext { data[it] }) to editor
    }

    /**
     * Sets unit test mode for the duration of the test and resets it in finally, even when the
     * test fails.
     */
    private fun inUnitTestMode(test: () -> Unit) {
        ApplicationManager.getApplication().isUnitTestMode = true
        try {
            test()
        } finally {
            ApplicationManager.getApplication().isUnitTestMode = false
        }
    }

    @Test
    fun `a rename changes the files of the server's edit`() = inUnitTestMode {
        ProjectFixture("a.ts" to "export function greet() {}\n", "b.ts" to "import { greet } from './a';\ngreet();\n").use { fixture ->
            fixture.start(TypeScriptServer)
            // The caret goes on the last "greet", the call in b.ts.
            val (renamer, editor) = fixture.renamer("b.ts") { it.lastIndexOf("greet") }
            // until its project is loaded, the server renames in the open file only
            fixture.diagnostics.await("the diagnostics of b.ts") { it.uri.endsWith("b.ts") }
            assertEquals("Rename with the language server", renamer.getPresentableText())
            // Renaming the call must also change the declaration in a.ts, as the next two
            // assertions check.
            edt { renamer.performRename("hello") }
            assertEquals("import { hello } from './a';\nhello();\n", editor.document.text)
            assertEquals("export function hello() {}\n", FileDocumentManager.getInstance().getDocument(fixture.file("a.ts"))!!.text)
        }
    }

    @Test
    fun `a read-only file and an error of the server are told in notifications`() = inUnitTestMode {
        ProjectFixture("a.txt" to "text").use { fixture ->
            fixture.start(TestServerDescriptor())
            val (renamer, editor) = fixture.renamer("a.txt") { 0 }
            // With the document read-only, the rename is refused and reported as a notification.
            editor.document.setReadOnly(true)
            edt { renamer.performRename("new") }
            fixture.awaitMessage("The file to change is read-only.")
            editor.document.setReadOnly(false)
            // The new name "error" makes the server answer with error -32602, and the text stays
            // unchanged.
            edt { renamer.performRename("error") }
            fixture.awaitMessage("The language server answered with error -32602: no rename")
            assertEquals("text", editor.document.text)
        }
    }

    @Test
    fun `typing in a linked editing range types in the others`() = ProjectFixture("a.html" to "<div>text</div>\n").use { fixture ->
        fixture.start(HtmlServer)
        // Offset 2 lies inside "div" of the opening tag. Calling performRename with no name starts
        // a linked editing session.
        val (renamer, editor) = fixture.renamer("a.html") { 2 }
        fun type(offset: Int, text: String) = edt { WriteCommandAction.runWriteCommandAction(fixture.project) { editor.document.insertString(offset, text) } }
        edt { renamer.performRename() }
        // Inserting x at offset 4, right after "div", is copied into the closing tag as well.
        type(4, "x")
        // Runs an empty block on the event thread before the assertion.
        edt {}
        assertEquals("<divx>text</divx>\n", editor.document.text)
        // a space leaves the name: the session ends, and the next one mirrors each key
        type(5, " id")
        edt { renamer.performRename() }
        // In the new session, each y typed after "divx" is mirrored into the closing tag, giving
        // "<divxyy id>text</divxyy>".
        type(5, "y")
        type(6, "y")
        // Offset 15 lies just after "text", outside both names. The "!" and the "p" at offset 1
        // stay unmirrored, as the expected text shows.
        type(15, "!")
        type(1, "p")
        edt {}
        assertEquals("<pdivxyy id>text!</divxyy>\n", editor.document.text)
    }

    @Test
    fun `renaming where no server can shows the error hint`() = ProjectFixture("a.ts" to "const a = 1;\n\n").use { fixture ->
        fixture.start(TypeScriptServer)
        // The caret sits at offset 13, on the empty last line where there is no symbol to rename.
        val (renamer, _) = fixture.renamer("a.ts") { it.length - 1 }
        val log = standardErrorOf { edt { renamer.performRename() } }
        assertTrue("Error hint: " in log, log)
    }
}
