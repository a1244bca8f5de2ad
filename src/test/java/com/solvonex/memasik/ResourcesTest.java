/*
 * Inflates layouts and loads drawables, fonts, assets and strings under the app theme, and asserts
 * that each has the view type, layout params, decoding or text that the screens' code casts to or
 * builds on. A mismatch in any of these would otherwise show up only when that screen ran. The
 * four tests cover screen layouts, editor art and fonts, strings whose endings get spanned, and
 * fragment and row layouts.
 */
package com.solvonex.memasik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.NinePatchDrawable;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * The themed wrapper lets theme attributes in the layouts resolve during inflation; a bare
     * application context can fail on them.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        // With a null parent, inflate returns the layout's own root view, which the root-type
        // checks below rely on.
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void screenLayoutsHoldTheViewTypesTheirScreensCastTo() {
        // Each lookup checks the exact class behind an id, since the screen casts that view to
        // this class.
        View post = inflate(R.layout.activity_post);
        assertTrue(post.findViewById(R.id.content_frame) instanceof RelativeLayout);
        assertTrue(post.findViewById(R.id.flex_layout) instanceof com.google.android.flexbox.FlexboxLayout);
        assertTrue(post.findViewById(R.id.video_view) instanceof StyledPlayerView);
        assertTrue(post.findViewById(R.id.tv_caption) instanceof AutoCompleteTextView);

        View navigation = inflate(R.layout.activity_navigation);
        // Here the root itself, not a child, must be the DrawerLayout.
        assertTrue(navigation instanceof androidx.drawerlayout.widget.DrawerLayout);
        assertTrue(navigation.findViewById(R.id.navigation_view_pager) instanceof com.solvonex.memasik.view.SwipeViewPager);
        assertTrue(navigation.findViewById(R.id.navigation_root) instanceof RelativeLayout);

        View message = inflate(R.layout.item_message);
        // Two different FlexboxLayout classes are checked: the library's one in the post screen
        // and the app's own view class in message rows.
        assertTrue(message.findViewById(R.id.msg_layout) instanceof com.solvonex.memasik.view.FlexboxLayout);
        assertTrue(message.findViewById(R.id.container) instanceof LinearLayout);
        // A view's layout params type follows its parent, so this asserts that image_layout sits
        // directly inside a LinearLayout.
        assertTrue(message.findViewById(R.id.image_layout).getLayoutParams() instanceof LinearLayout.LayoutParams);
    }

    @Test
    public void editorArtDecodesAsTheCodeCastsIt() {
        // editor_border must be a nine-patch image, or it would not load as a NinePatchDrawable.
        assertTrue(ContextCompat.getDrawable(context, R.drawable.editor_border) instanceof NinePatchDrawable);
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark));
        assertNotNull(BitmapFactory.decodeResource(context.getResources(), R.drawable.watermark_close));
        // Font indexes 1 to 10 each go through AppResources.getFontResource, and every resource it
        // returns must load as a font.
        for (int i = 1; i <= 10; i++) {
            assertNotNull(androidx.core.content.res.ResourcesCompat.getFont(context, app.api.mapper.AppResources.getFontResource(i)));
        }
        // impact.ttf is read from assets rather than res, so it is checked by its asset file name.
        assertNotNull(android.graphics.Typeface.createFromAsset(context.getAssets(), "impact.ttf"));
    }

    @Test
    public void spannedStringsEndWithTheWordsTheShopUnderlines() {
        // endsWith checks that the short link word is the tail of the longer sentence, where its
        // span will be placed.
        assertTrue(context.getString(R.string.If_you_want_to).endsWith(context.getString(R.string.Sign_in)));
        assertTrue(context.getString(R.string.sign_in_prompt).endsWith(context.getString(R.string.sign_in)));
        // not_enough_coins takes a format argument, and the number passed, 35, must appear in the
        // result.
        assertTrue(context.getString(R.string.not_enough_coins, 35).contains("35"));
        // For quantity 3 the English plural rules pick the other form, and the second 3 fills its
        // placeholder.
        assertEquals("3 hours ago", context.getResources().getQuantityString(R.plurals.hours_plurals, 3, 3));
    }

    @Test
    public void fragmentAndRowLayoutsHoldTheTypesTheirCodeCastsTo() {
        // setupProgress(RelativeLayout) receives the root or a named view of these layouts
        for (int layout : new int[]{R.layout.fragment_followers, R.layout.fragment_messages, R.layout.activity_notifications,
                R.layout.fragment_search, R.layout.fragment_sticker_pack, R.layout.meme_posts, R.layout.fragment_shop}) {
            // Every root in this list must be a RelativeLayout, because it is handed to
            // setupProgress as one.
            assertTrue(inflate(layout) instanceof RelativeLayout);
        }
        assertTrue(inflate(R.layout.fragment_shop).findViewById(R.id.coin_market_progress_layout) instanceof RelativeLayout);
        assertTrue(inflate(R.layout.fragment_saved_posts).findViewById(R.id.saved_posts_root) instanceof RelativeLayout);
        assertTrue(inflate(R.layout.activity_profile).findViewById(R.id.profile_activity_root) instanceof RelativeLayout);
        // the post holder resizes its image through ConstraintLayout params; the sticker cell through RelativeLayout ones
        assertTrue(inflate(R.layout.item_post).findViewById(R.id.post_image).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        // As with the post image above, the params class shows the parent type: the sticker cell's
        // image must sit directly in a RelativeLayout.
        assertTrue(inflate(R.layout.item_sticker_list).findViewById(R.id.image_item_select).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        View giveaway = inflate(R.layout.item_giveaway);
        assertTrue(giveaway.findViewById(R.id.post_image).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        assertTrue(giveaway.findViewById(R.id.post_video) instanceof StyledPlayerView);
        // Identity comparison: the video view's direct parent must be the main_media_frame view
        // itself.
        assertTrue(giveaway.findViewById(R.id.post_video).getParent() == giveaway.findViewById(R.id.main_media_frame));
        // TagGroup, CountryCodeAdapter and ArrayAdapter rows use the row root itself as the TextView
        for (int layout : new int[]{R.layout.item_tag, R.layout.country_code_layout, R.layout.item_text}) {
            // inflate returns the root, so the root view itself must be a TextView.
            assertTrue(inflate(layout) instanceof TextView);
        }
        // A TextView has no children, so this lookup succeeds only if the root view of item_text
        // carries the textView id itself.
        assertTrue(inflate(R.layout.item_text).findViewById(R.id.textView) instanceof TextView); // AutoSuggestAdapter's lookup
    }
}
