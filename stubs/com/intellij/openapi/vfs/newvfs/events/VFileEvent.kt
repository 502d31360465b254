// Stand-in for the IntelliJ Platform: the events of the virtual file system.
package com.intellij.openapi.vfs.newvfs.events

import com.intellij.openapi.vfs.VirtualFile

abstract class VFileEvent(val requestor: Any?) {
    abstract val path: String
    abstract val file: VirtualFile?
}

class VFileCreateEvent(requestor: Any?, val parent: VirtualFile, val childName: String, val isDirectory: Boolean) : VFileEvent(requestor) {
    override val path = parent.toNioPath().resolve(childName).toString()
    override val file get() = parent.findChild(childName)
}

class VFileDeleteEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
    override val path = file.path
}

class VFileContentChangeEvent(requestor: Any?, override val file: VirtualFile) : VFileEvent(requestor) {
    override val path = file.path
}

class VFileMoveEvent(requestor: Any?, override val file: VirtualFile, val oldParent: VirtualFile, val newParent: VirtualFile) : VFileEvent(requestor) {
    val oldPath = oldParent.toNioPath().resolve(file.name).toString()
    val newPath = newParent.toNioPath().resolve(file.name).toString()
    override val path = newPath
}

class VFilePropertyChangeEvent(
    requestor: Any?,
    override val file: VirtualFile,
    val propertyName: String,
    val oldValue: Any?,
    val newValue: Any?,
) : VFileEvent(requestor) {
    val isRename get() = propertyName == VirtualFile.PROP_NAME
    val oldPath = file.path
    val newPath = if (isRename) file.toNioPath().resolveSibling(newValue.toString()).toString() else oldPath
    override val path = oldPath
}
