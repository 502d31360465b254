package dev.ide.lsp.impl

import kotlinx.coroutines.channels.Channel
import org.eclipse.lsp4j.PartialResultParams

internal class PartialResultLambda(
    private val action: suspend (PartialResultParams) -> Unit,
    private val params: PartialResultParams,
    private val channel: Channel<*>
) {
    suspend operator fun invoke() {
        try {
            action(params)
        } catch (e: Throwable) {
            // the channel is only closed here when the action fails
            channel.close()
            throw e
        }
    }
}
