package dev.j_a.ide.lsp4j

import dev.ide.lsp.impl.LspLog
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs [action]; what it throws is logged, not passed on.
 */
@Suppress("FunctionName")
inline fun RunSafely(description: String, action: () -> Unit) {
    try {
        action()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LspLog.getLog().warn("Failed: $description", e)
    }
}
