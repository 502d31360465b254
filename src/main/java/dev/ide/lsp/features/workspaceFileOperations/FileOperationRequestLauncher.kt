/*
 * Holds a handler, its configuration and a file list, so launching later runs the handler through
 * sendRequestAsync.
 */
package dev.ide.lsp.features.workspaceFileOperations

import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.kotlin.services.SuspendingLanguageServer

internal class FileOperationRequestLauncher<E>(
  private val configuration: LanguageServerConfiguration<*>,
  private val action: suspend (SuspendingLanguageServer<*>, LanguageServerConfiguration<*>, List<E>) -> Unit,
  private val fileList: List<E>
) {
  suspend fun launch() {
    configuration.sendRequestAsync {
      // The server comes from sendRequestAsync; the stored configuration and files are forwarded
      // unchanged.
      action(it, configuration, fileList)
    }
  }
}
