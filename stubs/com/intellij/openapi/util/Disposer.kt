// Stand-in for the IntelliJ Platform: the tree of disposables, each disposed with its parent.
package com.intellij.openapi.util

import com.intellij.openapi.Disposable
import java.util.IdentityHashMap

object Disposer {
    private val children = IdentityHashMap<Disposable, MutableList<Disposable>>()

    @JvmStatic
    fun newDisposable(): Disposable = object : Disposable {
        override fun dispose() {}
    }

    @JvmStatic
    fun register(parent: Disposable, child: Disposable) {
        synchronized(children) { children.getOrPut(parent, ::mutableListOf).add(child) }
    }

    /**
     * Unlike IntelliJ, children disposed first are disposed again by their parent.
     */
    @JvmStatic
    fun dispose(disposable: Disposable) {
        synchronized(children) { children.remove(disposable) }?.asReversed()?.forEach(::dispose)
        disposable.dispose()
    }
}
