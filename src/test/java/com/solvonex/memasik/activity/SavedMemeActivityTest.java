/*
 * Tests SavedMemeActivity's two pages: page 0 lists memes stored on the device through ImageStore,
 * and page 1 lists posts added to favourites in AppPreferences. Content is put in place first,
 * either by the export test's saved helper or by favouriting a post read back with
 * PromoteActivityTest.loaded. shareFirst then selects the first cell of a page and taps share, and
 * the test checks the intent started next. The last test runs the drawer path from the wall and
 * back, handing each screen's result on by hand in the order the activities would return them.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.fragment.SavedPostsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import app.api.mapper.ImageStore;
import storage.AppPreferences;

/** Saved memes, opened from the drawer: the Editor tab lists the memes saved, the Post tab the posts saved to favourites. */
@RunWith(RobolectricTestRunner.class)
public class SavedMemeActivityTest {

    @Test
    public void aPostSavedToFavouritesIsListedAndSharingItOpensItsDetails() throws Exception {
        // The viewer signs in apart from the author, so the favourite is another member's post.
        Members.me("pia");
        AccountResponse quinn = Members.signedUp("quinn");
        Post post = PromoteActivityTest.loaded(Members.post(quinn, "quinn's meme"));
        // The post is favourited straight into preferences, so the Post tab already has one entry
        // when the screen opens.
        new AppPreferences(RuntimeEnvironment.getApplication()).addFavoritePost(post);

        SavedMemeActivity activity = Robolectric.buildActivity(SavedMemeActivity.class).setup().get();
        shareFirst(activity, 1);

        Intent details = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PostDetailsActivity.class.getName(), details.getComponent().getClassName());
        // Sharing a favourite starts no writer; it opens that post's details, identified by the
        // post's id.
        assertEquals(post.getId(), details.getIntExtra("post_id", 0));
    }

    @Test
    public void aMemeSavedOnTheExportScreenIsListedAndSharingItOpensAPost() throws Exception {
        ExportActivityTest.saved();

        SavedMemeActivity activity = Robolectric.buildActivity(SavedMemeActivity.class).setup().get();
        shareFirst(activity, 0);

        Intent post = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), post.getComponent().getClassName());
        // Sharing a device meme starts the post writer. Its image extra must be the first path
        // that ImageStore lists.
        assertEquals(ImageStore.listMemasikImages(activity).get(0), post.getStringExtra("image"));
    }

    @Test
    public void deletingASavedMemeTakesItOffTheGrid() throws Exception {
        ExportActivityTest.saved();
        SavedMemeActivity activity = Robolectric.buildActivity(SavedMemeActivity.class).setup().get();
        // shareFirst is used here for the selection it makes, and the trash button then removes
        // that selected meme.
        shareFirst(activity, 0);
        // instantiateItem on a page that already exists hands back the fragment created for page
        // 0, which gives the grid without scanning the fragment manager.
        RecyclerView grid = ((SavedPostsFragment) activity.pagerAdapter.instantiateItem(
                activity.findViewById(R.id.memes_view_pager), 0)).getView().findViewById(R.id.saved_image_list);
        activity.findViewById(R.id.saved_trash).performClick();

        // The grid empties only after the tap has returned, so the adapter is polled until it has
        // no items. The test then checks that the image is gone from storage as well.
        StartApp.waitFor("the deleted meme to leave the grid", () -> grid.getAdapter().getItemCount() == 0);
        assertEquals(0, ImageStore.listMemasikImages(activity).size());
    }

    @Test
    public void postingASavedMemeFromTheDrawerTakesTheWallToTheNewTabWithNoSecondWriter() throws Exception {
        Members.me("rosa");
        ExportActivityTest.saved();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        NewNavigationActivity wall = com.solvonex.memasik.fragment.WallFragmentTest.openWall();
        wall.findViewById(R.id.saved).performClick();
        Intent opened;
        // The wall can start other intents first, some with no component. The loop skips them
        // until it reaches the saved-memes screen's intent.
        do opened = Shadows.shadowOf(wall).getNextStartedActivity();
        while (opened.getComponent() == null || !SavedMemeActivity.class.getName().equals(opened.getComponent().getClassName()));
        // The screen is built from the wall's own intent, so it carries whatever extras the drawer
        // put on it.
        SavedMemeActivity activity = Robolectric.buildActivity(SavedMemeActivity.class, opened).setup().get();
        shareFirst(activity, 0);
        // The writer answers as it does once the post is made.
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent("post_create"));
        // The saved screen's final result code and data go back to the wall under the intent it
        // was started with, as the system would deliver them.
        Shadows.shadowOf(wall).receiveResult(opened, Shadows.shadowOf(activity).getResultCode(), Shadows.shadowOf(activity).getResultIntent());

        // Only the launcher's own permission request may follow, no screen of the app.
        for (Intent next; (next = Shadows.shadowOf(wall).getNextStartedActivity()) != null; ) assertNull(next.getComponent());
        // Index 3 of the wall pager is the tab the test name calls New. The post_create answer
        // passed back must leave the wall there.
        assertEquals(3, ((ViewPager) wall.findViewById(R.id.memes_wall_view_pager)).getCurrentItem());
    }

    /** Selects the first meme of the tab and taps share. */
    private static void shareFirst(SavedMemeActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.memes_view_pager)).setCurrentItem(tab);
        // Each page is a fragment carrying a page_num argument, and the one that matches the
        // requested tab supplies the grid. If none matches, grid stays null and the click below
        // fails the test.
        RecyclerView grid = null;
        for (androidx.fragment.app.Fragment page : activity.getSupportFragmentManager().getFragments()) {
            if (page instanceof SavedPostsFragment && page.getArguments().getInt("page_num") == tab) grid = page.getView().findViewById(R.id.saved_image_list);
        }
        // The first tap selects the cell; share then acts on that selection.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        activity.findViewById(R.id.saved_share).performClick();
    }
}
