/*
 * Html.fromHtml hands the tags it does not handle itself to handleTag while it builds the
 * Editable. An opening li ends the current line and leaves a zero-width mark at the end of the
 * text. The closing li ends the line again, takes the latest mark back out and lays a BulletSpan
 * from the mark's position to the end. A closing ul only ends the line.
 */
package de.telbenor.text.handlers

import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.style.BulletSpan
import org.xml.sax.XMLReader

/**
 * Gives list items a line of their own with a BulletSpan, for releases whose Html.fromHtml
 * ignores ul and li.
 */
class LiTagHandler : Html.TagHandler {

    /**
     * Marks where the open list item starts.
     */
    private class ListItemStart

    override fun handleTag(opening: Boolean, tag: String, output: Editable, xmlReader: XMLReader) {
        when (tag.lowercase()) {
            "ul" -> if (!opening) startNewLine(output)
            "li" -> if (opening) {
                startNewLine(output)
                output.setSpan(ListItemStart(), output.length, output.length, Spanned.SPAN_MARK_MARK)
            } else {
                startNewLine(output)
                // The last mark found is taken as the start of the item now closing; with no mark
                // the tag is ignored.
                val start = output.getSpans(0, output.length, ListItemStart::class.java).lastOrNull() ?: return
                val startIndex = output.getSpanStart(start)
                output.removeSpan(start)
                // An item with no text gets no bullet.
                if (startIndex < output.length) {
                    output.setSpan(BulletSpan(), startIndex, output.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    private fun startNewLine(output: Editable) {
        // Empty output gets no newline, so a list at the very start does not begin with a blank
        // line.
        if (output.isNotEmpty() && output[output.length - 1] != '\n') {
            output.append('\n')
        }
    }
}
