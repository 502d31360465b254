package dev.ide.lsp.impl

import com.intellij.openapi.ui.Messages
import org.eclipse.lsp4j.MessageType
import javax.swing.Icon

object MessageIcons {
    /** The icon of a message dialog for the message type. */
    fun iconFor(type: MessageType): Icon = when (type) {
        // Error and Warning have their own icons; Info, Log and every other type get the
        // information icon.
        MessageType.Error -> Messages.getErrorIcon()
        MessageType.Warning -> Messages.getWarningIcon()
        else -> Messages.getInformationIcon()
    }
}
