/*
 * Hooks into LinkMovementMethod's touch handling so subclasses decide what a tapped link does.
 * Only the finger lift is intercepted, and every other action keeps the base behaviour.
 */
package de.alvenor.videoapp.global.helper;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

// Passes the URL of a tapped link to onLinkClick instead of opening it
public abstract class TextViewLinkHandler extends LinkMovementMethod {

    public abstract void onLinkClick(String url);

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {

        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {

            int x = (int) event.getX();
            int y = (int) event.getY();

            // Subtracting the padding and adding the scroll turns the touch point into layout
            // coordinates, which the line and offset lookups need.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // A zero-width range returns the spans that cover that character offset; when several
            // overlap, only the first URL is used.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0) {
                onLinkClick(link[0].getURL());
            }

            // Every lift is consumed, link or not, so the base class never opens the link itself.
            return true;

        } else {
            return super.onTouchEvent(widget, buffer, event);
        }
    }
}
