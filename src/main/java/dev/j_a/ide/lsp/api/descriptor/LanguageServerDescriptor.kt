package dev.j_a.ide.lsp.api.descriptor

import com.intellij.openapi.project.Project
import com.intellij.openapi.project.guessProjectDir
import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.LanguageServerSupport
import dev.j_a.ide.lsp.api.descriptor.customization.ClientCustomization
import org.eclipse.lsp4j.ConfigurationItem
import org.eclipse.lsp4j.services.LanguageServer

/**
 * Describes a language server: how to start it, the files it handles and how the client serves it.
 * [serverInterface] is the interface of the server's remote proxy.
 */
abstract class LanguageServerDescriptor<T : LanguageServer>(
    val serverSupport: LanguageServerSupport,
    val serverInterface: Class<T>,
) {
    /** The command that starts the server process, which talks the protocol on its standard input and output. */
    abstract fun createCommandLine(project: Project): List<String>

    /** Whether the server handles this file. */
    abstract fun isSupported(file: VirtualFile): Boolean

    open fun getLanguageId(file: VirtualFile): String = file.extension ?: ""

    /** The options of the server that `initialize` sends it. */
    open val initializationOptions: Any? = null

    open val workspaceFolders: WorkspaceFolders = WorkspaceFolders { project -> listOfNotNull(project.guessProjectDir()) }

    open val clientConfiguration: ClientConfiguration = ClientConfiguration { null }

    open val clientCustomization: ClientCustomization = ClientCustomization()
}

fun interface WorkspaceFolders {
    fun findWorkspaceFolders(project: Project): List<VirtualFile>
}

/**
 * Answers `workspace/configuration`: the value of an item's section, or null where there is none.
 */
fun interface ClientConfiguration {
    fun getConfigurationValue(item: ConfigurationItem): Any?
}
