// Stand-in for the IntelliJ Platform: builds a console of a project.
package com.intellij.execution.filters

import com.intellij.execution.impl.ConsoleViewImpl
import com.intellij.execution.ui.ConsoleView
import com.intellij.openapi.project.Project

open class TextConsoleBuilderImpl(val project: Project) {
    fun getConsole(): ConsoleView = createConsole()

    protected open fun createConsole(): ConsoleView = ConsoleViewImpl(project, true)
}
