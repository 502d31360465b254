// Stand-in for the IntelliJ Platform: a range of offsets in a text.
package com.intellij.openapi.util

/**
 * No start-past-end check, unlike IntelliJ.
 */
open class TextRange(val startOffset: Int, val endOffset: Int) {
    fun subSequence(text: CharSequence): CharSequence = text.subSequence(startOffset, endOffset)
}
