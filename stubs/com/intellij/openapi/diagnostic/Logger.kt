// Stand-in for the IntelliJ Platform: a logger that writes to the standard error; debug messages are off.
package com.intellij.openapi.diagnostic

class Logger private constructor(private val category: String) {
    /**
     * Fixed false here; IntelliJ's level can be changed.
     */
    val isDebugEnabled: Boolean get() = false

    fun debug(message: String) {
        if (isDebugEnabled) log("DEBUG", message, null)
    }

    fun warn(message: String, t: Throwable? = null) = log("WARN", message, t)

    fun error(message: String, t: Throwable? = null) = log("ERROR", message, t)

    private fun log(level: String, message: String, t: Throwable?) {
        System.err.println("$level - $category - $message")
        t?.printStackTrace()
    }

    companion object {
        @JvmStatic
        fun getInstance(category: String) = Logger(category)
    }
}
