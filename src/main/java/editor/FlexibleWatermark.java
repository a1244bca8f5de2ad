/*
 * Each create method sets the shared picture and caption views, and render then measures the view
 * at its natural size, lays it out and draws it into a new bitmap. Because this one view is
 * reused, each call overwrites the text and image visibility left by the call before it.
 */
package editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvonex.memasik.R;

/**
 * Renders the editor's watermarks from the flexible_watermark view: a picture (avatar or logo)
 * beside a text (nickname or hint), drawn into a bitmap.
 */
public class FlexibleWatermark {
    private final View view;
    private final ImageView image;
    private final TextView text;
    private boolean brandingVisible = true;

    public FlexibleWatermark(View view) {
        this.view = view;
        this.image = view.findViewById(R.id.iv_watermark_image);
        this.text = view.findViewById(R.id.tv_watermark_text);
    }

    /** With branding off (premium), the logo watermark shows the nickname alone. */
    public void setBrandingVisible(boolean visible) {
        this.brandingVisible = visible;
    }

    public Bitmap createAvatarWatermark(String nickname, Bitmap avatar) {
        image.setImageBitmap(avatar);
        return render(nickname, true);
    }

    public Bitmap createLogoWatermark(String nickname, Drawable logo) {
        image.setImageDrawable(logo);
        return render(nickname, brandingVisible);
    }

    public Bitmap createNicknameWatermark(String nickname) {
        // Nickname and choose watermarks hide the picture but do not clear it, so the last image
        // set stays inside the hidden view.
        return render(nickname, false);
    }

    public Bitmap createChooseWatermark(String hint) {
        return render(hint, false);
    }

    private Bitmap render(String caption, boolean withImage) {
        text.setText(caption);
        image.setVisibility(withImage ? View.VISIBLE : View.GONE);
        // Measuring with UNSPECIFIED on both axes lets the view take the size its content asks
        // for: a view that measures 120 by 40 pixels gives a 120 by 40 bitmap.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        // Clamping to 1 keeps createBitmap from throwing when the view measures zero wide or zero
        // high.
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
