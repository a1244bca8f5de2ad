/*
 * Turns a finger lift on a TextView into a link tap. The touch point is mapped to a character
 * offset and the first ClickableSpan there is found. If the span's text is a valid URL,
 * onLinkClick receives that text, and then the span's own onClick runs.
 */
package app.api.mapper;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.URLUtil;
import android.widget.TextView;

public abstract class LinkTouchMovementMethod extends LinkMovementMethod {

  public abstract void onLinkClick(String url);

  @Override
  public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    // Only ACTION_UP is handled here; down and move events keep LinkMovementMethod's behavior.
    if (event.getAction() != MotionEvent.ACTION_UP) {
      return super.onTouchEvent(widget, buffer, event);
    }
    // Converts view coordinates to layout coordinates by removing padding and adding the current
    // scroll.
    int x = (int) event.getX();
    int y = (int) event.getY();
    x -= widget.getTotalPaddingLeft();
    y -= widget.getTotalPaddingTop();
    x += widget.getScrollX();
    y += widget.getScrollY();
    Layout layout = widget.getLayout();
    int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
    ClickableSpan[] links = buffer.getSpans(off, off, ClickableSpan.class);
    if (links.length != 0) {
      ClickableSpan link = links[0];
      if (URLUtil.isValidUrl(buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString())) {
        CharSequence url = buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link));
        this.onLinkClick(url.toString());
      }
      link.onClick(widget);
    }

    // An up event is consumed even when no span lies under it.
    return true;
  }
}
