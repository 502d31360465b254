// Stand-in for the IntelliJ Platform: the changes of a document.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Document

class DocumentEvent(val document: Document, val offset: Int, val oldFragment: CharSequence, val newFragment: CharSequence) {
    val oldLength get() = oldFragment.length
    val newLength get() = newFragment.length
}

interface DocumentListener {
    fun beforeDocumentChange(event: DocumentEvent) {}

    fun documentChanged(event: DocumentEvent) {}
}
