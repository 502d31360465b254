// Stand-in for the IntelliJ Platform: the texts of the refactorings.
package com.intellij.refactoring

import java.text.MessageFormat
import java.util.ResourceBundle

object RefactoringBundle {
    private val bundle = ResourceBundle.getBundle("messages.RefactoringBundle")

    @JvmStatic
    fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
