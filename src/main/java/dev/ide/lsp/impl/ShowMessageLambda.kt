/*
 * Shows a language server's window message either as an IDE notification or as a modal dialog,
 * depending on the display type passed in. Notifications go to the ShowMessage group of the UI
 * support and are bound to the handler's project. Dialogs use the group name as their title.
 */
package dev.ide.lsp.impl

import com.intellij.notification.NotificationType
import com.intellij.openapi.ui.Messages
import dev.j_a.ide.lsp.api.descriptor.customization.ClientWindowUserInterfaceSupport
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

internal class ShowMessageLambda(
    private val param: MessageParams,
    private val messageDisplayType: ClientWindowUserInterfaceSupport.MessageDisplayType,
    private val windowUserInterfaceSupport: ClientWindowUserInterfaceSupport,
    private val notificationGroupName: String,
    private val handler: WindowMessageHandler
) {
    fun show() {
        val icon = MessageIcons.iconFor(param.type)
        if (messageDisplayType == ClientWindowUserInterfaceSupport.MessageDisplayType.Notification) {
            // Only Error and Warning get their own severity, and every other type, such as Info or
            // Log, becomes INFORMATION.
            val type = when (param.type) {
                MessageType.Error -> NotificationType.ERROR
                MessageType.Warning -> NotificationType.WARNING
                else -> NotificationType.INFORMATION
            }
            windowUserInterfaceSupport
                .getMessageGroup(ClientWindowUserInterfaceSupport.LanguageServerMessageGroupType.ShowMessage)
                .createNotification(notificationGroupName, param.message, type)
                .notify(handler.project)
        } else {
            // The icon picked from the message type is used only here.
            Messages.showMessageDialog(handler.project, param.message, notificationGroupName, icon)
        }
    }
}
