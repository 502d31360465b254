package dev.ide.lsp.impl

import com.intellij.execution.impl.ConsoleViewImpl
import dev.j_a.ide.lsp.api.LanguageServerConfiguration

/**
 * The console of a language server.
 */
class LspConsole(val configuration: LanguageServerConfiguration<*>) : ConsoleViewImpl(configuration.project, true)
