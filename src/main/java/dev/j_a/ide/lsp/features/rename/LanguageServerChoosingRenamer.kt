/*
 * Renames the symbol under the caret through one of the project's language servers. The platform
 * calls a no-argument `performRename` on the EDT, which opens a modal progress task. That task
 * first asks servers for linked editing ranges, and if one answers, it starts an in-place edit
 * instead of a rename. Otherwise it tries each rename-capable server in turn: a `prepareRename`
 * check, a prefilled input dialog, then the `rename` request, whose workspace edit is applied in a
 * write command. Tests can call the overload that takes a name, which skips the check and the
 * dialog. Display texts come from message-bundle keys that the companion rebuilds at class load
 * from packed blobs.
 */
package dev.j_a.ide.lsp.features.rename

import com.intellij.codeInsight.hint.HintManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.readAction
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.ReadOnlyModificationException
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.refactoring.RefactoringBundle
import com.intellij.refactoring.rename.Renamer
import com.intellij.util.concurrency.ThreadingAssertions
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerManager
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType
import dev.j_a.ide.lsp.api.features.rename.TestableRenamer
import dev.j_a.ide.lsp.api.markup.MarkupEscaping
import dev.j_a.ide.lsp.api.serverCapabilities.ServerFeatures
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.features.rename.linkedEditingRange.LinkedEditingRangeTarget
import dev.ide.lsp.impl.WorkspaceEditApplier
import dev.j_a.ide.lsp.positionEncoding.rangeToTextRange
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.LinkedEditingRangeParams
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.PrepareRenameDefaultBehavior
import org.eclipse.lsp4j.PrepareRenameParams
import org.eclipse.lsp4j.PrepareRenameResult
import org.eclipse.lsp4j.Range
import org.eclipse.lsp4j.RenameParams
import org.eclipse.lsp4j.TextDocumentIdentifier
import org.eclipse.lsp4j.jsonrpc.ResponseErrorException
import org.eclipse.lsp4j.jsonrpc.messages.Either3
import kotlin.coroutines.cancellation.CancellationException

/**
 * A rename handler built from the action's data context. Project, editor and file are read from
 * that context on each call, so the instance holds no other state.
 */
@Suppress("UnstableApiUsage")
class LanguageServerChoosingRenamer(private val dataContext: DataContext) : Renamer, TestableRenamer, DumbAware {
  companion object {
    // masks applied in turn to the characters of each packed string
    private val PACKED_STRING_MASKS = intArrayOf(49, 1, 104, 31, 113, 22, 73)

    // seed of a string's key, chosen by the first character of the packed string
    private val STRING_KEY_SEEDS = intArrayOf(
      19, 129, 37, 136, 152, 106, 12, 190, 50, 122,
      186, 216, 45, 77, 111, 22, 218, 1, 150, 145,
      125, 138, 113, 18, 119, 229, 92, 94, 228, 126,
      76, 86, 43, 31, 207, 124, 131, 167, 199, 54,
      25, 147, 184, 214, 99, 40, 75, 47, 10, 173,
      170, 163, 175, 69, 169, 14, 239, 220, 162, 176,
      66, 128, 120, 91, 82, 30, 9, 0, 33, 52,
      244, 74, 202, 192, 35, 159, 23, 137, 130, 135,
      4, 118, 182, 189, 24, 240, 187, 254, 84, 234,
      236, 134, 157, 233, 112, 70, 196, 115, 156, 104,
      166, 171, 255, 232, 81, 121, 160, 224, 36, 123,
      211, 223, 133, 155, 11, 102, 238, 226, 39, 146,
      97, 27, 253, 59, 61, 183, 177, 154, 68, 206,
      185, 197, 64, 63, 168, 242, 67, 140, 46, 227,
      231, 79, 248, 48, 144, 127, 3, 235, 41, 194,
      188, 95, 241, 209, 142, 247, 250, 56, 32, 132,
      251, 116, 181, 191, 26, 153, 7, 249, 5, 107,
      210, 78, 38, 103, 172, 205, 165, 101, 17, 100,
      230, 180, 208, 158, 89, 20, 96, 6, 204, 110,
      60, 178, 2, 215, 87, 42, 51, 174, 141, 161,
      200, 53, 114, 65, 212, 28, 243, 217, 246, 252,
      16, 143, 73, 108, 85, 93, 44, 80, 8, 164,
      221, 13, 245, 237, 71, 21, 15, 72, 195, 149,
      213, 34, 109, 219, 58, 222, 179, 193, 62, 88,
      139, 201, 98, 105, 90, 49, 29, 55, 148, 151,
      117, 198, 83, 225, 203, 57
    )

    /**
     * Twelve slots filled by the init block. Any index asked of `decryptString` must be one the
     * blobs filled, or the `!!` there throws.
     */
    private val packedStrings: Array<String?> = arrayOfNulls(12)
    /**
     * Cache of finished strings, indexed like `packedStrings`, so each slot is decoded at most
     * once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(12)

    init {
      // The first call fills slots from 0 and returns the next free slot. The second call starts
      // there, so the two blobs fill consecutive slots.
      val count = unpackStrings("HG-A{\u000cCtMbA3YCoJ Y>\u001c\u000btG&F{R\u000c;_'M/\u001c\u0017sJ6\u00152OCiN#Qu/`C\u00e7\u00e2.\u00e5\u0087\u0092`\u0017\u00d2\u00b0I\u00a3\u00db\u00e9*(\u00ef\u00f2\u00c0\u0087<\u00f0\u0016\u009c\u0019\u0097\u0010\u00e6\u00fbc\u0002S>^N\u00c2q\u00ec\u00fcA\u0084\u0097[\u008a\u0091", '/'.code, 42, 0)
      unpackStrings("<3Y5\u000fz7\u00070Z%\\hy\u0000\u007fB\$W<7\u001b7W5\u000f)7\u000c>Z-\u000f:r\u000e;Eo\u0019B\u0081\u0002\u00a9\u00a5\u00db\u0014\u00b5\u00f1Ez\u00f8\u00b6\u00fc\u00eb\u00d2H\u00bfZ\u00a4\u00d0p)\u00fd\u0010\u0017\u00f9\u001c\u00b6\u0081\u00f1x\"\u00d2w\u00dc\u00e9P\u00db\u0016\u00c7\u00b0\u00168J\u0091}\u00c0\u00af\u0019IZc\u00d2\u0089\u00b4\u0091XA\u00f8lOt\n\u00b3\u000cCd;\u00df\u00fc\u001f\u00ac\u0010\u00a0\u000cam\u00a5\u00af\u0093\u00bdnl\u00f2\u00d8\u00dcm\u00176cOn\u00ce\u0085\u00c5o\u009c-v\u00e0\u00ddS\u001fO\u0019\u0008\u0005\u00dc\u00dc\u007f\u009b\u00159[\u00aei\u00f2eBfl\u00act2B\u00ec\u00a0\u00bcg\u00ae\$\u0094\u00f3\u0012\u0004\u00a9\u00097\u0006\u00ae\u00dc\u001f\u00bf\u0083\u000e\u00d7\r@E;[R\u0014\u00f3\u00b1\u00f74\u00d9\u00ce'\u0013\u00c0\u0002\u00e1\u00e7\u00f0G\u00fd\u00e5\u00a9\u007f\u0008c\u0015\u00c6nQ\u00cf\r\u00b1\u00bd\u00eb\u0084\u00fb\u0097\u00b4\u0014\u008a>#>L\u00a0\u00c1y", '\''.code, 94, count)
    }

    // splits a blob of length-prefixed chunks into packedStrings, starting at the given slot
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, start: Int): Int {
      // Next slot to write. It is returned so a later call can continue after it.
      var count = start
      var position = 0
      // Only the first chunk's length is passed in. Each later length is the character that
      // follows the previous chunk.
      var length = firstLength
      while (true) {
        // For example, if the first length is 2, the blob is six characters long and its third
        // character has code 3, then the chunks are positions 0–1 and 3–5, and two slots are
        // filled.
        val chars = blob.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with the call's key combined with a mask that repeats every
          // seven characters. The result is still a packed form that `decryptString` finishes.
          chars[i] = (chars[i].code xor (key xor PACKED_STRING_MASKS[i % 7])).toChar()
        }
        packedStrings[count++] = String(chars).intern()
        position += length
        // A blob must end exactly at a chunk boundary. A length that runs past the end makes
        // `substring` throw.
        if (position >= blob.length) {
          return count
        }
        length = blob[position].code
        position++
      }
    }

    private fun decryptString(id: Int, key: Int): String {
      // Only the low 16 bits of `id` XOR 0x8175 form the slot index, so the upper bits of `id`
      // have no effect.
      val index = (id xor 0xffff8175.toInt()) and 0xffff
      // A cache hit returns the earlier result without touching `key`. A slot therefore gives the
      // same string no matter what key later calls pass.
      decodedStrings[index]?.let { return it }

      val chars = packedStrings[index]!!.toCharArray()
      // The low byte of the packed string's first character picks the seed, so the table needs 256
      // entries.
      val seed = STRING_KEY_SEEDS[chars[0].code and 0xff]
      // The key's low byte, minus the seed and wrapped into 0..255, decodes the characters at even
      // positions. For example, a low byte of 10 with a seed of 20 gives -10 + 256 = 246.
      var evenKey = (key and 0xff) - seed
      if (evenKey < 0) {
        evenKey += 256
      }
      // The key's second byte, wrapped the same way, decodes the characters at odd positions.
      var oddKey = ((key and 0xffff) ushr 8) - seed
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // After each character, its key is rotated right by three bits within a byte and XORed
          // with the decoded character. Every output character therefore depends on all earlier
          // ones of the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[index] = result
      return result
    }

    /**
     * True only when both the server and the client side support `textDocument/rename` for this
     * file.
     */
    private fun supportsRename(file: VirtualFile, configuration: LanguageServerConfiguration<*>) =
      configuration.isSupported(file, ServerFeatures.TextDocument.rename, ClientFeatures.TextDocument.rename)

    /**
     * True only when both sides support linked editing ranges for this file.
     */
    private fun supportsLinkedEditing(file: VirtualFile, configuration: LanguageServerConfiguration<*>) =
      configuration.isSupported(file, ServerFeatures.TextDocument.linkedEditingRange, ClientFeatures.TextDocument.linkedEditingRanges)

    /**
     * Finds the text the rename dialog shows as its starting name, or null when the server gave no
     * usable range.
     */
    private fun getRenameRangeText(
      editor: Editor,
      response: Either3<Range, PrepareRenameResult, PrepareRenameDefaultBehavior>?,
      configuration: LanguageServerConfiguration<*>,
      offset: Int
    ): String? {
      val text = editor.document.charsSequence
      val range: TextRange? = when {
        // A null response comes from a server that has no `prepareRename`. The caller returns
        // early on a null answer from a server that does. So the identifier range is found locally
        // around the caret.
        response == null ->
          configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, offset, null)
        response.isFirst ->
          rangeToTextRange(configuration.positionEncoding, editor.document, response.first)
        response.isSecond ->
          rangeToTextRange(configuration.positionEncoding, editor.document, response.second.range)
        // The default-behavior form counts only when its flag is true. A false flag falls to
        // `else`, and null makes the caller skip this server.
        response.isThird && response.third.isDefaultBehavior ->
          configuration.descriptor.clientCustomization.languageSyntaxSupport.findIdentifierRange(editor.document, offset, null)
        else -> null
      }
      // The range is cut from the editor's current text, so the caller must hold a read lock,
      // which it takes around this call.
      return range?.subSequence(text)?.toString()
    }
  }

  @Suppress("DialogTitleCapitalization")
  override fun getPresentableText(): String = LanguageServerMessageBundle.i18n(decryptString(-32398, 17173))

  /**
   * If the context lacks a project, editor or file, the method returns without any message to the
   * user.
   */
  override fun performRename() {
    ThreadingAssertions.assertEventDispatchThread()

    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val offset = editor.caretModel.offset

    val fileUri = DocumentUri.of(file)

    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(-32394, -10903))) {
      // Linked editing has priority. The rename dialog is reached only when no server returns a
      // non-empty set of linked ranges.
      if (!renameWithLinkedEditingRanges(project, fileUri, file, editor, document, offset)) {
        performInteractiveLanguageServerRename(project, file, editor, offset, fileUri)
      }
    }
  }

  override fun performRename(newName: String) {
    // This overload is for tests. It takes the name directly, with no `prepareRename` check and no
    // dialog.
    assert(ApplicationManager.getApplication().isUnitTestMode) { decryptString(-32396, 16751) }
    ThreadingAssertions.assertEventDispatchThread()

    val project = CommonDataKeys.PROJECT.getData(dataContext) ?: return
    val editor = CommonDataKeys.EDITOR.getData(dataContext) ?: return
    val file = CommonDataKeys.VIRTUAL_FILE.getData(dataContext) ?: return
    val document = editor.document
    val offset = editor.caretModel.offset

    val fileUri = DocumentUri.of(file)

    // With no rename-capable server, the method returns before opening the progress task.
    val configurations = LanguageServerManager.getInstance(project)
      .findServerConfigurations { supportsRename(file, it) }
      .takeIf(Collection<*>::isNotEmpty) ?: return

    // Servers are tried in order until one returns true. `renameWithServer` returns false only
    // after a read-only or server error, and then the next server gets a chance.
    runWithModalProgressBlocking(project, LanguageServerMessageBundle.i18n(decryptString(-32400, 15633))) {
      val documentIdentifier = fileUri.asIdentifier()
      for (configuration in configurations) {
        // Each server may use its own position encoding, so the caret offset is converted
        // separately for each one.
        val position = readAction {
          configuration.positionEncoding.toPosition(document, offset)
        }
        if (renameWithServer(configuration, documentIdentifier, position, newName)) {
          break
        }
      }
    }
  }

  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    virtualFile: VirtualFile,
    editor: Editor,
    editorOffset: Int,
    fileUri: DocumentUri
  ) {
    // Outer loop over servers. The first server that returns true ends the method; otherwise an
    // error hint is shown.
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { configuration ->
      supportsRename(virtualFile, configuration)
    }
    var prepareRenameError: ResponseErrorException? = null
    try {
      val documentIdentifier = fileUri.asIdentifier()
      // A `ResponseErrorException` that escapes the inner call, such as one thrown by
      // `prepareRename`, stops the loop. The later servers are not tried.
      for (configuration in configurations) {
        if (performInteractiveLanguageServerRename(project, configuration, editor, editorOffset, virtualFile, documentIdentifier)) {
          return
        }
      }
    }
    catch (e: ResponseErrorException) {
      prepareRenameError = e
    }
    withContext(Dispatchers.EDT) {
      // The server's error text is preferred. Without one, for example when no server applied, the
      // platform's generic wrong-caret-position message is shown.
      val message = prepareRenameError?.responseError?.message
        ?: RefactoringBundle.message("error.wrong.caret.position.symbol.to.refactor")
      HintManager.getInstance().showErrorHint(editor, message)
    }
  }

  /**
   * Returns false to let the caller try the next server. Returns true once the dialog has been
   * shown, whether or not the user confirmed.
   */
  private suspend fun performInteractiveLanguageServerRename(
    project: Project,
    configuration: LanguageServerConfiguration<*>,
    editor: Editor,
    editorOffset: Int,
    virtualFile: VirtualFile,
    documentIdentifier: TextDocumentIdentifier
  ): Boolean {
    val position = readAction {
      configuration.positionEncoding.toPosition(editor.document, editorOffset)
    }
    // The client-side feature is passed as null, so only the server's own `prepareRename` support
    // decides whether the request is sent.
    val prepareRenameSupported = configuration.isSupported(virtualFile, ServerFeatures.TextDocument.prepareRename, null)
    val response = if (prepareRenameSupported) {
      configuration.sendRequestAsync { server ->
        server.textDocumentService.prepareRename(PrepareRenameParams(documentIdentifier, position))
      }
    }
    else {
      null
    }
    // a null answer to prepareRename means the server refuses a rename at this position
    if (prepareRenameSupported && response == null) {
      // Returning false here moves on to the next server without showing an error.
      return false
    }

    // The range text is read under a read lock, and a missing range also skips this server.
    val placeholder = readAction {
      getRenameRangeText(editor, response, configuration, editorOffset)
    } ?: return false

    withContext(Dispatchers.EDT) {
      val newName = Messages.showInputDialog(
        project,
        RefactoringBundle.message("rename.0.and.its.usages.to", placeholder),
        RefactoringBundle.message("rename.title"),
        null,
        placeholder,
        null
      )
      // A cancelled dialog returns null and renames nothing. Because true is still returned, the
      // caller shows no error and asks no other server.
      if (newName != null) {
        renameWithServer(configuration, documentIdentifier, position, newName)
      }
    }
    return true
  }

  /**
   * Returns true when the server answers, even with a null edit, which changes nothing. Returns
   * false after a notification when the edit hits a read-only file or the server reports an error.
   */
  internal suspend fun renameWithServer(
    configuration: LanguageServerConfiguration<*>,
    documentIdentifier: TextDocumentIdentifier,
    position: Position,
    newName: String
  ): Boolean {
    try {
      val edit = configuration.sendRequestAsync { server ->
        server.textDocumentService.rename(RenameParams(documentIdentifier, position, newName))
      }
      if (edit != null) {
        // The edit is applied inside a write command, so it runs under the write lock as one
        // undoable step with a refactoring title.
        writeCommandAction(configuration.project, RefactoringBundle.message(decryptString(-32397, -14613))) {
          WorkspaceEditApplier.applyEdit(configuration.positionEncoding, edit)
        }
      }
      return true
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: ReadOnlyModificationException) {
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decryptString(-32386, -16570)),
          LanguageServerMessageBundle.i18n(decryptString(-32399, -7520)),
          NotificationType.ERROR
        )
        .notify(configuration.project)
      return false
    }
    catch (e: ResponseErrorException) {
      // The detail message includes the error code and the server's message, escaped for HTML
      // because notifications render markup. When the server gave no message, a generic text is
      // used.
      val detailedMessage = e.responseError?.message?.let { message ->
        LanguageServerMessageBundle.i18n(decryptString(-32387, 7391), e.responseError.code, MarkupEscaping.escapeForHtml(message))
      } ?: LanguageServerMessageBundle.i18n(decryptString(-32385, -31256))
      configuration.descriptor.clientCustomization.windowUserInterfaceSupport
        .getMessageGroup(LanguageServerMessageGroupType.RenameError)
        .createNotification(
          LanguageServerMessageBundle.i18n(decryptString(-32388, 29689)),
          detailedMessage,
          NotificationType.ERROR
        )
        .notify(configuration.project)
      return false
    }
  }

  /**
   * Returns true after starting an in-place linked edit with the first server that returns at
   * least one range. This makes `performRename` skip the dialog path.
   */
  private suspend fun renameWithLinkedEditingRanges(
    project: Project,
    fileUri: DocumentUri,
    virtualFile: VirtualFile,
    editor: Editor,
    document: Document,
    fileOffset: Int
  ): Boolean {
    val configurations = LanguageServerManager.getInstance(project).findServerConfigurations { supportsLinkedEditing(virtualFile, it) }
    for (configuration in configurations) {
      val position = readAction {
        configuration.positionEncoding.toPosition(document, fileOffset)
      }

      val params = LinkedEditingRangeParams().also { params ->
        params.textDocument = fileUri.asIdentifier()
        params.position = position
      }

      val response = configuration.sendRequestAsync { server ->
        server.textDocumentService.linkedEditingRange(params)
      }

      // An empty range list counts as no answer, and the next server is asked.
      if (response != null && response.ranges.isNotEmpty()) {
        val initialText = readAction {
          // The text of the first range becomes the target's starting name. Only the range
          // conversion runs inside the read action.
          rangeToTextRange(configuration.positionEncoding, document, response.ranges.first())
        }.subSequence(document.charsSequence).toString()
        val target = LinkedEditingRangeTarget(
          name = initialText,
          fileUri = DocumentUri.of(virtualFile),
          offset = fileOffset,
          serverId = configuration.id,
          linkedEditingRanges = response
        )

        withContext(Dispatchers.EDT) {
          // The controller is activated on the EDT because it works on the editor.
          LinkedEditingRangeController.activate(target, editor)
        }

        return true
      }
    }

    return false
  }
}
