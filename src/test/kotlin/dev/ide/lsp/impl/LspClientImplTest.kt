/*
 * Exercises the client side of a running test server: requests from the server, registrations,
 * edits, diagnostics, messages, progress and partial results. One fixture and one started server
 * are shared by every test. Each test calls ask to make the server send a request and then checks
 * the client's answer or its effect in the IDE. Dialogs are answered through TestDialogManager,
 * and refreshes and progress are observed through message bus listeners.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManagerListener
import com.intellij.openapi.progress.Task
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.ask
import dev.ide.lsp.standardErrorOf
import dev.ide.lsp.await
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.ClientConfiguration
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.MessageDisplayType
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.ServerRequests
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.WorkspaceSymbolParams
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.Timeout
import java.util.concurrent.LinkedBlockingQueue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LspClientImplTest {
    private val descriptor = object : TestServerDescriptor() {
        // The configuration answers 4 for the section "indent" and null for any other section.
        override val clientConfiguration = ClientConfiguration { if (it.section == "indent") 4 else null }
        override val clientCustomization = object : ClientCustomization() {
            override val windowUserInterfaceSupport = object : ClientWindowUserInterfaceSupport() {
                // a message that starts with the name of a display type is shown that way
                override fun getMessageType(params: MessageParams) =
                    MessageDisplayType.entries.firstOrNull { params.message.startsWith(it.name) } ?: super.getMessageType(params)
            }
        }
    }
    private val fixture = ProjectFixture("a.txt" to "text")
    /**
     * The server starts while the test instance is being constructed, before any test runs.
     */
    private val configuration: LanguageServerConfiguration<*> = fixture.start(descriptor)
    private val uri = DocumentUri.of(fixture.file("a.txt")).toString()

    private fun ask(vararg args: String) = configuration.ask(*args)

    /**
     * Installs a test dialog that records the message it was shown and returns the given answer.
     * It restores null in finally so later tests see no dialog. The returned pair is the action's
     * result and the shown message, or null if no dialog appeared.
     */
    private fun <T> withDialog(answer: Int, action: () -> T): Pair<T, String?> {
        var shown: String? = null
        TestDialogManager.testDialog = TestDialog { shown = it; answer }
        try {
            return action() to shown
        } finally {
            TestDialogManager.testDialog = null
        }
    }

    @AfterAll
    fun close() = fixture.close()

    @Test
    fun `workspace folders and configuration are the descriptor's`() {
        val folder = (ask("workspaceFolders") as List<*>).single() as Map<*, *>
        assertEquals(fixture.dir.fileName.toString(), folder["name"])
        // The two sections are answered in order, and "tabs" gets null from the descriptor.
        assertEquals(listOf(4.0, null), ask("configuration", "indent", "tabs"))
    }

    @Test
    fun `a registered feature is supported until it is unregistered`() {
        fixture.open("a.txt")
        val file = fixture.file("a.txt")
        fun supported() = configuration.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)
        assertFalse(supported())
        // None of the three selectors, a python language, the untitled scheme or a lib folder
        // pattern, matches a.txt, so registering r0 leaves the feature unsupported.
        ask("register", "r0", "textDocument/linkedEditingRange", """{"documentSelector": [{"language": "python"}, {"scheme": "untitled"}, {"pattern": "**/lib/**"}]}""")
        assertFalse(supported())
        // A registration with no document selector matches the file.
        ask("register", "r1", "textDocument/linkedEditingRange", "{}")
        assertTrue(supported())
        ask("unregister", "r1", "textDocument/linkedEditingRange")
        assertFalse(supported())
        // All three fields of this single filter must match a.txt at once.
        ask("register", "r2", "textDocument/linkedEditingRange", """{"documentSelector": [{"language": "txt", "scheme": "file", "pattern": "**/*.txt"}]}""")
        assertTrue(supported())
    }

    @Test
    fun `the edits of the server are applied in the order it sent them`() {
        // Sends the edits "1 " to "12 ". Each is expected at the start of the text, so applying
        // them in the order sent leaves "12 11 … 1 text", and any other order gives a different
        // string.
        val edits = (1..12).map { "$it " }
        assertEquals(true, ask("applyEdit", uri, *edits.toTypedArray()))
        assertEquals(edits.reversed().joinToString("") + "text", fixture.open("a.txt").document.text)
    }

    @Test
    fun `diagnostics reach the listener, then a refresh of the document`() {
        // take blocks until the listener has added a refresh, which keeps the checks below in step
        // with the bus.
        val refreshes = LinkedBlockingQueue<Pair<EditorRefreshReason, DocumentUri?>>()
        fixture.project.messageBus.connect().subscribe(LanguageServerRefreshListener.TOPIC, object : LanguageServerRefreshListener {
            override fun refreshRequested(configuration: LanguageServerConfiguration<*>, reason: EditorRefreshReason, updatedDocument: DocumentUri?) {
                refreshes.add(reason to updatedDocument)
            }
        })
        ask("publishDiagnostics", uri, "broken")
        assertEquals("broken", fixture.diagnostics.await("the diagnostic") { it.uri == uri }.diagnostics.single().message)
        // The published diagnostic must trigger exactly one refresh first, tagged with the push
        // reason and the diagnostic's URI.
        assertEquals(EditorRefreshReason.TextDocumentPushDiagnostics to DocumentUri.of(uri), refreshes.take())
        ask("refresh")
        // The refresh request must produce five refreshes whose reasons are every reason but the
        // first. They are compared as a set, so their order is free.
        assertEquals(EditorRefreshReason.entries.drop(1).toSet(), List(5) { refreshes.take().first }.toSet())
    }

    @Test
    fun `messages are shown as notifications, dialogs or not at all`() {
        // Answer 0 closes any dialog. The await returns the first message starting with
        // Notification or Suppressed, and it must be the notification, so the suppressed message
        // was never sent on.
        val (_, dialog) = withDialog(0) {
            ask("showMessage", "Info", "Suppressed: hidden")
            ask("showMessage", "Info", "Dialog: asked")
            ask("showMessage", "Warning", "Notification: told")
            fixture.messages.await("a notification") { it.startsWith("Notification") || it.startsWith("Suppressed") }
        }.also { assertEquals("Notification: told", it.first) }
        assertEquals("Dialog: asked", dialog)
    }

    @Test
    fun `a message request answers the chosen action, and nothing in unit test mode`() {
        // Answer 1 picks the second action, and the dialog the user saw carried the text "Choose".
        assertEquals("second" to "Choose", withDialog(1) { ask("showMessageRequest", "first", "second") })
        ApplicationManager.getApplication().isUnitTestMode = true
        try {
            // In unit test mode the request is answered with null. The flag is reset in finally so
            // the shared server's later tests are not affected.
            assertEquals(null, ask("showMessageRequest", "first", "second"))
        } finally {
            ApplicationManager.getApplication().isUnitTestMode = false
        }
    }

    @Test
    fun `a document is shown where it exists`() {
        assertEquals(true, ask("showDocument", uri))
        assertTrue(FileEditorManager.getInstance(fixture.project).isFileOpen(fixture.file("a.txt")))
        // Both a file URI that does not exist and an https link answer false.
        assertEquals(false, ask("showDocument", "$uri.missing"))
        assertEquals(false, ask("showDocument", "https://example.com/docs#E42"))
    }

    @Test
    @Timeout(60)
    fun `cancelling a work done progress cancels it on the server`() {
        val indicators = LinkedBlockingQueue<ProgressIndicator>()
        ApplicationManager.getApplication().messageBus.connect().subscribe(ProgressManagerListener.TOPIC, object : ProgressManagerListener {
            override fun beforeTaskStart(task: Task, indicator: ProgressIndicator) {
                // Each task started while this listener is connected must be titled "Indexing";
                // its indicator is handed to the test through the queue.
                assertEquals("Indexing", task.title)
                indicators.add(indicator)
            }
        })
        ask("progress")
        val indicator = indicators.take()
        // Polls every 20 ms until the server's report has set the second text to "half" and the
        // fraction to 0.5, so the cancel comes after that report.
        while (indicator.text2 != "half" || indicator.fraction != 0.5) Thread.sleep(20)
        indicator.cancel()
        fixture.awaitMessage("cancelled p1")
    }

    @Test
    fun `partial results reach the request until an empty one completes them`() {
        val results = mutableListOf<String>()
        // The empty query carries the partial result token "symbols", under which the server sends
        // its partial batches.
        val params = WorkspaceSymbolParams("").apply { partialResultToken = Either.forLeft("symbols") }
        runBlocking {
            // The cast through ServerHost reaches the client's server proxy, whose request takes a
            // handler for each partial batch. runBlocking waits for the request to finish.
            val server = (configuration as ServerHost).client.server as ServerRequests
            // Every batch must hold exactly one symbol, whose string form is appended to results.
            server.request(params, { results += it.single().asString }) { it.workspaceService.symbol(params) }
        }
        assertEquals(listOf("first", "second"), results)
    }

    @Test
    fun `the server has its console, and the library its log`() {
        assertSame(configuration, (LspConsoleBuilder(configuration).getConsole() as LspConsole).configuration)
        // RunSafely catches the error thrown by the action and logs it as a warning under the
        // category dev.ide.lsp.
        val log = standardErrorOf { RunSafely("the test's action") { error("broken") } }
        assertTrue("WARN - #dev.ide.lsp - Failed: the test's action" in log, log)
    }
}
