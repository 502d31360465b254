// Stand-in for the IntelliJ Platform: the virtual file system over java.nio paths; each operation fires the file events before and after.
package com.intellij.openapi.vfs

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.newvfs.BulkFileListener
import com.intellij.openapi.vfs.newvfs.events.*
import com.intellij.util.messages.Topic
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

class VirtualFile internal constructor(private var nioPath: Path, val isDirectory: Boolean) {
    fun toNioPath(): Path = nioPath
    val path: String get() = nioPath.toString()
    val name: String get() = nioPath.fileName.toString()
    val extension: String? get() = name.substringAfterLast('.', "").ifEmpty { null }
    val isInLocalFileSystem: Boolean get() = true // the stand-in's only file system is the local one
    val parent: VirtualFile? get() = nioPath.parent?.let { LocalFileSystem.getInstance().findFileByPath(it.toString()) }

    fun findChild(name: String) = LocalFileSystem.getInstance().findFileByPath(nioPath.resolve(name).toString())

    fun contentsToByteArray(): ByteArray = Files.readAllBytes(nioPath)

    /**
     * No change in this class checks for a write action, which the IntelliJ Platform requires
     * around every change of a virtual file.
     */
    fun setBinaryContent(content: ByteArray) =
        changed(VFileContentChangeEvent(null, this)) { Files.write(nioPath, content) }

    fun createChildData(requestor: Any?, name: String): VirtualFile =
        changed(VFileCreateEvent(requestor, this, name, false)) { Files.createFile(nioPath.resolve(name)) }.let { findChild(name)!! }

    fun rename(requestor: Any?, newName: String) =
        changed(VFilePropertyChangeEvent(requestor, this, PROP_NAME, name, newName)) { moveTo(nioPath.resolveSibling(newName)) }

    fun move(requestor: Any?, newParent: VirtualFile) =
        changed(VFileMoveEvent(requestor, this, parent!!, newParent)) { moveTo(newParent.nioPath.resolve(name)) }

    fun delete(requestor: Any?) = changed(VFileDeleteEvent(requestor, this)) {
        nioPath.toFile().deleteRecursively()
        LocalFileSystem.getInstance().files.remove(nioPath)
    }

    /** Moves the file, and the files below a folder with it, as their paths follow their parent's in the IDE. */
    private fun moveTo(target: Path) {
        val source = nioPath
        Files.move(source, target)
        val files = LocalFileSystem.getInstance().files
        for (file in (files.values.filter { it.nioPath.startsWith(source) } + this).toSet()) {
            files.remove(file.nioPath)
            file.nioPath = target.resolve(source.relativize(file.nioPath))
            files[file.nioPath] = file
        }
    }

    private fun <T> changed(event: VFileEvent, operation: () -> T): T {
        val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(VirtualFileManager.VFS_CHANGES)
        publisher.before(listOf(event))
        return operation().also { publisher.after(listOf(event)) }
    }

    companion object {
        const val PROP_NAME = "name"
    }
}

class LocalFileSystem private constructor() {
    internal val files = ConcurrentHashMap<Path, VirtualFile>()

    fun findFileByPath(path: String): VirtualFile? {
        val nioPath = Path.of(path).toAbsolutePath().normalize()
        // The disk is checked on each call here, while the platform's findFileByPath can miss a
        // file made outside the IDE until a refresh or refreshAndFindFileByPath.
        return if (Files.exists(nioPath)) files.computeIfAbsent(nioPath) { VirtualFile(it, Files.isDirectory(it)) } else null
    }

    companion object {
        private val instance = LocalFileSystem()

        @JvmStatic
        fun getInstance() = instance
    }
}

class VirtualFileManager private constructor() {
    /** The file of a `file:` URL; null for any other URL, as for a file that does not exist. */
    fun findFileByUrl(url: String): VirtualFile? =
        if (url.startsWith("file:")) LocalFileSystem.getInstance().findFileByPath(Path.of(URI(url)).toString()) else null

    companion object {
        @JvmField
        val VFS_CHANGES = Topic.create("VFS changes", BulkFileListener::class.java)

        private val instance = VirtualFileManager()

        @JvmStatic
        fun getInstance() = instance
    }
}
