/*
 * Decides how a server's window/showMessage messages reach the user. getMessageType picks a
 * display type for each message, getMessageGroup looks up the notification group by an enum's
 * group id, and showNotification hands the message, this object and a handler for the project to
 * ShowMessageLambda. Subclasses can override each of the three open methods.
 */
package dev.j_a.ide.lsp.api.descriptor.customization

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager
import com.intellij.openapi.project.Project
import dev.ide.lsp.impl.ShowMessageLambda
import dev.ide.lsp.impl.WindowMessageHandler
import org.eclipse.lsp4j.MessageParams
import org.eclipse.lsp4j.MessageType

/**
 * How the messages of a server are shown to the user.
 */
open class ClientWindowUserInterfaceSupport {
    enum class MessageDisplayType { Notification, Dialog, Suppressed }

    /**
     * Each groupId is the key that getMessageGroup passes to NotificationGroupManager.
     */
    enum class LanguageServerMessageGroupType(val groupId: String) {
        ShowMessage("Language Server Messages"),
        RenameError("Language Server Rename"),
    }

    /** How a `window/showMessage` is shown: log messages are not, the others as notifications. */
    open fun getMessageType(params: MessageParams): MessageDisplayType =
        if (params.type == MessageType.Log) MessageDisplayType.Suppressed else MessageDisplayType.Notification

    open fun getMessageGroup(type: LanguageServerMessageGroupType): NotificationGroup =
        NotificationGroupManager.getInstance().getNotificationGroup(type.groupId)

    open fun showNotification(project: Project, serverName: String, params: MessageParams) {
        // The display type is fixed to Notification here, whatever getMessageType would give for
        // params.
        ShowMessageLambda(params, MessageDisplayType.Notification, this, serverName, WindowMessageHandler(project)).show()
    }
}
