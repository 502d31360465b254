package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiFile

/**
 * How the client serves a server: its user interface and the syntax of its language.
 */
open class ClientCustomization {
    open val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = ClientWindowUserInterfaceSupport()

    open val languageSyntaxSupport: LanguageSyntaxSupport = LanguageSyntaxSupport()
}

open class LanguageSyntaxSupport {
    /** The range of the identifier at [offset] or just before it, or null where there is none. */
    open fun findIdentifierRange(document: Document, offset: Int, file: PsiFile?): TextRange? {
        val text = document.charsSequence
        var start = offset
        // Java identifier rules apply whatever the language. For "foo.bar", offset 5 gives 4..7
        // ("bar"), and offset 3 gives 0..3 ("foo").
        while (start > 0 && Character.isJavaIdentifierPart(text[start - 1])) start--
        var end = offset
        while (end < text.length && Character.isJavaIdentifierPart(text[end])) end++
        return if (start < end) TextRange(start, end) else null
    }
}
