// Stand-in for the IntelliJ Platform: a project is a folder opened in the IDE, with its message bus and its services.
package com.intellij.openapi.project

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.MessageBus
import java.util.concurrent.ConcurrentHashMap

interface DumbAware

class Project internal constructor(val basePath: String) : Disposable {
    val messageBus = MessageBus()
    private val services = ConcurrentHashMap<Class<*>, Any>()

    @Volatile
    var isDisposed = false
        private set

    /** The service of the class, created with the project on first request. */
    fun <T : Any> getService(serviceClass: Class<T>): T =
        serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getConstructor(Project::class.java).newInstance(this) })

    override fun dispose() {
        isDisposed = true
        services.values.filterIsInstance<Disposable>().forEach(Disposer::dispose)
    }
}

fun Project.guessProjectDir(): VirtualFile? = LocalFileSystem.getInstance().findFileByPath(basePath)

class ProjectManager private constructor() {
    fun loadAndOpenProject(filePath: String): Project = Project(filePath)

    fun closeAndDispose(project: Project): Boolean {
        Disposer.dispose(project)
        return true
    }

    companion object {
        private val instance = ProjectManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
