package dev.j_a.ide.lsp.features.rename.linkedEditingRange

import dev.j_a.ide.lsp.api.uri.DocumentUri
import org.eclipse.lsp4j.LinkedEditingRanges

/**
 * What linked editing starts from: the text of the first range, the file and caret offset, the server that
 * answered and its ranges.
 */
data class LinkedEditingRangeTarget(
    val name: String,
    val fileUri: DocumentUri,
    val offset: Int,
    val serverId: String,
    val linkedEditingRanges: LinkedEditingRanges,
)
