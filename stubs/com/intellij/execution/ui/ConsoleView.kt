// Stand-in for the IntelliJ Platform: a console.
package com.intellij.execution.ui

interface ConsoleView
