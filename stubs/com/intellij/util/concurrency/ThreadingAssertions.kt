// Stand-in for the IntelliJ Platform: checks of the thread that runs the code.
package com.intellij.util.concurrency

import javax.swing.SwingUtilities

object ThreadingAssertions {
    @JvmStatic
    fun assertEventDispatchThread() = check(SwingUtilities.isEventDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}
