// Stand-in for the IntelliJ Platform: hints shown over an editor; here written to the standard error.
package com.intellij.codeInsight.hint

import com.intellij.openapi.editor.Editor

class HintManager private constructor() {
    fun showErrorHint(editor: Editor, text: String) {
        // Printed here; IntelliJ shows a hint over the editor.
        System.err.println("Error hint: $text")
    }

    companion object {
        private val instance = HintManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
