// Stand-in for the IntelliJ Platform: the file of a project as the code insight sees it.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile internal constructor(val project: Project, val virtualFile: VirtualFile)

class PsiManager private constructor(private val project: Project) {
    fun findFile(file: VirtualFile): PsiFile? = if (file.isDirectory) null else PsiFile(project, file)

    companion object {
        @JvmStatic
        fun getInstance(project: Project) = PsiManager(project)
    }
}
