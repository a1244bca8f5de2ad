package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.fragment.SavedPostsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import storage.AppPreferences;

/** Saved memes, opened from the drawer: the Post tab lists the posts saved to favourites. */
@RunWith(RobolectricTestRunner.class)
public class SavedMemeActivityTest {

    @Test
    public void aPostSavedToFavouritesIsListedAndSharingItOpensItsDetails() throws Exception {
        Members.me("pia");
        AccountResponse quinn = Members.signedUp("quinn");
        Post post = PromoteActivityTest.loaded(Members.post(quinn, "quinn's meme"));
        new AppPreferences(RuntimeEnvironment.getApplication()).addFavoritePost(post);

        SavedMemeActivity activity = Robolectric.buildActivity(SavedMemeActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.memes_view_pager)).setCurrentItem(1);
        RecyclerView grid = null;
        for (androidx.fragment.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SavedPostsFragment && page.getArguments().getInt("page_num") == 1) grid = page.getView().findViewById(R.id.saved_image_list);
        }
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.saved_share).performClick();

        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(post.getId(), details.getIntExtra("post_id", 0));
    }
}
