/*
 * Checks which workspace file operations are reported to the test server. The first test creates,
 * renames and deletes files and reads the messages that follow. The second test registers a file
 * watcher at runtime and unregisters it. It changes matching and non-matching files and checks
 * that only matching changes are sent, and only while the watcher is registered.
 */
package dev.ide.lsp.features.workspaceFileOperations

import com.intellij.openapi.fileEditor.FileDocumentManager
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.ask
import dev.ide.lsp.await
import dev.ide.lsp.edt
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class WorkspaceFileOperationsTest {
    @Test
    fun `file operations that the filters match reach the server before and after`(): Unit = ProjectFixture("created.log" to "").use { fixture ->
        fixture.start(TestServerDescriptor())
        val folder = fixture.file("created.log").parent!!
        edt { folder.createChildData(this, "new.txt") }
        // Right after new.txt is created, created.log's document already reads "new.txt", so the
        // edit to it has been applied by the time createChildData returns.
        assertEquals("new.txt", FileDocumentManager.getInstance().getDocument(fixture.file("created.log"))!!.text)
        fixture.awaitMessage("didCreate new.txt")
        edt { folder.createChildData(this, "other.md") }
        edt { fixture.file("new.txt").rename(this, "renamed.txt") }
        // other.md was created just before, yet the next message starting with "did" is the
        // rename, so the .md creation produced none.
        assertEquals("didRename renamed.txt", fixture.nextMessage("did"))
        edt { fixture.file("renamed.txt").delete(this) }
        fixture.awaitMessage("didDelete renamed.txt")
    }

    @Test
    fun `watched file changes are sent while their registration stands`(): Unit = ProjectFixture("created.log" to "", "b.md" to "").use { fixture ->
        val configuration = fixture.start(TestServerDescriptor())
        // Kind 2 in the watcher options is the value the following change event is reported
        // against.
        configuration.ask("register", "w1", "workspace/didChangeWatchedFiles", """{"watchers": [{"globPattern": "**/*.log", "kind": 2}]}""")
        edt { fixture.file("b.md").setBinaryContent("b".toByteArray()) }
        edt { fixture.file("created.log").setBinaryContent("a".toByteArray()) }
        assertEquals("watched Changed created.log", fixture.nextMessage("watched"))
        configuration.ask("unregister", "w1", "workspace/didChangeWatchedFiles")
        edt { fixture.file("created.log").setBinaryContent("again".toByteArray()) }
        edt { fixture.file("b.md").parent!!.createChildData(this, "c.txt") }
        // The first watched-or-did message after the unregister is the creation of c.txt, so the
        // later change to created.log sent nothing.
        assertEquals("didCreate c.txt", fixture.messages.await("a notification") { it.startsWith("watched") || it.startsWith("did") })
    }
}
