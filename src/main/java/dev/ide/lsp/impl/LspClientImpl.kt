/*
 * Connects a language server to the IDE from the client side, handling server requests and
 * notifications for workspace folders, configuration, capability registration, edits, diagnostics,
 * messages, documents, progress and refreshes. Each handler passes the work to an IDE service: the
 * project message bus, editors and dialogs, a ProgressTracker or a ServerCapabilitiesStore. The
 * server handle and configuration come after construction through setServer and setConfiguration,
 * and several handlers check for them first. Log texts and message-bundle keys are kept as encoded
 * character blobs in the companion object and are decoded by numeric id on first use.
 */
package dev.ide.lsp.impl

import com.google.gson.JsonArray
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.EDT
import com.intellij.openapi.command.writeCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import dev.j_a.ide.lsp.DefaultCapabilitiesStore
import dev.j_a.ide.lsp.ProgressTracker
import dev.j_a.ide.lsp.api.IdeLanguageClient
import dev.j_a.ide.lsp.api.LanguageServerConfiguration
import dev.j_a.ide.lsp.api.LanguageServerMessageBundle
import dev.j_a.ide.lsp.api.client.LanguageServerPushDiagnosticsListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener
import dev.j_a.ide.lsp.api.client.LanguageServerRefreshListener.EditorRefreshReason
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeature
import dev.j_a.ide.lsp.api.clientCapabilities.ClientFeatures
import dev.j_a.ide.lsp.api.clientCapabilities.contains
import dev.j_a.ide.lsp.api.descriptor.LanguageServerDescriptor
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import dev.j_a.ide.lsp.api.serverCapabilities.ServerCapabilitiesStore
import dev.j_a.ide.lsp.api.uri.DocumentUri
import dev.j_a.ide.lsp.kotlin.services.adapters.LanguageServerAdapter
import dev.j_a.ide.lsp.lsp4j.IntWorkDoneSequence
import dev.j_a.ide.lsp4j.RunSafely
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.eclipse.lsp4j.ApplyWorkspaceEditParams
import org.eclipse.lsp4j.ApplyWorkspaceEditResponse
import org.eclipse.lsp4j.ClientCapabilities
import org.eclipse.lsp4j.ConfigurationParams
import org.eclipse.lsp4j.Diagnostic
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.ProgressParams
import org.eclipse.lsp4j.PublishDiagnosticsParams
import org.eclipse.lsp4j.RegistrationParams
import org.eclipse.lsp4j.ShowDocumentParams
import org.eclipse.lsp4j.ShowDocumentResult
import org.eclipse.lsp4j.ShowMessageRequestParams
import org.eclipse.lsp4j.UnregistrationParams
import org.eclipse.lsp4j.WorkDoneProgressBegin
import org.eclipse.lsp4j.WorkDoneProgressCancelParams
import org.eclipse.lsp4j.WorkDoneProgressCreateParams
import org.eclipse.lsp4j.WorkDoneProgressEnd
import org.eclipse.lsp4j.WorkDoneProgressReport
import org.eclipse.lsp4j.WorkspaceFolder
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.services.LanguageServer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The handle and configuration are lateinit, so setServer and setConfiguration must run before
 * server traffic arrives. applyEdit, publishDiagnostics, showMessage and showMessageRequest check
 * for a missing configuration, and the tracker callback checks for a missing handle.
 * handleProgressToken and fireRefresh read these fields unchecked, so they throw
 * UninitializedPropertyAccessException if called too early (fireRefresh only when assertions are
 * off). The diagnostics map, managed-URI set and capabilities store are concurrent or shared
 * objects reached from server threads.
 */
open class LspClientImpl(
    private val project: Project,
    private val serverDescriptor: LanguageServerDescriptor<*>,
    private val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, LanguageServerAdapter {

    companion object {
        /**
         * Holds 21 encoded entries, filled by two unpackStrings calls. The first starts at slot 0
         * and returns the next free slot, and the second blob's chunks are written from there.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(21).also { strings ->
            val count = unpackStrings("\u00b2\u008dGPj\u0095\u00d3\u000fg\u001b\u0016+\u007f!T\u007f\u00a2\u0080\u00f6\u008fqxg\u0010\u0015\u000fV\u00f0+\u0082\u00f7\u000f\u00ebO\u0001\u00ac\u000b\u00f860\u0002;\u0010x;\u00bd\"V\u00a5\u0085\u008f=\u0082\u00c1\u00d1\u00be9\u00bc\u00e0\u0097j\u0005\u00c2o0A}HED\u00bdJ\u00d0\u00a3\u00acw\u00cd%\u00fa\u00d2&+Cmz\u00bdp\u008a\u00e7rx\u00ed^\u00c6\u00de\u00dc\u0097q\u0085\u009e\u009flc\u0009\u0083\u00ed9=[\u0019;&\u0094]\u00d4\u0018 A\u00cb\u0084o)\u0013\u00fb\u00ad2\u00c20\u009d0\u00e8\u00da\u0001\u00a5\u00fb|\u0089\u008b\n\u00fe\u008b\u00f5&\u00ce\u00dc\u0089\u00df\u00df\u00177\u00cc|a`/R\$\u00c2\u00ae\u0086\u00b7v\u00aa\\\u00c2\u00f0\$\\\u00c2\u00a7d\u001c\u00b5/\u00e3|\u0006\u0019jx!U?+Vk\rQ\u00b4\u00b9\u0006P)(\u00a6\u00d9v!\u00bd6\u0014\u0097\u00fe\u00a8*\u00b0h\u00d3\u00d3\u00d2>\u00ec\u00e8\u0091\u000e\u00a1\u001f\u0099\u00bf\u009bW}s\u00af\u0098\u00b0\u00fd2A\u0003\u00d3\u001e\u008dm\u00bdv?\u00c71Tr\u00abpA\u0015\u00d2^\u00d8\u00a7S)\u009bX#\u0090\u001f\u0004\u00d9\u00f0\u0007\u00c0K\u0008\u0004-\u00ed[\u00b9j\u00ec\u00b1g\u00b2\u0007\u008c`[c\u001f\u00b5\u00fe\u0014\u0093\u00f4\u00b2<p +Ne\u00eb\u0096\u00fc\u0087\u00b3rJ\u00c7\u00d1\u00a1I\u00f6\u007feCk\u00f8\u001c3\u0002zC", 24, 26, strings, 0)
            // Starting at the count returned above keeps the second blob from overwriting the
            // first blob's entries.
            unpackStrings("_\u000c\u001eG3Ymy\u0016\u0019]8Zm;R6\u0015o%\u00b6\u00bc\u0089\u00c0j\u00a7\u00fe\u00bb\u00cb\u00a1\u00af\u0085\u0089\u00dd\u00db\u00ac\u00b8\u0013S#\u0001T\u00bd\u00e9\u00d7\u008c\u008c\u00f7v\u0080\u00df\u00dc7\u00b4\u0006#\u00ca&d!c\u009b>\u00ea\u00a8\u009fRU\u000e\u0093\u0093\u0015\u0084\u00b5+\u00fdA\u009f\u0092L\u009e\u0007\u0099_\u0014\u0006\u00b6\u008f\u009efI\u00d9\u0087\$|>\u00e3M\u00eb\u0009o,\u00b2\u008c\u00adQK\u00a1\u00fd\u00aa\u000e\u0005\u0097\u00884\u00f3\u00f1%\u00e9\r\\Td\u00e3xO\u00a5\u00b5[\u00f2(o\u00a5\u00ef\u00f5\u0093\u009e\u00dd\u0013\u00e3\u0009K\u00a6\u00a3\u00fc\u0018\u00d8l\u00b7\u008e\u00c9\u00ad4)\u00c8.i\u00a9\u0008\u0003\u00ceM\u00d6\u00de\u0016\u00da\u0089\u00c6\$\u00fd\u00fa\u001b\u00d8\u00dc\u008e\u00d7\u0096K{V\u00c2\u00eb\u0003\u00c5 i\u00b8\u00bd\u00cd!\u00cd%\u0003`\u00e0\u00b7\u0083\u00a5\",S\u00ffu\u00dce\u00ced\u00cez\u0080|\u00fc\u0096\u0081:\u009aC\u00ed0\u00a3\u0005\\\u008ein]\u00f5\u00ddR\u001f\u00df\u00c2\n\n\u009c\u00a7\u0080| \u00ff.\u009f\u0000\u00d1\u000ee\u00a9\u00c9\u00e1kn`6\u00d6\u00b7R#\u00beY\u001d\u00cf~\u00913#``=\u0086F\u0015\u00cb\u0091@\u0083d\u0011#\u00bbA\u00b1\u000eX\u0085\u00e0\u00a3\u00ff\u0000\u009a\u0010J\u00cb\u00f4\u00bb\u00d9\u00b6\u0094\u00d0\u00ffr%\u00abBx\u00d6\u009a5\u00b2Ee\u00c2\u0090\"\u00a6\u00a9\u00bf\u0083\u00eb\u00c3\u0087\u00b2\u00e1\u00a7\u00be1\u0094\u0003\u00fcG\u0015\u008a|\u00b2\u00d3\u00cdj>\u00f8\u00fa\u008e\u00af7\u00bc\u00e7p\u00b5\u00cc\u00b7V\u007f\u0094\u00efH\u0012\u00f7/>@\u00ac\u0019", 16, 124, strings, count)
        }
        /**
         * Holds the decoded form of each slot of encryptedStrings, indexed the same way, with null
         * meaning not yet decoded.
         */
        private val decryptedStrings: Array<String?> = arrayOfNulls(21)

        /**
         * Created with the class, so the decode of this id runs during companion initialization,
         * before any other lookup.
         */
        private val LOG: Logger = Logger.getInstance(decryptString(26656, 349))

        // Splits a blob of length-prefixed chunks into strings, undoing the per-character XOR of each chunk.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    // The mask cycles with the position in the chunk modulo 7 and is combined with
                    // the call's key. With key 26, the character at j = 8 uses 8 % 7 = 1, mask 30,
                    // and is XORed with 26 xor 30 = 4.
                    val mask = when (j % 7) {
                        0 -> 118; 1 -> 30; 2 -> 23; 3 -> 72; 4 -> 42; 5 -> 65; else -> 49
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                }
                // Interning lets equal decoded texts share one String instance.
                target[index++] = String(chars).intern()
                position += length
                // Ending exactly at the blob's length is the only exit. The loop never reads a
                // length character past the final chunk.
                if (position >= blob.length) {
                    return index
                }
                length = blob[position].code
                position++
            }
        }

        // Decodes the string with the given id lazily and caches the result.
        private fun decryptString(id: Int, key: Int): String {
            // Maps an id to a slot by XOR with 0x6828. For example, id 26656 is 0x6820, and 0x6820
            // xor 0x6828 = 8. Every id used in this class maps into 0..20.
            val index = (id xor 0x6828) and 0xffff
            // Each slot is decoded once and then served from the cache. Two threads racing on a
            // first use both compute the same deterministic result.
            decryptedStrings[index]?.let { return it }
            // Throws NullPointerException if the slot was never filled by unpackStrings.
            val chars = encryptedStrings[index]!!.toCharArray()
            // The starting offset comes from the low byte of the entry's first character, looked
            // up in a 256-way table. That first character is decoded like the rest.
            val shift = when (chars[0].code and 0xff) {
                0 -> 108; 1 -> 148; 2 -> 139; 3 -> 150; 4 -> 6; 5 -> 140; 6 -> 15; 7 -> 233; 8 -> 132; 9 -> 152
                10 -> 27; 11 -> 185; 12 -> 187; 13 -> 155; 14 -> 84; 15 -> 111; 16 -> 38; 17 -> 51; 18 -> 248; 19 -> 82
                20 -> 90; 21 -> 166; 22 -> 160; 23 -> 54; 24 -> 11; 25 -> 171; 26 -> 29; 27 -> 88; 28 -> 138; 29 -> 10
                30 -> 170; 31 -> 1; 32 -> 161; 33 -> 173; 34 -> 240; 35 -> 195; 36 -> 188; 37 -> 174; 38 -> 193; 39 -> 226
                40 -> 18; 41 -> 81; 42 -> 68; 43 -> 206; 44 -> 129; 45 -> 41; 46 -> 180; 47 -> 117; 48 -> 178; 49 -> 209
                50 -> 59; 51 -> 199; 52 -> 106; 53 -> 151; 54 -> 243; 55 -> 62; 56 -> 190; 57 -> 197; 58 -> 110; 59 -> 239
                60 -> 212; 61 -> 213; 62 -> 4; 63 -> 125; 64 -> 50; 65 -> 98; 66 -> 214; 67 -> 19; 68 -> 40; 69 -> 215
                70 -> 76; 71 -> 184; 72 -> 191; 73 -> 153; 74 -> 181; 75 -> 159; 76 -> 205; 77 -> 72; 78 -> 49; 79 -> 35
                80 -> 34; 81 -> 115; 82 -> 130; 83 -> 104; 84 -> 60; 85 -> 94; 86 -> 141; 87 -> 96; 88 -> 16; 89 -> 89
                90 -> 254; 91 -> 235; 92 -> 149; 93 -> 154; 94 -> 12; 95 -> 208; 96 -> 143; 97 -> 142; 98 -> 232; 99 -> 116
                100 -> 77; 101 -> 177; 102 -> 14; 103 -> 87; 104 -> 91; 105 -> 57; 106 -> 114; 107 -> 249; 108 -> 127; 109 -> 158
                110 -> 133; 111 -> 58; 112 -> 207; 113 -> 124; 114 -> 144; 115 -> 200; 116 -> 210; 117 -> 61; 118 -> 128; 119 -> 26
                120 -> 109; 121 -> 118; 122 -> 204; 123 -> 172; 124 -> 83; 125 -> 145; 126 -> 134; 127 -> 231; 128 -> 223; 129 -> 220
                130 -> 219; 131 -> 224; 132 -> 146; 133 -> 246; 134 -> 250; 135 -> 238; 136 -> 126; 137 -> 113; 138 -> 147; 139 -> 175
                140 -> 221; 141 -> 186; 142 -> 13; 143 -> 156; 144 -> 79; 145 -> 69; 146 -> 55; 147 -> 3; 148 -> 225; 149 -> 28
                150 -> 92; 151 -> 192; 152 -> 75; 153 -> 227; 154 -> 201; 155 -> 179; 156 -> 42; 157 -> 228; 158 -> 71; 159 -> 63
                160 -> 230; 161 -> 103; 162 -> 131; 163 -> 39; 164 -> 241; 165 -> 112; 166 -> 203; 167 -> 47; 168 -> 222; 169 -> 74
                170 -> 80; 171 -> 237; 172 -> 122; 173 -> 165; 174 -> 163; 175 -> 194; 176 -> 0; 177 -> 119; 178 -> 46; 179 -> 56
                180 -> 25; 181 -> 37; 182 -> 23; 183 -> 234; 184 -> 95; 185 -> 64; 186 -> 107; 187 -> 100; 188 -> 182; 189 -> 252
                190 -> 30; 191 -> 5; 192 -> 44; 193 -> 24; 194 -> 164; 195 -> 136; 196 -> 102; 197 -> 9; 198 -> 36; 199 -> 218
                200 -> 66; 201 -> 196; 202 -> 85; 203 -> 78; 204 -> 176; 205 -> 33; 206 -> 20; 207 -> 229; 208 -> 242; 209 -> 137
                210 -> 22; 211 -> 169; 212 -> 93; 213 -> 86; 214 -> 236; 215 -> 168; 216 -> 120; 217 -> 99; 218 -> 7; 219 -> 202
                220 -> 189; 221 -> 245; 222 -> 97; 223 -> 73; 224 -> 67; 225 -> 217; 226 -> 53; 227 -> 31; 228 -> 211; 229 -> 251
                230 -> 198; 231 -> 135; 232 -> 123; 233 -> 157; 234 -> 162; 235 -> 65; 236 -> 2; 237 -> 253; 238 -> 43; 239 -> 255
                240 -> 32; 241 -> 8; 242 -> 183; 243 -> 52; 244 -> 21; 245 -> 167; 246 -> 105; 247 -> 247; 248 -> 17; 249 -> 101
                250 -> 244; 251 -> 70; 252 -> 45; 253 -> 121; 254 -> 48
                else -> 216
            }
            // Subtracts the table value from the key's low byte and wraps it into 0..255. For
            // example, low byte 93 with table value 100 gives -7, then 249.
            var evenKey = (key and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // Uses bits 8..15 of the key, so negative keys work. For -4692, the expression and
            // 0xffff gives 0xEDAC, and ushr 8 gives 237, before the subtraction.
            var oddKey = ((key and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate running keys. After each character, its key is
            // rotated right by 3 within 8 bits and XORed with the character just decoded. Each
            // output therefore depends on all earlier characters of the same parity.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            val result = String(chars).intern()
            decryptedStrings[index] = result
            return result
        }
    }

    /**
     * Set by setServer and replaced on each call. It gives access to the language server, its
     * coroutine scope and the partial-result collectors keyed by token.
     */
    private lateinit var serverHolder: LspServerHandle<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>

    /**
     * Updated only by the server's register and unregister requests below, and exposed through
     * getCapabilitiesStore.
     */
    private val capabilitiesStore: ServerCapabilitiesStore = DefaultCapabilitiesStore()

    /** The diagnostics of each document, from the server's latest `publishDiagnostics` of it. */
    val diagnostics: MutableMap<DocumentUri, List<Diagnostic>> = ConcurrentHashMap()

    /**
     * Only logs an error when the client did not advertise the feature. The caller goes on
     * handling the message anyway.
     */
    private fun requireClientFeature(feature: ClientFeature) {
        if (clientCapabilities.contains(feature)) {
            return
        }

        LOG.error(decryptString(26682, 31119) + feature)
    }

    fun getServerDescriptor(): LanguageServerDescriptor<*> {
        return serverDescriptor
    }

    fun getCapabilitiesStore(): ServerCapabilitiesStore {
        return capabilitiesStore
    }

    /**
     * The documents currently managed by this client.
     */
    private val managedUris: MutableSet<DocumentUri> = CopyOnWriteArraySet()

    /**
     * Membership is exact URI equality against the set filled by manage.
     */
    override fun isManaged(documentUri: DocumentUri): Boolean {
        return documentUri in managedUris
    }

    /**
     * Returns false when the file's URI is already in the set, since set add ignores duplicates.
     */
    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(DocumentUri.of(file))
    }

    /**
     * Logs an error for a URI that was never managed or was already removed, and returns false in
     * that case.
     */
    override fun unmanage(documentUri: DocumentUri): Boolean {
        val removed = managedUris.remove(documentUri)

        if (!removed) {
            LOG.error(decryptString(26667, 31983) + documentUri.toString())
        }

        return removed
    }

    /**
     * The star-projected handle is cast unchecked to a handle of some LanguageServer subtype, so a
     * wrong type shows up only when the server is used.
     */
    fun setServer(server: LspServerHandle<*>) {
        this.serverHolder = server as LspServerHandle<out LanguageServer>
    }

    /** The suspending server of the handle. */
    internal val server get() = serverHolder.server

    /**
     * Supplies the position encoding for edits and the listener argument for diagnostics and
     * refresh events. Handlers that check it skip their work until this is called.
     */
    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    override fun getWorkDoneSequence(): IntWorkDoneSequence {
        return workDoneSequence
    }

    /**
     * The tracker invokes this callback with a token to send a progress cancellation to the
     * server. The send is launched in the handle's coroutine scope so the caller is not blocked.
     * Before setServer, the cancellation is only logged as a warning and dropped.
     */
    private val progressTracker: ProgressTracker = ProgressTracker(project) { token: Either<String, Int> ->
        if (!::serverHolder.isInitialized) {
            LOG.warn(decryptString(26680, 18530) + token)
            return@ProgressTracker
        }
        serverHolder.coroutineScope.launch {
            serverHolder.languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
        }
    }

    /**
     * Logs the token and releases it in the progress tracker.
     */
    fun dispatchRequest(token: Either<String, Int>) {
        LOG.debug(decryptString(26663, -4692) + token)

        progressTracker.release(token)
    }

    /**
     * Resets the tracker's progress state inside a RunSafely block labelled with a decoded text.
     */
    fun resetProgress() {
        RunSafely(decryptString(26681, -6057)) {
            progressTracker.reset()
        }
    }

    /**
     * Telemetry from the server is accepted and discarded.
     */
    override fun telemetryEvent(o: Any?) {
    }

    /**
     * Converts each folder the descriptor finds for the project with toWorkspaceFolder, keeping
     * their order.
     */
    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val workspaceFolders = serverDescriptor.workspaceFolders.findWorkspaceFolders(project)
        return workspaceFolders.map { toWorkspaceFolder(it) }
    }

    override suspend fun workspaceConfiguration(params: ConfigurationParams): List<Any?> {
        // workspace/configuration asks the client for configuration values, answered in the order of the requested items.
        val clientConfiguration = serverDescriptor.clientConfiguration
        // Produces one entry per requested item, in request order, and null values are passed
        // through as returned.
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    /**
     * Each registration goes to the store in the order the server listed them.
     */
    override suspend fun registerCapabilities(params: RegistrationParams) {
        for (registration in params.registrations) {
            capabilitiesStore.register(registration)
        }
    }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        // The lsp4j field name is spelled unregisterations.
        for (unregistration in params.unregisterations) {
            capabilitiesStore.unregister(unregistration)
        }
    }

    /**
     * Answers applied=false without touching documents when the configuration is missing, because
     * its position encoding is needed to map edit ranges.
     */
    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decryptString(26684, -18856))
            return ApplyWorkspaceEditResponse(false)
        }

        // The server's label names the undoable command, with a bundle text as the fallback when
        // the label is absent.
        val label = params.label ?: LanguageServerMessageBundle.i18n(decryptString(26660, -19985))
        // Runs the whole workspace edit inside one write command, so it forms one undo step.
        // Applier exceptions propagate instead of producing applied=false.
        writeCommandAction(project, label) {
            WorkspaceEditApplier.applyEdit(configuration.positionEncoding, params.edit)
        }

        withContext(Dispatchers.EDT) {
            project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        }
        return ApplyWorkspaceEditResponse(true)
    }

    override suspend fun publishDiagnostics(params: PublishDiagnosticsParams) {
        if (!::configuration.isInitialized) {
            LOG.error(decryptString(26659, 25948))
            return
        }

        // Replaces any earlier list for the URI. An empty list is stored as empty rather than
        // removing the entry.
        diagnostics[DocumentUri.of(params.uri)] = params.diagnostics
        // Listeners are told in two passes, received then after-received, and then a refresh names
        // only this document.
        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        listener.receivedPushDiagnostics(configuration, params)
        listener.afterReceivedPushDiagnostics(configuration, params)
        fireRefresh(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    override suspend fun showMessage(params: MessageParams) {
        // The message is written to the server's log even when its display below is suppressed.
        serverDescriptor.serverSupport.logger.debug(
            decryptString(26683, -449) + params.type + decryptString(26657, 1996) + params.message
        )

        val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = serverDescriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        // Falls back to a bundle text when the configuration is not set or the server reported no
        // name.
        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(26665, -27261))
        // Both display paths create UI, so they run on the event dispatch thread.
        withContext(Dispatchers.EDT) {
            when (messageType) {
                ClientWindowUserInterfaceSupport.MessageDisplayType.Notification ->
                    windowUserInterfaceSupport.showNotification(project, serverName, params)
                ClientWindowUserInterfaceSupport.MessageDisplayType.Dialog ->
                    Messages.showMessageDialog(project, params.message, serverName, MessageIcons.iconFor(params.type))
                else -> Unit
            }
        }
    }

    /**
     * In unit test mode no dialog is shown and the server gets a null answer.
     */
    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // never show message requests in unit test mode
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return null
        }

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(26664, 23315))
        return withContext(Dispatchers.EDT) {
            // A request without actions shows a dialog with no buttons, from an empty list instead
            // of null.
            val actions = params.actions ?: emptyList()
            val selected = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                MessageIcons.iconFor(params.type)
            )
            // The dialog returns the chosen button's index. An index outside the action list, such
            // as from closing the dialog, answers null.
            actions.getOrNull(selected)
        }
    }

    /**
     * The result reports success only when the URI resolves to a virtual file. takeFocus null is
     * treated as false.
     */
    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file != null) {
                // findFileByUrl expects a URL with a scheme, such as a file URI sent by the
                // server.
                FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
            }
            ShowDocumentResult(file != null)
        }
    }

    /**
     * Log messages and traces from the server are ignored.
     */
    override suspend fun logMessage(params: MessageParams) {
    }

    override fun logTrace(params: LogTraceParams) {
    }

    /**
     * Registers the server's token with the tracker, so later begin, report and end values for it
     * have a progress entry.
     */
    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressTracker.create(params.token)
    }

    /**
     * The left branch carries work-done progress (begin, report, end). The right branch carries a
     * partial result for a pending request.
     */
    override fun progress(params: ProgressParams) {
        if (params.value.isLeft) {
            // WorkDoneProgress
            requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)

            // A missing token throws IllegalArgumentException back into the message handling.
            val token = params.token ?: throw IllegalArgumentException(decryptString(26666, 15579))

            when (val value = params.value.left) {
                is WorkDoneProgressBegin -> progressTracker.begin(
                    token,
                    value.title,
                    value.message,
                    value.cancellable ?: false,
                    value.percentage
                )

                is WorkDoneProgressReport -> progressTracker.report(
                    token,
                    value.message,
                    value.cancellable ?: false,
                    value.percentage
                )

                is WorkDoneProgressEnd -> progressTracker.end(token, value.message)
            }
        } else if (params.value.isRight) {
            // A partial result without a token is rejected the same way as work-done progress.
            val token = params.token ?: throw IllegalArgumentException(decryptString(26671, -29784))
            handleProgressToken(token, params.value.right)
        }
    }

    /**
     * Collectors are looked up by the same token the request was sent with. An unknown token is
     * logged at debug level and ignored.
     */
    private fun handleProgressToken(token: Either<String, Int>, partialResult: Any?) {
        val collector = serverHolder.partialResultCollectors[token] ?: run {
            if (LOG.isDebugEnabled) {
                LOG.debug(decryptString(26670, 28391) + token)
            }
            return
        }

        // A null value or an empty JSON array marks the end of the partial-result stream.
        if (partialResult == null || (partialResult is JsonArray && partialResult.isEmpty)) {
            // Complete
            LOG.debug(decryptString(26661, -19531) + token)
            // Launched in the collector's own scope, because progress is a non-suspending callback
            // and must return at once.
            collector.coroutineScope.launch {
                collector.complete()
            }
        } else {
            // The assert checks only when assertions are enabled. Otherwise a non-array value
            // fails at the cast below with ClassCastException.
            assert(partialResult is JsonArray) { decryptString(26662, 22502) }
            val array = partialResult as JsonArray

            collector.coroutineScope.launch {
                collector.onPartialResult(array)
            }
        }
    }

    override suspend fun refreshSemanticTokens() {
        // A null document means the refresh applies to all documents.
        fireRefresh(EditorRefreshReason.SemanticTokens, null)
    }

    override suspend fun refreshCodeLenses() {
        fireRefresh(EditorRefreshReason.CodeLenses, null)
    }

    override suspend fun refreshInlayHints() {
        fireRefresh(EditorRefreshReason.InlayHints, null)
    }

    override suspend fun refreshInlayValues() {
        fireRefresh(EditorRefreshReason.InlayValues, null)
    }

    override suspend fun refreshWorkspaceDiagnostics() {
        fireRefresh(EditorRefreshReason.WorkspaceDiagnostics, null)
    }

    /**
     * Every refresh reason and the push-diagnostics path come through here. Each listener's
     * refreshRequested runs before afterRefreshRequested.
     */
    private fun fireRefresh(
        reason: EditorRefreshReason,
        updatedDocument: DocumentUri?
    ) {
        // Checked only with assertions enabled. Without them, a missing configuration throws
        // UninitializedPropertyAccessException at the listener call.
        assert(::configuration.isInitialized) { decryptString(26668, -368) }

        val listener: LanguageServerRefreshListener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        listener.refreshRequested(configuration, reason, updatedDocument)
        listener.afterRefreshRequested(configuration, reason, updatedDocument)
    }
}
