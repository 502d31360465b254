/*
 * Lets code follow the diagnostics that a server pushes, through a project message bus topic with
 * one hook on receipt and one after it.
 */
package dev.j_a.ide.lsp.api.client

import com.intellij.util.messages.Topic
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.PublishDiagnosticsParams

/**
 * Told on the project's message bus of the diagnostics that a server publishes.
 */
interface LanguageServerPushDiagnosticsListener {
    /**
     * Both hooks do nothing by default, so a listener overrides only the ones it needs.
     */
    fun receivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    fun afterReceivedPushDiagnostics(configuration: LanguageServerConfiguration<*>, params: PublishDiagnosticsParams) {}

    companion object {
        @JvmField
        val TOPIC = Topic.create("LanguageServerPushDiagnosticsListener", LanguageServerPushDiagnosticsListener::class.java)
    }
}
