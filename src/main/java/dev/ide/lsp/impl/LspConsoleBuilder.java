/*
 * Builds the console shown for a language server, taking the project from the server configuration
 * and keeping that configuration for each console it creates.
 */
package dev.ide.lsp.impl;

import com.intellij.execution.filters.TextConsoleBuilderImpl;
import com.intellij.execution.ui.ConsoleView;

import dev.j_a.ide.lsp.api.LanguageServerConfiguration;

final public class LspConsoleBuilder extends TextConsoleBuilderImpl {
    private final LanguageServerConfiguration<?> configuration;

    public LspConsoleBuilder(LanguageServerConfiguration<?> configuration) {
        super(configuration.getProject());
        this.configuration = configuration;
    }

    public final LanguageServerConfiguration<?> getConfiguration() {
        return this.configuration;
    }

    /**
     * Replaces the default console, so every console built here is an LspConsole tied to the
     * stored configuration.
     */
    protected ConsoleView createConsole() {
        return new LspConsole(this.configuration);
    }
}
