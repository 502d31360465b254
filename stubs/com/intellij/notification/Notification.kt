// Stand-in for the IntelliJ Platform: notifications, told on the project's message bus.
package com.intellij.notification

import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
    fun notify(project: Project?) {
        // With a null project this stub shows nothing, while the platform still posts the
        // notification for the whole application.
        project?.messageBus?.syncPublisher(Notifications.TOPIC)?.notify(this)
    }
}

fun interface Notifications {
    fun notify(notification: Notification)

    companion object {
        @JvmField
        val TOPIC = Topic.create("Notifications", Notifications::class.java)
    }
}

class NotificationGroup(val displayId: String) {
    fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager private constructor() {
    fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)

    companion object {
        private val instance = NotificationGroupManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
