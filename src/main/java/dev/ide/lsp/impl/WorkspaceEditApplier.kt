/*
 * Applies a server's workspace edit in two steps: first the text edits of the changes map, then
 * each documentChanges entry in order. Each such entry is either text edits for one document or a
 * create, rename or delete of a file.
 */
package dev.ide.lsp.impl

import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import org.eclipse.lsp4j.CreateFile
import org.eclipse.lsp4j.DeleteFile
import org.eclipse.lsp4j.RenameFile
import org.eclipse.lsp4j.TextEdit
import org.eclipse.lsp4j.WorkspaceEdit
import java.io.FileNotFoundException
import java.net.URI
import java.nio.file.Path

/**
 * Applies a workspace edit of a server to the documents and files of the IDE. Runs in a write action.
 */
object WorkspaceEditApplier {
    fun applyEdit(encoding: PositionEncoding, edit: WorkspaceEdit) {
        edit.changes?.forEach { (uri, edits) -> applyTextEdits(encoding, uri, edits) }
        edit.documentChanges?.forEach { change ->
            if (change.isLeft) {
                applyTextEdits(encoding, change.left.textDocument.uri, change.left.edits)
            } else when (val operation = change.right) {
                is CreateFile -> if (findFile(operation.uri) == null) {
                    // The parent folder must already exist, otherwise FileNotFoundException is
                    // thrown.
                    val path = Path.of(URI(operation.uri))
                    findExistingFile(path.parent.toUri().toString()).createChildData(this, path.fileName.toString())
                }
                is RenameFile -> {
                    // The file is moved first, then renamed, each only when needed; for example,
                    // /a/x.kt to /b/y.kt moves the file into /b, then renames it to y.kt.
                    val file = findExistingFile(operation.oldUri)
                    val target = Path.of(URI(operation.newUri))
                    val parent = findExistingFile(target.parent.toUri().toString())
                    if (parent != file.parent) file.move(this, parent)
                    if (file.name != target.fileName.toString()) file.rename(this, target.fileName.toString())
                }
                is DeleteFile -> findFile(operation.uri)?.delete(this)
            }
        }
    }

    /**
     * Every range is converted to document offsets with the server's encoding before any edit is
     * made; a file without a document throws FileNotFoundException.
     */
    private fun applyTextEdits(encoding: PositionEncoding, uri: String, edits: List<TextEdit>) {
        val document = FileDocumentManager.getInstance().getDocument(findExistingFile(uri))
            ?: throw FileNotFoundException("No document for $uri")
        // from the last edit to the first, so that the offsets of the others stay valid
        edits.map { rangeToTextRange(encoding, document, it.range) to it.newText }
            .sortedBy { it.first.startOffset }
            .asReversed()
            .forEach { (range, text) -> document.replaceString(range.startOffset, range.endOffset, text) }
    }

    /**
     * Null when the virtual file system has no file for the URI.
     */
    private fun findFile(uri: String): VirtualFile? = VirtualFileManager.getInstance().findFileByUrl(uri)

    /**
     * Throws FileNotFoundException naming the URI instead of returning null.
     */
    private fun findExistingFile(uri: String): VirtualFile = findFile(uri) ?: throw FileNotFoundException(uri)
}
