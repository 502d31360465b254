/*
 * Gives access to the project's servers through the ServerManager project service, filtered by a
 * predicate.
 */
package dev.j_a.ide.lsp.api

import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ServerManager

/**
 * The language servers of a project.
 */
interface LanguageServerManager {
    fun findServerConfigurations(predicate: (LanguageServerConfiguration<*>) -> Boolean): List<LanguageServerConfiguration<*>>

    companion object {
        @JvmStatic
        fun getInstance(project: Project): LanguageServerManager = project.getService(ServerManager::class.java)
    }
}
