package dev.ide.lsp.features.documentSynchronization

import com.google.gson.JsonElement
import dev.ide.lsp.impl.ServerHost
import dev.ide.lsp.impl.lspGson
import dev.ide.lsp.impl.matchesGlob
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions
import org.eclipse.lsp4j.FileEvent
import org.eclipse.lsp4j.FileSystemWatcher
import java.net.URI
import java.nio.file.Path

/**
 * Sends a server the file changes that the watchers of its `workspace/didChangeWatchedFiles` registrations match.
 */
class SendDidChangeWatchedFilesChangeApplier {
    private var changes: List<FileEvent> = emptyList()

    /** The changes that are being applied. */
    fun fileChanges(): List<FileEvent> = changes

    /** Applies the changes with each registration of the store. */
    @Synchronized
    fun filesChanged(configuration: LanguageServerConfiguration<*>, store: ServerCapabilitiesStore, changes: List<FileEvent>) {
        this.changes = changes
        for (options in store.registrationOptions(METHOD)) {
            watchedFilesRegistration(this, configuration, lspGson.fromJson(options as JsonElement, DidChangeWatchedFilesRegistrationOptions::class.java))
        }
    }

    fun applyChanges(configuration: LanguageServerConfiguration<*>, changes: List<FileEvent>, watchers: List<FileSystemWatcher>) {
        val matched = changes.filter { change -> watchers.any { it.matches(change) } }
        if (matched.isNotEmpty()) {
            (configuration as ServerHost).send { sendDidChangeWatchedFiles(it, matched) }
        }
    }

    private fun FileSystemWatcher.matches(change: FileEvent): Boolean {
        // the watch kinds are the bits 1 (create), 2 (change) and 4 (delete); all of them where none are given
        if ((kind ?: 7) and (1 shl (change.type.value - 1)) == 0) return false
        val path = Path.of(URI(change.uri))
        if (globPattern.isLeft) return matchesGlob(globPattern.left, path)
        val base = Path.of(URI(globPattern.right.baseUri.map({ it.uri }, { it })))
        return path.startsWith(base) && matchesGlob(globPattern.right.pattern, base.relativize(path))
    }

    private companion object {
        const val METHOD = "workspace/didChangeWatchedFiles"
    }
}
