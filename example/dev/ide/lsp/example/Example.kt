/*
 * Runs typescript-language-server against a folder from the command line and prints what the
 * server sends back. TypeScriptServer describes the process, its command line, the files it
 * accepts and the options it gets at initialize. main subscribes listeners to the project's
 * message bus before it starts the server, then blocks on a latch until the start succeeds. It
 * then opens the named files and polls until each of them has had diagnostics pushed or a minute
 * has passed. Finally it disposes the project and waits for the server processes to exit.
 */
package dev.ide.lsp.example

import com.intellij.notification.Notifications
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import dev.ide.lsp.impl.LspServerHandle
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManagerListener
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.services.LanguageServer
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlin.system.exitProcess

/**
 * typescript-language-server for the `.ts` files, from the project's own node_modules: the one beside its build's
 * `target/classes`, whatever the working directory.
 */
object TypeScriptServer : LanguageServerDescriptor<LanguageServer>(LanguageServerSupport("typescript"), LanguageServer::class.java) {
    /**
     * The path is resolved against the location this object's class was loaded from, so with
     * classes in target/classes, going up two levels reaches the project root whose
     * node_modules/.bin holds the script; --stdio asks the server to talk over its standard input
     * and output.
     */
    override fun createCommandLine(project: Project) =
        listOf(Path.of(javaClass.protectionDomain.codeSource.location.toURI()).resolve("../../node_modules/.bin/typescript-language-server").normalize().toString(), "--stdio")

    /**
     * Only files whose extension is exactly ts are offered, so tsx and other extensions never
     * reach this server; DocumentSynchronizer.open checks this before the client manages a file.
     */
    override fun isSupported(file: VirtualFile) = file.extension == "ts"

    /**
     * ServerHost.selects compares this with the language of a registration's documentSelector.
     */
    override fun getLanguageId(file: VirtualFile) = "typescript"

    // a rename renames the declaration and its imports, rather than aliasing the imported name
    override val initializationOptions = mapOf("preferences" to mapOf("providePrefixAndSuffixTextForRename" to false))
}

/**
 * The start: does the host's part. Opens a folder as a project in the IntelliJ stand-in, starts
 * typescript-language-server for it, opens the files named after the folder in editors, prints what the
 * library's listeners receive, and shuts the server down at the end.
 */
fun main(args: Array<String>) {
    // With only the folder given, files is empty and the wait below ends at once, because
    // containsAll of an empty list is true.
    require(args.isNotEmpty()) { "Arguments: FOLDER FILE..." }
    val folder = Path.of(args[0]).toAbsolutePath().normalize()
    // Names are resolved against the folder and not against the working directory, and a missing
    // file fails here, before any server starts.
    val files = args.drop(1).map { LocalFileSystem.getInstance().findFileByPath(folder.resolve(it).toString()) ?: error("No file $it") }
    val project = ProjectManager.getInstance().loadAndOpenProject(folder.toString())
    // Released by serverStarted; a failed start never releases it but exits the process instead,
    // so the await below cannot hang on a failure that was reported.
    val started = CountDownLatch(1)
    // Holds file names rather than URIs; it is a concurrent set because the listener fills it
    // while main's polling loop reads it.
    val diagnosed = ConcurrentHashMap.newKeySet<String>()
    // The listeners are subscribed before the server starts, so the started event cannot be missed
    // and leave the latch closed.
    project.messageBus.connect().apply {
        subscribe(LanguageServerManagerListener.TOPIC, object : LanguageServerManagerListener {
            override fun serverStarted(configuration: LanguageServerConfiguration<*>) {
                // serverInfo is optional in the initialize answer; without it only the id is
                // printed, and a missing version prints as nothing.
                println("Started ${configuration.id}" + configuration.serverInfo?.let { " (${it.name} ${it.version.orEmpty()})" }.orEmpty())
                started.countDown()
            }

            override fun serverStartFailed(descriptor: LanguageServerDescriptor<*>, attempts: Int, cause: Throwable) {
                println("Failed to start ${descriptor.serverSupport.id} after $attempts attempts: $cause")
                // attempts counts the first try too, so with retry on a final failure reports 3
                // attempts.
                exitProcess(1)
            }
        })
        subscribe(LanguageServerPushDiagnosticsListener.TOPIC, object : LanguageServerPushDiagnosticsListener {
            override fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {
                println("Diagnostics of ${params.uri}: ${params.diagnostics.size}")
                params.diagnostics.forEach { println("  ${it.range.start.line + 1}:${it.range.start.character + 1} ${it.severity} ${it.message}") }
                // Only the file name is kept, so it can be compared with the names taken from
                // files below.
                diagnosed.add(Path.of(java.net.URI(params.uri)).fileName.toString())
            }
        })
        subscribe(Notifications.TOPIC, Notifications { println("Message from ${it.title}: ${it.content}") })
    }
    // With retry true, a failed start is tried START_RETRIES more times; start returns at once and
    // the server starts on a coroutine.
    LspServerHandle(TypeScriptServer).start(project, true)
    started.await()
    // The editors are opened on the Swing event thread; each opening reaches
    // DocumentSynchronizer.fileOpened, which sends didOpen.
    SwingUtilities.invokeAndWait { files.forEach { FileEditorManager.getInstance(project).openFile(it, true) } }
    val deadline = System.currentTimeMillis() + 60_000
    // Polls every 100 ms for at most 60 s, so a file that never gets diagnostics ends the wait at
    // the deadline and shutdown goes on anyway.
    while (!diagnosed.containsAll(files.map { it.name }) && System.currentTimeMillis() < deadline) Thread.sleep(100)
    // The children are listed while the server processes still run, before closing the project
    // shuts them down.
    val servers = ProcessHandle.current().children().toList()
    // Disposing the project disposes its ServerManager, whose dispose shuts down the launcher of
    // each initialized server.
    ProjectManager.getInstance().closeAndDispose(project)
    // get throws a TimeoutException for a child that has not exited within 10 seconds, and the
    // program then ends with that exception.
    servers.forEach { it.onExit().get(10, TimeUnit.SECONDS) }
    println("Server shut down")
    exitProcess(0)
}
