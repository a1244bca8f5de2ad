/*
 * Only forwards the context and editable flag to StickerView.
 */
package app.editor;

import android.content.Context;

public class DoodleCanvasView extends StickerView {
    public DoodleCanvasView(Context context, boolean editable) {
        super(context, editable);
    }
}
