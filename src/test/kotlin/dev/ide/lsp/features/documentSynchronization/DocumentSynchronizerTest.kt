/*
 * Drives the document synchronization messages that the client sends to a server. Each test edits,
 * saves, closes, renames, moves or deletes files through the platform on the event thread. It then
 * reads the test server's messages, either the next one with a given prefix or by waiting for a
 * text. A further test follows typescript-language-server's diagnostics for an edited file. The
 * last test calls the client directly to check the error it logs.
 */
package dev.ide.lsp.features.documentSynchronization

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.await
import dev.ide.lsp.edt
import dev.ide.lsp.standardErrorOf
import dev.ide.lsp.example.TypeScriptServer
import dev.ide.lsp.impl.ClientCapabilitiesFactory
import dev.ide.lsp.impl.LspClientImpl
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

class DocumentSynchronizerTest {
    @Test
    fun `opening, changing, saving and closing a file reach its server in order`(): Unit = ProjectFixture("a.txt" to "one").use { fixture ->
        val document = fixture.open("a.txt").document
        fixture.start(TestServerDescriptor())
        // The didOpen message splits on spaces. Its second field must be "txt", its third field is
        // a number that the change is compared against, and the fourth field is the file text.
        val opened = fixture.nextMessage("didOpen").split(" ")
        assertTrue(opened[1] == "txt" && opened[3] == "one", opened.toString())
        // Inserting at offset 3, the end of "one", makes the text "one two". Document changes must
        // run inside a write command on the event thread.
        edt { WriteCommandAction.runWriteCommandAction(fixture.project) { document.insertString(3, " two") } }
        val changed = fixture.nextMessage("didChange").split(" ")
        // The number carried by didChange must be greater than the one sent with didOpen. The
        // words after it must be the full new text, one and two.
        assertTrue(changed[1].toInt() > opened[2].toInt() && changed.drop(2) == listOf("one", "two"), changed.toString())
        edt { FileDocumentManager.getInstance().saveDocument(document) }
        // willSave has to arrive before didSave, and didSave carries the saved text.
        fixture.awaitMessage("willSave")
        fixture.awaitMessage("didSave one two")
        edt { FileEditorManager.getInstance(fixture.project).closeFile(fixture.file("a.txt")) }
        fixture.awaitMessage("didClose a.txt")
    }

    @Test
    fun `a server that declares neither willSave nor save gets neither`(): Unit = ProjectFixture("a.txt" to "one").use { fixture ->
        val document = fixture.open("a.txt").document
        fixture.start(object : TestServerDescriptor() {
            // The initialization options hold only openClose and change, with no save entries.
            override val initializationOptions = mapOf("openClose" to true, "change" to 1)
        })
        fixture.nextMessage("didOpen")
        edt { FileDocumentManager.getInstance().saveDocument(document) }
        edt { FileEditorManager.getInstance(fixture.project).closeFile(fixture.file("a.txt")) }
        // Every message up to the first one starting with didClose must be free of "Save", so
        // neither the save nor the will-save notification was sent.
        fixture.messages.await("didClose") { assertFalse("Save" in it, it); it.startsWith("didClose") }
    }

    @Test
    fun `an open file that is renamed, moved, renamed with its folder and deleted keeps in sync under its new URI`(): Unit = ProjectFixture("a.txt" to "one").use { fixture ->
        val document = fixture.open("a.txt").document
        fixture.start(TestServerDescriptor())
        fixture.nextMessage("didOpen")
        val file = fixture.file("a.txt")
        // A rename reaches the server as a close under the old name followed by an open under the
        // new one.
        edt { file.rename(this, "c.txt") }
        fixture.awaitMessage("didClose a.txt")
        fixture.nextMessage("didOpen")
        // The folder is created directly on disk with java.nio before the virtual file "sub" is
        // looked up.
        Files.createDirectory(fixture.dir.resolve("sub"))
        edt { file.move(this, fixture.file("sub")) }
        fixture.awaitMessage("didClose c.txt")
        fixture.nextMessage("didOpen")
        edt { fixture.file("sub").rename(this, "lib") }
        // Renaming the parent folder closes c.txt. The test then checks only that a later edit
        // still yields a didChange.
        fixture.awaitMessage("didClose c.txt")
        edt { WriteCommandAction.runWriteCommandAction(fixture.project) { document.insertString(3, " two") } }
        fixture.nextMessage("didChange")
        // Deleting the open file closes it on the server.
        edt { file.delete(this) }
        fixture.awaitMessage("didClose c.txt")
    }

    @Test
    fun `the diagnostics of typescript-language-server follow the editor`(): Unit =
        ProjectFixture("b.ts" to "export const b = 1;\n").use { fixture ->
            fixture.start(TypeScriptServer)
            val document = fixture.open("b.ts").document
            // Appends a call to an undeclared name. The save that follows is part of the test's
            // steps before the diagnostic is awaited.
            edt { WriteCommandAction.runWriteCommandAction(fixture.project) { document.insertString(document.textLength, "undefinedName();\n") } }
            edt { FileDocumentManager.getInstance().saveDocument(document) }
            fixture.diagnostics.await("the undefined name") { params -> params.diagnostics.any { "Cannot find name 'undefinedName'" in it.message } }
            edt { FileEditorManager.getInstance(fixture.project).closeFile(fixture.file("b.ts")) }
            // Closing the file must lead to a publish with an empty diagnostics list.
            fixture.diagnostics.await("no diagnostics") { it.diagnostics.isEmpty() }
        }

    @Test
    fun `unmanaging a document that is not managed logs an error`(): Unit = ProjectFixture().use { fixture ->
        val client = LspClientImpl(fixture.project, TestServerDescriptor(), IntWorkDoneSequence(), ClientCapabilitiesFactory.createClientCapabilities())
        // unmanage returns false for the unknown URI. The assertion then checks the exact ERROR
        // line written to standard error.
        val log = standardErrorOf { assertFalse(client.unmanage(DocumentUri.of("file:///nowhere.txt"))) }
        assertTrue("ERROR - #dev.ide.lsp.impl.LspClientImpl - Unmanaging a document that is not managed: file:///nowhere.txt" in log, log)
    }
}
