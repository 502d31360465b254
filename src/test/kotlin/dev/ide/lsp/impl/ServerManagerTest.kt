/*
 * Checks the lifecycle of language server processes started through LspServerHandle and the
 * fixture. It covers servers that cannot start or exit early, servers whose process dies, and
 * shutdown when the project closes. Outcomes are read from the fixture's event texts and from
 * LanguageServerManager's list of configurations.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.project.Project
import dev.ide.lsp.ProjectFixture
import dev.ide.lsp.TestServerDescriptor
import dev.ide.lsp.await
import dev.j_a.ide.lsp.api.LanguageServerManager
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.TimeUnit

class ServerManagerTest {
    /**
     * A predicate that is always true returns every server configuration known to the project.
     */
    private fun configurations(project: Project) = LanguageServerManager.getInstance(project).findServerConfigurations { true }

    private fun descriptor(id: String, vararg command: String) = object : TestServerDescriptor(id) {
        override fun createCommandLine(project: Project) = command.toList()
    }

    @Test
    fun `a server that cannot be launched, or ends before it answers, fails after its retries`(): Unit = ProjectFixture().use { fixture ->
        LspServerHandle(descriptor("missing", fixture.dir.resolve("no-such-server").toString())).start(fixture.project, true)
        assertEquals("failed missing after 3", fixture.events.await("a failure") { it.startsWith("failed") })
        // The shell reads a single line of the server's input and then exits with status 4, so it
        // ends without ever answering.
        val ending = descriptor("ending", "sh", "-c", "read -r header; exit 4")
        LspServerHandle(ending).start(fixture.project, true)
        assertEquals("failed ending after 3", fixture.events.await("a failure") { it.startsWith("failed") })
        LspServerHandle(ending).start(fixture.project, false)
        assertEquals("failed ending after 1", fixture.events.await("a failure") { it.startsWith("failed") })
        // None of the failed starts leaves a configuration behind.
        assertTrue(configurations(fixture.project).isEmpty())
    }

    @Test
    fun `a server whose process ends is terminated`(): Unit = ProjectFixture().use { fixture ->
        fixture.start(TestServerDescriptor())
        // Destroys every child process of the test JVM, which includes the server just started.
        ProcessHandle.current().children().forEach { it.destroy() }
        fixture.events.await("terminated") { it == "terminated test" }
        assertTrue(configurations(fixture.project).isEmpty())
    }

    @Test
    fun `closing the project shuts its servers down`() {
        val fixture = ProjectFixture()
        fixture.start(TestServerDescriptor())
        // The child processes are captured before closing, because the shutdown may remove them
        // from the list of children. Each must then exit within 30 seconds.
        val servers = ProcessHandle.current().children().toList()
        fixture.close()
        servers.forEach { it.onExit().get(30, TimeUnit.SECONDS) }
    }
}
