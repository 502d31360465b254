// Stand-in for the IntelliJ Platform: told of the file events before and after they happen.
package com.intellij.openapi.vfs.newvfs

import com.intellij.openapi.vfs.newvfs.events.VFileEvent

interface BulkFileListener {
    fun before(events: List<VFileEvent>) {}

    fun after(events: List<VFileEvent>) {}
}
