package dev.j_a.ide.lsp.features.rename

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.j_a.ide.lsp.positionEncoding.PositionEncoding
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange

/**
 * Linked editing in an editor: what is typed in one of the ranges is typed in all the others, until an edit
 * falls outside of them or leaves a range that is not a word of the server's pattern.
 */
object LinkedEditingRangeController {
    /** The word pattern where the server gives none: no whitespace. */
    private const val DEFAULT_WORD_PATTERN = "\\S+"

    fun activate(target: LinkedEditingRangeTarget, editor: Editor) {
        ThreadingAssertions.assertEventDispatchThread()
        val project = editor.project ?: return
        val encoding = LanguageServerManager.getInstance(project)
            .findServerConfigurations { it.id == target.serverId }.firstOrNull()?.positionEncoding ?: PositionEncoding.UTF16
        val document = editor.document
        // the start and end offset of each range, kept up to date with the changes of the document
        val ranges = target.linkedEditingRanges.ranges.map { rangeToTextRange(encoding, document, it) }
            .map { intArrayOf(it.startOffset, it.endOffset) }
        val wordPattern = Regex(target.linkedEditingRanges.wordPattern ?: DEFAULT_WORD_PATTERN)
        val session = Disposer.newDisposable()
        // a mirroring that is still queued when the session ends is not done: its ranges are no longer kept
        var active = true
        // the edits of the mirroring only move the ranges: they are not mirrored again
        var mirroring = false
        fun end() {
            active = false
            Disposer.dispose(session)
        }
        document.addDocumentListener(object : DocumentListener {
            override fun documentChanged(event: DocumentEvent) {
                val changeEnd = event.offset + event.oldLength
                val delta = event.newLength - event.oldLength
                val edited = ranges.firstOrNull { event.offset >= it[0] && changeEnd <= it[1] }
                if (edited == null) {
                    end()
                    return
                }
                for (range in ranges) {
                    if (range[0] >= changeEnd && range !== edited) {
                        range[0] += delta
                        range[1] += delta
                    } else if (range === edited) {
                        range[1] += delta
                    }
                }
                if (mirroring) return
                val text = document.charsSequence.subSequence(edited[0], edited[1]).toString()
                if ((wordPattern.find(text)?.value?.length ?: 0) != text.length) {
                    end()
                    return
                }
                ApplicationManager.getApplication().invokeLater {
                    if (!active) return@invokeLater
                    mirroring = true
                    WriteCommandAction.runWriteCommandAction(project) {
                        val text = document.charsSequence.subSequence(edited[0], edited[1]).toString()
                        for (range in ranges) {
                            if (document.charsSequence.subSequence(range[0], range[1]).toString() != text) {
                                document.replaceString(range[0], range[1], text)
                            }
                        }
                    }
                    mirroring = false
                }
            }
        }, session)
    }
}
