package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

internal class ShowMessageLambda(
    private val param: MessageParams,
    private val messageDisplayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    private val lspClientImpl: ClientWindowUserInterfaceSupport,
    private val notificationGroupName: String,
    private val locking: WindowMessageHandler
) {
    fun show() {
        val level = MessageIcons.iconFor(WindowMessageHandler.Companion, param.type)
        if (messageDisplayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
            val type = when (param.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }
            lspClientImpl
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
                .createNotification(notificationGroupName, param.message, type)
                .notify(locking.project)
        } else {
            Messages.showMessageDialog(locking.project, param.message, notificationGroupName, level)
        }
    }
}
