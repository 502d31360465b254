package dev.ide.lsp.impl

import com.intellij.openapi.project.Project

/**
 * Shows the window messages of a server in a project.
 */
class WindowMessageHandler(val project: Project)
