// Stand-in for the IntelliJ Platform: what adds intentions to those that the IDE shows for the caret.
package com.intellij.codeInsight.daemon.impl

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile

interface IntentionMenuContributor {
    fun collectActions(hostEditor: Editor, hostFile: PsiFile, intentions: ShowIntentionsPass.IntentionsInfo, passIdToShowIntentionsFor: Int, offset: Int)
}

class ShowIntentionsPass {
    class IntentionsInfo {
        val intentionsToShow = mutableListOf<HighlightInfo.IntentionActionDescriptor>()
    }
}

class HighlightInfo {
    /**
     * This stub drops options and displayName, which IntelliJ keeps.
     */
    class IntentionActionDescriptor(val action: IntentionAction, options: List<IntentionAction>?, displayName: String?)
}
