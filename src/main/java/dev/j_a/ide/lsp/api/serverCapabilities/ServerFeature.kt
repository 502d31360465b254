/*
 * Ties each protocol method name to a predicate over the ServerCapabilities that initialize
 * returns, so a feature can be looked up by method or tested against the static capabilities. The
 * resolve and prepare features are true only when their provider is the options form and sets the
 * matching flag.
 */
package dev.j_a.ide.lsp.api.serverCapabilities

import org.eclipse.lsp4j.ServerCapabilities
import org.eclipse.lsp4j.jsonrpc.messages.Either

/**
 * A feature that a server declares in its capabilities, or later by registering its [method].
 */
class ServerFeature(val method: String, private val declared: (ServerCapabilities) -> Boolean) {
    fun isDeclaredIn(capabilities: ServerCapabilities): Boolean = declared(capabilities)
}

/**
 * A bare true or any options object counts as declared; null and false do not. For example,
 * Either.forLeft(false) gives false and Either.forRight(options) gives true.
 */
private fun Either<Boolean, *>?.isDeclared() = this != null && (isRight || left)

object ServerFeatures {
    object TextDocument {
        val rename = ServerFeature("textDocument/rename") { it.renameProvider.isDeclared() }
        val prepareRename = ServerFeature("textDocument/prepareRename") { it.renameProvider?.right?.prepareProvider == true }
        val linkedEditingRange = ServerFeature("textDocument/linkedEditingRange") { it.linkedEditingRangeProvider.isDeclared() }
        val codeAction = ServerFeature("textDocument/codeAction") { it.codeActionProvider.isDeclared() }
        val codeActionResolve = ServerFeature("codeAction/resolve") { it.codeActionProvider?.right?.resolveProvider == true }
    }
}
