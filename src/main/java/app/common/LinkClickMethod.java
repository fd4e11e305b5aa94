/*
 * Intercepts taps on links in a TextView. On finger lift it maps the touch point to a character
 * offset and, if a URLSpan covers that offset, passes its URL to the subclass's onLinkClicked.
 * Every other touch action goes to the default LinkMovementMethod handling.
 */
package app.common;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public abstract class LinkClickMethod extends LinkMovementMethod {
    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP)
            return super.onTouchEvent(widget, buffer, event);

        int x = (int) event.getX();
        int y = (int) event.getY();

        // Converts view coordinates to layout coordinates: padding is subtracted and scroll
        // offsets are added, so taps on scrolled text still hit the right character.
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();

        x += widget.getScrollX();
        y += widget.getScrollY();

        Layout layout = widget.getLayout();
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);

        URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
        if (link.length != 0)
            onLinkClicked(link[0].getURL());

        // Returns true on every finger lift, link or not, which consumes the event.
        return true;
    }


    public abstract void onLinkClicked(String url);

}
