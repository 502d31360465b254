package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeature
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import org.eclipse.lsp4j.ServerInfo
import org.eclipse.lsp4j.services.LanguageServer

/**
 * A running, initialized language server of a project.
 */
interface LanguageServerConfiguration<T : LanguageServer> {
    val project: Project
    val descriptor: LanguageServerDescriptor<T>
    val id: String
    val serverInfo: ServerInfo?
    val positionEncoding: PositionEncoding

    /**
     * Whether the server handles the file and declares [serverFeature] (in its capabilities or by registration),
     * and the client declares [clientFeature].
     */
    fun isSupported(file: VirtualFile, serverFeature: ServerFeature, clientFeature: ClientFeature?): Boolean

    suspend fun <R> sendRequestAsync(request: suspend (SuspendingIdeLanguageServer) -> R): R
}
