package com.solvonex.memasik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MemasikApplication is not in the build yet
public class ResourcesTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void screenLayoutsHoldTheViewTypesTheirScreensCastTo() {
        View post = inflate(R.layout.activity_post);
        assertTrue(post.findViewById(R.id.content_frame) instanceof RelativeLayout);
        assertTrue(post.findViewById(R.id.flex_layout) instanceof com.google.android.flexbox.FlexboxLayout);
        assertTrue(post.findViewById(R.id.video_view) instanceof StyledPlayerView);
        assertTrue(post.findViewById(R.id.tv_caption) instanceof AutoCompleteTextView);

        View message = inflate(R.layout.item_message);
        assertTrue(message.findViewById(R.id.msg_layout) instanceof com.solvonex.memasik.view.FlexboxLayout);
        assertTrue(message.findViewById(R.id.container) instanceof LinearLayout);
        assertTrue(message.findViewById(R.id.image_layout).getLayoutParams() instanceof LinearLayout.LayoutParams);
    }

    @Test
    public void editorArtDecodesAsTheCodeCastsIt() {
        assertTrue(ContextCompat.getDrawable(context, R.drawable.editor_border) instanceof NinePatchDrawable);
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark));
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark_close));
    }

    @Test
    public void spannedStringsEndWithTheWordsTheShopUnderlines() {
        assertTrue(context.getString(R.string.If_you_want_to).endsWith(context.getString(R.string.Sign_in)));
        assertTrue(context.getString(R.string.sign_in_prompt).endsWith(context.getString(R.string.sign_in)));
        assertTrue(context.getString(R.string.not_enough_coins, 35).contains("35"));
        assertEquals("3 hours ago", context.getResources().getQuantityString(R.plurals.hours_plurals, 3, 3));
    }
}
