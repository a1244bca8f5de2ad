/*
 * Clickable text span drawn without underline and in its own color; color 0 keeps the paint's
 * color, and subclasses supply onClick.
 */
package app.api.mapper;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

abstract class ColoredLinkSpan extends ClickableSpan {

  int color;

  public ColoredLinkSpan(int color) {
    this.color = color;
  }

  @Override
  public void updateDrawState(TextPaint ds) {
    ds.setUnderlineText(false);
    if (this.color != 0) {
      ds.setColor(this.color);
    }
  }
}
