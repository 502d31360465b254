/*
 * Converts between document offsets, which are UTF-16 char indices, and protocol positions, whose
 * character count is measured in the encoding a server chose. Both directions walk the line one
 * code point at a time from its start and add that code point's width in the encoding's units.
 * rangeToTextRange applies toOffset to both ends of a range.
 */
package dev.j_a.ide.lsp.positionEncoding

import com.intellij.openapi.editor.Document
import com.intellij.openapi.util.TextRange
import org.eclipse.lsp4j.Position
import org.eclipse.lsp4j.Range

/**
 * How the characters of a position count: in UTF-8 bytes, UTF-16 code units or code points.
 */
enum class PositionEncoding(val id: String) {
    UTF8("utf-8"), UTF16("utf-16"), UTF32("utf-32");

    /**
     * The width of one code point. For example, U+00E9 is 2 UTF-8 bytes, 1 UTF-16 unit and 1 code
     * point, while a code point above U+FFFF is 4, 2 and 1.
     */
    private fun units(codePoint: Int): Int = when (this) {
        UTF8 -> String(Character.toChars(codePoint)).toByteArray(Charsets.UTF_8).size
        UTF16 -> Character.charCount(codePoint)
        UTF32 -> 1
    }

    fun toPosition(document: Document, offset: Int): Position {
        val line = document.getLineNumber(offset)
        val text = document.charsSequence
        var column = 0
        var i = document.getLineStartOffset(line)
        while (i < offset) {
            val codePoint = Character.codePointAt(text, i)
            column += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return Position(line, column)
    }

    fun toOffset(document: Document, position: Position): Int {
        // A line past the last one clamps to the end of the document.
        if (position.line >= document.lineCount) return document.textLength
        val text = document.charsSequence
        val end = document.getLineEndOffset(position.line)
        var column = 0
        var i = document.getLineStartOffset(position.line)
        // The walk stops at the line end, so a column past it clamps to the end of the line. A
        // column that falls inside a multi-unit code point lands after that code point: UTF-8
        // column 1 on a leading é gives the offset just past the é.
        while (i < end && column < position.character) {
            val codePoint = Character.codePointAt(text, i)
            column += units(codePoint)
            i += Character.charCount(codePoint)
        }
        return i
    }

    companion object {
        /** The encoding that a server chose in its capabilities; UTF-16 where it names none. */
        fun of(id: String?): PositionEncoding = entries.firstOrNull { it.id == id } ?: UTF16
    }
}

fun rangeToTextRange(encoding: PositionEncoding, document: Document, range: Range): TextRange =
    TextRange(encoding.toOffset(document, range.start), encoding.toOffset(document, range.end))
