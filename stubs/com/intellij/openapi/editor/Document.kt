// Stand-in for the IntelliJ Platform: the text of a file as the editors change it, with its listeners.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class ReadOnlyModificationException(val document: Document, message: String?) : RuntimeException(message)

class Document(text: CharSequence) {
    private val content = StringBuilder(text)
    private val listeners = CopyOnWriteArrayList<DocumentListener>()

    var modificationStamp: Long = stamps.incrementAndGet()
        private set
    var isWritable = true
        private set

    val charsSequence: CharSequence get() = content
    val text: String get() = content.toString()
    val textLength get() = content.length
    val lineCount get() = text.count { it == '\n' } + 1

    fun setReadOnly(readOnly: Boolean) {
        isWritable = !readOnly
    }

    fun getLineNumber(offset: Int) = (0 until offset).count { content[it] == '\n' }

    fun getLineStartOffset(line: Int): Int {
        var offset = 0
        repeat(line) { offset = content.indexOf("\n", offset) + 1 }
        return offset
    }

    fun getLineEndOffset(line: Int) = content.indexOf("\n", getLineStartOffset(line)).let { if (it < 0) content.length else it }

    fun insertString(offset: Int, text: CharSequence) = replaceString(offset, offset, text)

    /**
     * This stub accepts a change from any thread, even outside a write action; the platform's
     * document throws when it is modified without write access.
     */
    fun replaceString(start: Int, end: Int, text: CharSequence) {
        if (!isWritable) throw ReadOnlyModificationException(this, "The document is read-only")
        val event = DocumentEvent(this, start, content.substring(start, end), text)
        (listeners + EditorFactory.getInstance().eventMulticaster.listeners).forEach { it.beforeDocumentChange(event) }
        content.replace(start, end, text.toString())
        modificationStamp = stamps.incrementAndGet()
        (listeners + EditorFactory.getInstance().eventMulticaster.listeners).forEach { it.documentChanged(event) }
    }

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }

    private companion object {
        val stamps = AtomicLong()
    }
}
