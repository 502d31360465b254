// Stand-in for the IntelliJ Platform: an editor of a document, with its caret and selection.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class CaretModel {
    var offset = 0
        private set

    fun moveToOffset(offset: Int) {
        this.offset = offset
    }
}

class SelectionModel {
    var selectionStart = 0
        private set
    var selectionEnd = 0
        private set

    fun hasSelection() = selectionStart < selectionEnd

    fun setSelection(start: Int, end: Int) {
        selectionStart = start
        selectionEnd = end
    }
}

class Editor internal constructor(val document: Document, val project: Project?) {
    val caretModel = CaretModel()
    val selectionModel = SelectionModel()
}

class EditorEventMulticaster internal constructor() {
    internal val listeners = CopyOnWriteArrayList<DocumentListener>()

    fun addDocumentListener(listener: DocumentListener, parentDisposable: Disposable) {
        listeners.add(listener)
        Disposer.register(parentDisposable) { listeners.remove(listener) }
    }
}

class EditorFactory private constructor() {
    val eventMulticaster = EditorEventMulticaster()

    /**
     * Editors made here need no release, unlike the IntelliJ Platform, where each editor from
     * createEditor must later be released through EditorFactory.releaseEditor.
     */
    fun createEditor(document: Document, project: Project?) = Editor(document, project)

    companion object {
        private val instance = EditorFactory()

        @JvmStatic
        fun getInstance() = instance
    }
}
