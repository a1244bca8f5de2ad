package com.solvonex.memasik;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The fragment and list-row layouts hold the view types that their fragments and holders cast to. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // MemasikApplication is not in the build yet
public class FragmentLayoutsTest {

    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

    private View inflate(int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

    @Test
    public void layoutsHoldTheTypesTheirCodeCastsTo() {
        // setupProgress(RelativeLayout) receives the root or a named view of these layouts
        for (int layout : new int[]{R.layout.fragment_followers, R.layout.fragment_messages, R.layout.activity_notifications,
                R.layout.fragment_search, R.layout.fragment_sticker_pack, R.layout.meme_posts, R.layout.fragment_shop}) {
            assertTrue(inflate(layout) instanceof RelativeLayout);
        }
        assertTrue(inflate(R.layout.fragment_shop).findViewById(R.id.coin_market_progress_layout) instanceof RelativeLayout);
        assertTrue(inflate(R.layout.fragment_saved_posts).findViewById(R.id.saved_posts_root) instanceof RelativeLayout);
        assertTrue(inflate(R.layout.activity_profile).findViewById(R.id.profile_activity_root) instanceof RelativeLayout);
        // the post holder resizes its image through ConstraintLayout params; the sticker cell through RelativeLayout ones
        assertTrue(inflate(R.layout.item_post).findViewById(R.id.post_image).getLayoutParams() instanceof ConstraintLayout.LayoutParams);
        assertTrue(inflate(R.layout.item_sticker_list).findViewById(R.id.image_item_select).getLayoutParams() instanceof RelativeLayout.LayoutParams);
        // TagGroup, CountryCodeAdapter and ArrayAdapter rows use the row root itself as the TextView
        for (int layout : new int[]{R.layout.item_tag, R.layout.country_code_layout, R.layout.item_text}) {
            assertTrue(inflate(layout) instanceof TextView);
        }
    }
}
