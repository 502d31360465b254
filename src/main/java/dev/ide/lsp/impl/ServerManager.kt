/*
 * Runs the life of each language server of a project as one state per descriptor: unstarted,
 * starting with an attempt number, launched, initialized with its configuration, or failed. start
 * claims the descriptor atomically and hands the work to a coroutine. startServer launches the
 * process and retries after failures, and startServers initializes each launched session and
 * publishes its ServerHost. When the process ends, terminated sets the state back to unstarted.
 * Handles, clients and attempt counts live in concurrent maps keyed by descriptor, so the steps of
 * a start can read what earlier steps stored.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import dev.ide.lsp.features.documentSynchronization.DocumentSynchronizer
import dev.ide.lsp.features.workspaceFileOperations.WorkspaceFileOperations
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.kotlin.services.adapters.toLanguageClient
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.jsonrpc.ShutdownAwareLauncher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import org.eclipse.lsp4j.InitializeParams
import org.eclipse.lsp4j.services.LanguageServer
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException

/**
 * Starts the language servers of a project, keeps the state of each, and shuts them down with the project.
 */
@Service(Service.Level.PROJECT)
class ServerManager(val project: Project) : LanguageServerManager, Disposable {
    /**
     * The SupervisorJob keeps a failure in one server's coroutine from cancelling the others; each
     * session scope is a child of this one, so cancelling it in dispose ends them all.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Built once and shared by every server's initialize params, client and host.
     */
    private val clientCapabilities = ClientCapabilitiesFactory.createClientCapabilities()
    private val states = ConcurrentHashMap<LanguageServerDescriptor<*>, ServerState>()
    private val handles = ConcurrentHashMap<LanguageServerDescriptor<*>, LspServerHandle<LanguageServer>>()
    private val clients = ConcurrentHashMap<LanguageServerDescriptor<*>, LspClientImpl>()
    private val attempts = ConcurrentHashMap<LanguageServerDescriptor<*>, Int>()
    /**
     * Created here so that its subscriptions have this manager as their parent disposable.
     */
    private val documents = DocumentSynchronizer(this)

    init {
        WorkspaceFileOperations(this)
    }

    override fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>> =
        states.values.mapNotNull { (it as? ServerSession<*>)?.configuration }.filter(predicate)

    /** Starts the server of the handle unless it runs or starts already; a failed start is tried [retries] times more. */
    @Suppress("UNCHECKED_CAST")
    internal fun start(handle: LspServerHandle<*>, retries: Int) {
        val descriptor = handle.descriptor
        val starting = ServerStarting(descriptor, 1)
        // compute is atomic per key, so of two concurrent calls only one installs its own
        // ServerStarting; a state that is starting or running is kept, and the other call returns
        // at the identity check below.
        val state = states.compute(descriptor) { _, old -> if (old == null || old is UnstartedServer || old is ServerStartFailure) starting else old }
        if (state !== starting) return
        // The handle is stored only after the claim is won, so a losing call never replaces the
        // handle of a server that is already starting.
        handles[descriptor] = handle as LspServerHandle<LanguageServer>
        scope.launch { StartServerLambda(this@ServerManager, starting, retries)() }
    }

    suspend fun startServer(server: ServerStarting, descriptor: LanguageServerDescriptor<*>, retries: Int) {
        var attempt = server.attempt
        while (true) {
            // Holds the latest attempt so that startServers can pass it to the session and to the
            // started notice.
            attempts[descriptor] = attempt
            var session: SuspendingServerSession<LanguageServer>? = null
            try {
                session = launch(handles.getValue(descriptor))
                states[descriptor] = session
                if (attempt == 1) ServerListLambda(this, listOf(session))() else ServerListRestartLambda(this, listOf(session))()
                return
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a disposed manager stops trying instead of
                // counting the cancellation as a failed attempt.
                throw e
            } catch (e: Exception) {
                // A session that launched but failed later has its process destroyed before the
                // next attempt.
                session?.launcher?.process?.destroy()
                // With retries 2, attempts 1 and 2 are retried and attempt 3 is final; with
                // retries 0 the first failure is final.
                if (attempt > retries) {
                    states[descriptor] = ServerStartFailure(descriptor, e, attempt)
                    ServerStartFailedNotifier(this, descriptor, attempt, e).notifyFailed()
                    return
                }
                attempt++
                states[descriptor] = ServerStarting(descriptor, attempt)
            }
        }
    }

    /** Initializes the launched servers; each becomes a [ServerSession] with its configuration. */
    suspend fun startServers(servers: List<SuspendingServerSession<LanguageServer>>) {
        for (session in servers) {
            val descriptor = session.descriptor
            val handle = handles.getValue(descriptor)
            val client = clients.getValue(descriptor)
            val params = InitializeParams().apply {
                processId = ProcessHandle.current().pid().toInt()
                workspaceFolders = client.workspaceFolders()
                // rootUri is the first workspace folder, or null when there is none.
                rootUri = workspaceFolders.firstOrNull()?.uri
                capabilities = clientCapabilities
                initializationOptions = descriptor.initializationOptions
            }
            // Waits for the server's answer to initialize; the ServerHost below is built from its
            // capabilities and server info.
            val result = InitializeRequest(handle, params).run()
            ServerCallRequest(session).run()
            val host = ServerHost(project, handle, client, clientCapabilities, result)
            // The client learns its configuration before the state changes, so any server that
            // findServerConfigurations returns already has a client that knows it.
            client.setConfiguration(host)
            val attempt = attempts.getValue(descriptor)
            // From here on, findServerConfigurations returns this server, so document
            // synchronization can start right after.
            states[descriptor] = ServerSession(descriptor, host, session.launcher, session.scope, attempt)
            ServerStartedNotifier(attempt, this, host).notifyStarted()
            // Sends didOpen for files that were already open before this point, which fileOpened
            // could not deliver.
            documents.openEditors(host)
        }
    }

    private fun launch(handle: LspServerHandle<LanguageServer>): SuspendingServerSession<LanguageServer> {
        val descriptor = handle.descriptor
        // The process runs in the project's base folder when there is one, and its error stream
        // goes to this process's error stream.
        val process = ProcessBuilder(descriptor.createCommandLine(project))
            .directory(project.basePath?.let(::File))
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start()
        // A child of the manager's scope with its own SupervisorJob, so cancelling it when the
        // process ends leaves the other servers alone.
        val sessionScope = CoroutineScope(scope.coroutineContext + SupervisorJob(scope.coroutineContext.job))
        val client = LspClientImpl(project, descriptor, IntWorkDoneSequence(), clientCapabilities)
        val launcher = ShutdownAwareLauncher(process, client.toLanguageClient(sessionScope), descriptor.serverInterface)
        // The handle is connected first, because the session below takes handle.server, which
        // connect creates.
        handle.connect(launcher.remoteProxy, sessionScope, launcher.terminated)
        client.setServer(handle)
        clients[descriptor] = client
        val session = SuspendingServerSession(descriptor, handle.server, launcher, sessionScope)
        // Registered once the session exists, so that terminated can compare the session with the
        // stored state.
        launcher.terminated.thenRun { terminated(session, client) }
        return session
    }

    private fun terminated(session: SuspendingServerSession<*>, client: LspClientImpl) {
        // Resets the state only when it is this session, or the initialized session on the same
        // launcher; a state from a newer start is left as it is.
        states.computeIfPresent(session.descriptor) { descriptor, state ->
            if (state === session || (state as? ServerSession<*>)?.launcher === session.launcher) UnstartedServer(descriptor) else state
        }
        ServerTerminatedNotifier(this, session).notifyTerminated()
        client.resetProgress()
        // Ends this server's pending coroutines, while the manager's scope stays active.
        session.scope.cancel()
    }

    override fun dispose() {
        // Only initialized sessions are shut down here; cancelling the manager's scope afterwards
        // also cancels every session scope beneath it.
        for (state in states.values) {
            (state as? ServerSession<*>)?.launcher?.shutdown()
        }
        scope.cancel()
    }
}
