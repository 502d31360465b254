package dev.j_a.ide.lsp.api

import com.intellij.openapi.diagnostic.Logger

/**
 * What a language server brings to the IDE: its id and the logger of what it reports.
 */
open class LanguageServerSupport(val id: String) {
    val logger: Logger = Logger.getInstance("#lsp.$id")
}
