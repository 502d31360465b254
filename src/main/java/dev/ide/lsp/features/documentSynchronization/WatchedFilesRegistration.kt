/*
 * Handles a watched-files registration by applying the applier's file changes against the
 * registration's watchers.
 */
package dev.ide.lsp.features.documentSynchronization

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import org.eclipse.lsp4j.DidChangeWatchedFilesRegistrationOptions

/**
 * Arguments evaluate left to right, so fileChanges runs before applyChanges.
 */
internal fun watchedFilesRegistration(
    applier: SendDidChangeWatchedFilesChangeApplier,
    configuration: LanguageServerConfiguration<*>,
    options: DidChangeWatchedFilesRegistrationOptions,
) = applier.applyChanges(configuration, applier.fileChanges(), options.watchers)
