package de.telbenor.text.spans

import android.text.TextPaint
import android.text.style.URLSpan

/**
 * A link that keeps the link colour but is not underlined.
 */
class UrlSpanNoUnderline(url: String) : URLSpan(url) {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
