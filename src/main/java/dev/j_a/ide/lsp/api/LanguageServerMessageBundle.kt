/*
 * Reads a message by key from the LanguageServerMessageBundle resource bundle and fills its
 * placeholders with MessageFormat.
 */
package dev.j_a.ide.lsp.api

import java.text.MessageFormat
import java.util.ResourceBundle

object LanguageServerMessageBundle {
    private val bundle = ResourceBundle.getBundle("messages.LanguageServerMessageBundle")

    @JvmStatic
    fun i18n(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
