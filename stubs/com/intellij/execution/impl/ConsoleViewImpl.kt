// Stand-in for the IntelliJ Platform: the console view of a project.
package com.intellij.execution.impl

import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

open class ConsoleViewImpl(val project: Project, val isViewer: Boolean) : ConsoleView
