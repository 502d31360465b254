/*
 * Runs the test language server against a real project, and gives tests the helpers to wait on
 * what it does. TestServerDescriptor starts TestServer in a new JVM for `.txt` files.
 * ProjectFixture writes the given files into a fresh temporary folder and opens it as a project.
 * It then subscribes to the project's message bus, putting server lifecycle events, notification
 * texts and pushed diagnostics into three queues. Tests call start, which waits for the matching
 * started event, and read the queues through await, whose deadline is one minute. close disposes
 * the project before deleting the folder.
 */
package dev.ide.lsp

import com.intellij.notification.Notifications
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LspServerHandle
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import kotlinx.coroutines.runBlocking
import org.eclipse.lsp4j.ExecuteCommandParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import org.junit.jupiter.api.Assertions.fail
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.lang.reflect.InvocationTargetException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.io.path.writeText

/** The test server for the `.txt` files, run by the JVM of the tests. */
open class TestServerDescriptor(id: String = "test") :
    LanguageServerDescriptor<LanguageServer>(LanguageServerSupport(id), LanguageServer::class.java) {
    /**
     * Reruns the current JVM executable with the tests' class path and the class that Kotlin
     * generates for the top-level main of TestServer.kt, so the server runs the same compiled
     * classes as the tests; Optional.get throws when the JVM cannot report its command.
     */
    override fun createCommandLine(project: Project) =
        listOf(ProcessHandle.current().info().command().get(), "-cp", System.getProperty("java.class.path"), "dev.ide.lsp.TestServerKt")

    /**
     * The comparison is case-sensitive, so `A.TXT` is not handled, and a file without an extension
     * gives null and so false.
     */
    override fun isSupported(file: VirtualFile) = file.extension == "txt"
}

/** The test server asks the client, and answers with the client's answer. */
fun LanguageServerConfiguration<*>.ask(vararg args: String): Any? = runBlocking {
    // Blocks the calling thread until the server answers; the arguments become the command's
    // arguments, e.g. ask("configuration", "a") makes TestServer request the configuration of
    // section a.
    sendRequestAsync { it.workspaceService.executeCommand(ExecuteCommandParams("ask", args.toList())) }
}

/** What the action writes to the standard error, where the logger and the error hints of the stand-in go. */
fun standardErrorOf(action: () -> Unit): String {
    val text = ByteArrayOutputStream()
    val stderr = System.err
    // Autoflush makes each println land in the buffer at once; code that took System.err before
    // this line still writes to the old stream.
    System.setErr(PrintStream(text, true))
    try {
        action()
    } finally {
        // Restored in finally, so a failing action does not leave standard error redirected,
        // though its captured text is then lost with the exception.
        System.setErr(stderr)
    }
    return text.toString()
}

/** Runs the block on the event thread and gives its result. */
fun <T> edt(block: () -> T): T {
    // The array carries the block's value out of the Runnable that invokeAndWait takes.
    val result = arrayOfNulls<Any>(1)
    try {
        // Must not be called on the event thread itself, where Swing's invokeAndWait throws an
        // Error.
        SwingUtilities.invokeAndWait { result[0] = block() }
    } catch (e: InvocationTargetException) {
        // Unwraps what the block threw, so a failed assertion inside reaches the test as itself.
        throw e.targetException
    }
    @Suppress("UNCHECKED_CAST")
    return result[0] as T
}

/** Takes from the queue until an element matches, and fails after a minute without one. */
fun <T> LinkedBlockingQueue<T>.await(description: String, matches: (T) -> Boolean): T {
    // One deadline for the whole wait: each poll gets only the time left, so elements that do not
    // match neither extend the minute nor stay in the queue.
    val deadline = System.nanoTime() + TimeUnit.MINUTES.toNanos(1)
    while (true) {
        // poll gives null once the time left runs out, and fail throws, so the loop ends with
        // either a match or a test failure.
        val element = poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS) ?: fail("Nothing came that is $description")
        if (matches(element)) return element
    }
}

/**
 * A project on a temporary folder with the given files, opened in the stand-in; keeps what its listeners receive.
 */
class ProjectFixture(vararg files: Pair<String, String>) : AutoCloseable {
    /**
     * Resolves symbolic links, so dir and the paths resolved from it are real paths.
     */
    val dir: Path = Files.createTempDirectory("lsp-test").toRealPath()
    val project: Project
    val events = LinkedBlockingQueue<String>()
    val messages = LinkedBlockingQueue<String>()
    val diagnostics = LinkedBlockingQueue<PublishDiagnosticsParams>()

    init {
        // Names resolve inside dir; writeText creates no parent folders, so a name with a
        // subfolder needs that folder to exist.
        files.forEach { (name, text) -> dir.resolve(name).writeText(text) }
        project = ProjectManager.getInstance().loadAndOpenProject(dir.toString())
        // The listeners exist before any start, so the started event that start waits for is not
        // missed.
        project.messageBus.connect().apply {
            subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
                override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
                    events.add("started ${configuration.id}")
                }

                override fun serverRestarted(configuration: LanguageServerConfiguration<*>) {
                    events.add("restarted ${configuration.id}")
                }

                override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempts: Int, cause: Throwable) {
                    // E.g. "failed test after 3".
                    events.add("failed ${descriptor.serverSupport.id} after $attempts")
                }

                override fun serverTerminated(descriptor: LanguageServerDescriptor<*>) {
                    events.add("terminated ${descriptor.serverSupport.id}")
                }
            })
            // Only the content is kept; awaitMessage and nextMessage compare against it.
            subscribe(Notifications.TOPIC, Notifications { messages.add(it.content) })
            subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
                override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                    diagnostics.add(params)
                }
            })
        }
    }

    /** Starts the server and gives its configuration once it runs. */
    fun start(descriptor: LanguageServerDescriptor<*>): LanguageServerConfiguration<*> {
        LspServerHandle(descriptor).start(project, false)
        // Events before the matching one are taken off the queue and dropped.
        events.await("the start of ${descriptor.serverSupport.id}") { it == "started ${descriptor.serverSupport.id}" }
        // Matches the descriptor by identity, and single throws when none or more than one
        // configuration has it.
        return LanguageServerManager.getInstance(project).findServerConfigurations { it.descriptor === descriptor }.single()
    }

    /**
     * Throws a NullPointerException when the local file system does not find the file.
     */
    fun file(name: String): VirtualFile = LocalFileSystem.getInstance().findFileByPath(dir.resolve(name).toString())!!

    fun open(name: String): Editor = edt {
        FileEditorManager.getInstance(project).openFile(file(name), true)
        FileEditorManager.getInstance(project).selectedTextEditor!!
    }

    fun awaitMessage(text: String) = messages.await("the message '$text'") { it == text }

    fun nextMessage(prefix: String) = messages.await(prefix) { it.startsWith(prefix) }

    override fun close() {
        // The project is closed before its folder is deleted.
        ProjectManager.getInstance().closeAndDispose(project)
        dir.toFile().deleteRecursively()
    }
}
