// Stand-in for the IntelliJ Platform: message and input dialogs (JOptionPane), answered by the test dialogs where a test set them.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

interface InputValidator

fun interface TestDialog {
    fun show(message: String): Int
}

fun interface TestInputDialog {
    fun show(message: String): String?
}

object TestDialogManager {
    @JvmStatic
    var testDialog: TestDialog? = null

    @JvmStatic
    var testInputDialog: TestInputDialog? = null
}

object Messages {
    @JvmStatic
    fun getErrorIcon(): Icon = UIManager.getIcon("OptionPane.errorIcon")

    @JvmStatic
    fun getWarningIcon(): Icon = UIManager.getIcon("OptionPane.warningIcon")

    @JvmStatic
    fun getInformationIcon(): Icon = UIManager.getIcon("OptionPane.informationIcon")

    @JvmStatic
    fun showMessageDialog(project: Project?, message: String, title: String, icon: Icon?) {
        showDialog(project, message, title, arrayOf("OK"), 0, icon)
    }

    @JvmStatic
    fun showDialog(project: Project?, message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int =
        TestDialogManager.testDialog?.show(message) ?: JOptionPane.showOptionDialog(
            null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, icon, options, options.getOrNull(defaultOptionIndex)
        )

    /**
     * The validator is ignored here, while the platform checks the input with it before the dialog
     * accepts it.
     */
    @JvmStatic
    fun showInputDialog(project: Project?, message: String, title: String, icon: Icon?, initialValue: String?, validator: InputValidator?): String? {
        TestDialogManager.testInputDialog?.let { return it.show(message) }
        return JOptionPane.showInputDialog(null, message, title, JOptionPane.PLAIN_MESSAGE, icon, null, initialValue) as String?
    }
}
