package dev.ide.lsp.impl

import com.intellij.openapi.vfs.VirtualFile
import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.json.MessageJsonHandler
import java.nio.file.FileSystems
import java.nio.file.Path

fun toWorkspaceFolder(folder: VirtualFile) = WorkspaceFolder(DocumentUri.of(folder).toString(), folder.name)

/** The URI that the servers know for a file of the IDE's file system. */
internal fun fileUri(path: String) = Path.of(path).toUri().toString()

/** Whether the path matches the glob pattern of the protocol (`*`, `**`, `?`, `{a,b}`, `[a-z]`). */
internal fun matchesGlob(glob: String, path: Path) = FileSystems.getDefault().getPathMatcher("glob:$glob").matches(path)

/** Reads the protocol's JSON, such as the options of a registration, into lsp4j's types. */
internal val lspGson = MessageJsonHandler(emptyMap()).gson
