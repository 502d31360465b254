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
import org.eclipse.lsp4j.LogTraceParams
import org.eclipse.lsp4j.MessageActionItem
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType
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
import java.util.concurrent.CopyOnWriteArraySet
import javax.swing.Icon

open class LspClientImpl(
    private val project: Project,
    private val serverDescriptor: LanguageServerDescriptor<*>,
    private val workDoneSequence: IntWorkDoneSequence,
    private val clientCapabilities: ClientCapabilities,
) : IdeLanguageClient, LanguageServerAdapter {

    companion object {
        private val encryptedStrings: Array<String?> = arrayOfNulls<String>(21).also { strings ->
            val count = unpackStrings("", 24, 26, strings, 0)
            unpackStrings("", 16, 124, strings, count)
        }
        private val decryptedStrings: Array<String?> = arrayOfNulls(21)

        private val LOG: Logger = Logger.getInstance(decryptString(26656, 349))

        private fun getMessageIcon(type: MessageType): Icon = when (type) {
            MessageType.Error -> Messages.getErrorIcon()
            MessageType.Warning -> Messages.getWarningIcon()
            else -> Messages.getInformationIcon()
        }

        // Splits a blob of length-prefixed chunks into strings, undoing the per-character XOR of each chunk.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = blob.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    val mask = when (j % 7) {
                        0 -> 118; 1 -> 30; 2 -> 23; 3 -> 72; 4 -> 42; 5 -> 65; else -> 49
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                }
                target[index++] = String(chars).intern()
                position += length
                if (position >= blob.length) {
                    return index
                }
                length = blob[position].code
                position++
            }
        }

        // Decodes the string with the given id lazily and caches the result.
        private fun decryptString(id: Int, key: Int): String {
            val index = (id xor 0x6828) and 0xffff
            decryptedStrings[index]?.let { return it }
            val chars = encryptedStrings[index]!!.toCharArray()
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
            var evenKey = (key and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((key and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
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

    private lateinit var serverHolder: ServerHandle<out LanguageServer>
    private lateinit var configuration: LanguageServerConfiguration<*>

    private val capabilitiesStore: ServerCapabilitiesStore = DefaultCapabilitiesStore()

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

    override fun isManaged(documentUri: DocumentUri): Boolean {
        return documentUri in managedUris
    }

    override fun manage(file: VirtualFile): Boolean {
        return managedUris.add(DocumentUri.of(file))
    }

    override fun unmanage(documentUri: DocumentUri): Boolean {
        val removed = managedUris.remove(documentUri)

        if (!removed) {
            LOG.error(decryptString(26667, 31983) + documentUri.toString())
        }

        return removed
    }

    fun setServer(server: ServerHandle<*>) {
        this.serverHolder = server as ServerHandle<out LanguageServer>
    }

    fun setConfiguration(configuration: LanguageServerConfiguration<*>) {
        this.configuration = configuration
    }

    override fun getWorkDoneSequence(): IntWorkDoneSequence {
        return workDoneSequence
    }

    private val progressTracker: ProgressTracker = ProgressTracker(project) { token: Either<String, Int> ->
        if (!::serverHolder.isInitialized) {
            LOG.warn(decryptString(26680, 18530) + token)
            return@ProgressTracker
        }
        serverHolder.coroutineScope.launch {
            serverHolder.languageServer.cancelProgress(WorkDoneProgressCancelParams(token))
        }
    }

    fun dispatchRequest(either: Either<String, Int>) {
        LOG.debug(decryptString(26663, -4692) + either)

        progressTracker.release(either)
    }

    fun resetProgress() {
        RunSafely(decryptString(26681, -6057)) {
            progressTracker.reset()
        }
    }

    override fun telemetryEvent(o: Any?) {
    }

    override suspend fun workspaceFolders(): List<WorkspaceFolder> {
        val workspaceFolders = serverDescriptor.workspaceFolders.findWorkspaceFolders(project)
        return workspaceFolders.map { toWorkspaceFolder(it) }
    }

    override suspend fun configuration(params: ConfigurationParams): List<Any?> {
        // workspace/configuration asks the client for configuration values, answered in the order of the requested items.
        val clientConfiguration = serverDescriptor.clientConfiguration
        return params.items.map { clientConfiguration.getConfigurationValue(it) }
    }

    override suspend fun registerCapabilities(params: RegistrationParams) {
        for (registration in params.registrations) {
            capabilitiesStore.register(registration)
        }
    }

    override suspend fun unregisterCapabilities(params: UnregistrationParams) {
        for (unregistration in params.unregisterations) {
            capabilitiesStore.unregister(unregistration)
        }
    }

    override suspend fun applyEdit(params: ApplyWorkspaceEditParams): ApplyWorkspaceEditResponse {
        if (!this::configuration.isInitialized) {
            LOG.error(decryptString(26684, -18856))
            return ApplyWorkspaceEditResponse(false)
        }

        val label = params.label ?: LanguageServerMessageBundle.i18n(decryptString(26660, -19985))
        writeCommandAction(project, label) { ->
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

        val listener = project.messageBus.syncPublisher(LanguageServerPushDiagnosticsListener.TOPIC)
        listener.receivedPushDiagnostics(configuration, params)
        listener.afterReceivedPushDiagnostics(configuration, params)
        fireRefresh(
            LanguageServerRefreshListener.EditorRefreshReason.TextDocumentPushDiagnostics,
            DocumentUri.of(params.uri)
        )
    }

    override suspend fun showMessage(params: MessageParams) {
        serverDescriptor.serverSupport.logger.debug(
            decryptString(26683, -449) + params.type + decryptString(26657, 1996) + params.message
        )

        val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport = serverDescriptor.clientCustomization.windowUserInterfaceSupport
        val messageType = windowUserInterfaceSupport.getMessageType(params)
        if (messageType == ClientWindowUserInterfaceSupport.MessageDisplayType.Suppressed) {
            return
        }

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(26665, -27261))
        withContext(Dispatchers.EDT) {
            when (messageType) {
                ClientWindowUserInterfaceSupport.MessageDisplayType.Notification ->
                    windowUserInterfaceSupport.showNotification(project, serverName, params)
                ClientWindowUserInterfaceSupport.MessageDisplayType.Dialog ->
                    Messages.showMessageDialog(project, params.message, serverName, getMessageIcon(params.type))
                else -> Unit
            }
        }
    }

    override suspend fun showMessageRequest(params: ShowMessageRequestParams): MessageActionItem? {
        // never show message requests in unit test mode
        if (ApplicationManager.getApplication().isUnitTestMode) {
            return null
        }

        val serverName = (if (::configuration.isInitialized) configuration.serverInfo?.name else null)
            ?: LanguageServerMessageBundle.i18n(decryptString(26664, 23315))
        return withContext(Dispatchers.EDT) {
            val actions = params.actions ?: emptyList()
            val selected = Messages.showDialog(
                project,
                params.message,
                serverName,
                actions.map { it.title }.toTypedArray(),
                0,
                getMessageIcon(params.type)
            )
            actions.getOrNull(selected)
        }
    }

    override suspend fun showDocument(params: ShowDocumentParams): ShowDocumentResult {
        return withContext(Dispatchers.EDT) {
            val file = VirtualFileManager.getInstance().findFileByUrl(params.uri)
            if (file != null) {
                FileEditorManager.getInstance(project).openFile(file, params.takeFocus == true)
            }
            ShowDocumentResult(file != null)
        }
    }

    override suspend fun logMessage(params: MessageParams) {
    }

    override fun logTrace(params: LogTraceParams) {
    }

    override suspend fun createWorkDoneProgress(params: WorkDoneProgressCreateParams) {
        requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)
        progressTracker.create(params.token)
    }

    override fun progress(params: ProgressParams) {
        if (params.value.isLeft) {
            // WorkDoneProgress
            requireClientFeature(ClientFeatures.Window.workDoneProgressCreate)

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
            val token = params.token ?: throw IllegalArgumentException(decryptString(26671, -29784))
            handleProgressToken(token, params.value.right)
        }
    }

    private fun handleProgressToken(token: Either<String, Int>, rhs: Any?) {
        val serverCapabilities = serverHolder.capabilitiesStore[token] ?: run {
            if (LOG.isDebugEnabled) {
                LOG.debug(decryptString(26670, 28391) + token)
            }
            return
        }

        if (rhs == null || (rhs is JsonArray && rhs.isEmpty)) {
            // Complete
            LOG.debug(decryptString(26661, -19531) + token)
            serverCapabilities.coroutineScope.launch {
                serverCapabilities.complete()
            }
        } else {
            assert(rhs is JsonArray) { decryptString(26662, 22502) }
            val array = rhs as JsonArray

            serverCapabilities.coroutineScope.launch {
                serverCapabilities.onPartialResult(array)
            }
        }
    }

    override suspend fun refreshSemanticTokens() {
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

    private fun fireRefresh(
        reason: EditorRefreshReason,
        updatedDocument: DocumentUri?
    ) {
        assert(::configuration.isInitialized) { decryptString(26668, -368) }

        val listener: LanguageServerRefreshListener = project.messageBus.syncPublisher(LanguageServerRefreshListener.TOPIC)
        listener.refreshRequested(configuration, reason, updatedDocument)
        listener.afterRefreshRequested(configuration, reason, updatedDocument)
    }
}
