/*
 * Drives the image picker, EditorActivity, under Robolectric against MemasikServer. The picker is
 * opened from DrawActivity's buttons, from its deep link, or built on its own. StartApp.settle()
 * is called after each step that sets work going and before anything is asserted. pickFromLibrary
 * carries a full round trip: the click in DrawActivity records a start-for-result, the picker is
 * built from that intent, a row is tapped, and the picker's result intent is handed back to
 * DrawActivity, whose CanvasView then changes.
 */
package com.solvonex.memasik.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.activity.DrawActivity;
import com.solvonex.memasik.stub.server.MemasikServer;
import com.solvonex.memasik.view.drawing.CanvasView;

import org.junit.Test;

import app.editor.StickerView;
import storage.AppPreferences;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

/** The image picker as the meme editor opens it (request 1550). */
@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    /** Opens the picker through the editor's button, taps the library's asset at position and hands the result back. */
    private static void pickFromLibrary(DrawActivity draw, int button, int position) throws Exception {
        // The click must make DrawActivity start the picker for a result; Robolectric records that
        // start instead of launching anything, and the next line reads it back.
        draw.findViewById(button).performClick();
        ShadowActivity.IntentForResult opened = Shadows.shadowOf(draw).getNextStartedActivityForResult();
        // Pins the recorded start to the picker's request code, so a click that started some other
        // screen fails here rather than later.
        assertEquals(1550, opened.requestCode);
        // The picker is built from the very intent DrawActivity sent, so it gets the extras
        // DrawActivity chose for this button.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, opened.intent).setup().visible().get();
        StartApp.settle();
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so
        // position must be among the rows on screen after settling; otherwise this line throws a
        // NullPointerException.
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.cutout_list_image).performClick();
        // A tap on a library asset makes the picker set its result and finish; isFinishing is the
        // condition waitFor is given, and its text names the step if that never happens.
        StartApp.waitFor("the picker to hand back the asset", editor::isFinishing);
        // Passing the started intent lets Robolectric match the result to that start, so
        // DrawActivity receives request code 1550 with the picker's own result intent.
        Shadows.shadowOf(draw).receiveResult(opened.intent, Activity.RESULT_OK, Shadows.shadowOf(editor).getResultIntent());
    }

    @Test
    public void aLibraryTemplateBecomesTheCanvasAndALibraryStickerGoesOnIt() throws Exception {
        // Every test that loads the library starts the server first; only the photos test at the
        // end skips this.
        MemasikServer.start();
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class).setup().visible().get();
        StartApp.settle();
        CanvasView canvas = draw.findViewById(R.id.canvas_view);
        pickFromLibrary(draw, R.id.add_image_canvas, 0); // a template
        // The template becomes the canvas's background picture, not an item, which the next two
        // assertions check.
        StartApp.waitFor("the template on the canvas", () -> canvas.getBackgroundPicture() != null);
        assertNotNull(canvas.getBackgroundPicture());
        assertTrue(canvas.hasNoItems());

        pickFromLibrary(draw, R.id.gallery, 2); // with a picture on the canvas the library also offers stickers
        // A sticker, unlike a template, is added as an item and selected, so the selected view is
        // where it shows up.
        StartApp.waitFor("the sticker on the canvas", () -> canvas.getSelectedView() instanceof StickerView);
        assertTrue(canvas.getSelectedView() instanceof StickerView);
        assertEquals("sticker", ((StickerView) canvas.getSelectedView()).getType());
    }

    @Test
    public void aLibraryLinkWithAQueryShowsItsMatchesAndBackReturnsToTheWholeLibrary() throws Exception {
        MemasikServer.start();
        // The deep link asks DrawActivity to open the library with the query red, with no button
        // press.
        Intent link = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class).putExtra("deep_link", "library").putExtra("query", "red");
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, link).setup().get();
        StartApp.settle();
        // DrawActivity is not made visible, yet during setup it has already started the picker for
        // a result; that recorded intent carries the query on to the picker.
        Intent intent = Shadows.shadowOf(draw).getNextStartedActivityForResult().intent;
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().visible().get();
        StartApp.settle();
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        // Only one library asset matches red, so a single row shows the query was applied on
        // opening.
        assertEquals(1, list.getAdapter().getItemCount());

        // With a search showing, back clears it instead of closing the picker: the activity stays
        // open, the search bar hides and the full list returns.
        editor.onBackPressed();
        StartApp.settle();
        assertFalse(editor.isFinishing());
        assertEquals(View.GONE, editor.findViewById(R.id.search_container).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount()); // the templates: stickers need a picture on the canvas
    }

    @Test
    public void pullingTheLibraryDownLoadsItAgainFromTheFirstPage() throws Exception {
        MemasikServer.start();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        StartApp.settle();
        // A pull calls this listener once the spinner's animation ends, which Robolectric never reports to the view.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is private to SwipeRefreshLayout, so reflection is the way to reach the
        // listener the picker set.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(editor.findViewById(R.id.swipe_refresh))).onRefresh();
        StartApp.settle();
        // Two rows, the same as the first load; a refresh that kept the old rows and added the
        // first page again would show more.
        assertEquals(2, ((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void aPullThatTheServerFailsStopsTheSpinner() throws Exception {
        MemasikServer.start();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        StartApp.settle();
        SwipeRefreshLayout swipe = editor.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The server's address lives in a system property; it is saved so the finally block can
        // put it back.
        String server = System.getProperty(MemasikServer.PROPERTY);
        System.setProperty(MemasikServer.PROPERTY, server + "/gone"); // the server answers 404
        try {
            // The spinner is turned on first, as a real pull would; otherwise the final assertion
            // would pass even if the failure were ignored.
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
            StartApp.settle();
        } finally {
            // Restored even if the refresh throws, so later tests in the same process reach the
            // server again.
            System.setProperty(MemasikServer.PROPERTY, server);
        }
        // The failed load must still turn the spinner off.
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void closingTheLibraryRightAfterTypingDropsTheQueuedSuggestions() throws Exception {
        // Has no assertion; it passes as long as nothing throws once the activity is gone.
        MemasikServer.start();
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup().visible();
        StartApp.settle();
        ((EditText) controller.get().findViewById(R.id.search_text)).setText("red");
        controller.pause().stop().destroy();
        // Moving the main looper's clock a second ahead runs any work posted for that time, now
        // after destroy, so a callback touching the dead activity would throw here.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void aTemplateInACellThatHeldAStickerHasNoStickerFrame() throws Exception {
        MemasikServer.start();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        StartApp.settle();
        // Opens the search bar before typing into it.
        editor.findViewById(R.id.search_button).performClick();
        EditText field = editor.findViewById(R.id.search_text);
        field.setText("sticker");
        // Sends the keyboard's search action, which submits the text as a query.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StartApp.settle();
        RecyclerView list = editor.findViewById(R.id.recycler_view);
        // A sticker cell shows a frame, drawn as the image view's background.
        assertNotNull(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cutout_list_image).getBackground());
        editor.onBackPressed();
        StartApp.settle();
        // The square query puts templates into the same RecyclerView, whose holders may be the
        // ones that showed stickers; a frame left over from a sticker would then survive.
        field.setText("square");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StartApp.settle();
        // Both rows returned are templates, and neither may keep a frame.
        for (int i = 0; i < 2; i++) {
            assertNull("template " + i, list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.cutout_list_image).getBackground());
        }
    }

    @Test
    public void aTemplateMadeFavouriteShowsOnTheFavouritesPageWhereItsTrashTakesItOut() throws Exception {
        MemasikServer.start();
        // DrawActivity is set up first; the search test below reads the account's token from
        // AppPreferences right after this same step, so favourites have an account to belong to.
        Robolectric.buildActivity(DrawActivity.class).setup();
        StartApp.settle();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        StartApp.settle();
        RecyclerView library = editor.findViewById(R.id.recycler_view);
        // A long press on the first asset opens a dialog of actions; the next line takes the
        // latest dialog and taps its add-to-favourites entry.
        library.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cutout_list_image).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_add_favorite).performClick();
        StartApp.settle();

        editor.findViewById(R.id.favorites_button).performClick();
        StartApp.settle();
        // The favourites page fragment is found by its tag f2, and its own RecyclerView is read
        // from its view, not the activity's.
        RecyclerView favourites = editor.getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.recycler_view);
        assertEquals(1, favourites.getAdapter().getItemCount());

        // On this page the favourite icon acts as the trash: tapping it takes the asset out of the
        // list.
        favourites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_favorite).performClick();
        StartApp.settle();
        assertEquals(0, favourites.getAdapter().getItemCount());
        // The removal must reach the stored favourites too, not only the adapter.
        assertTrue(new AppPreferences(editor).getFavoriteAssets().getFavoriteAssets().isEmpty());
    }

    @Test
    public void aSearchOnTheFavouritesPageShowsOnlyTheMatchingFavourites() throws Exception {
        MemasikServer.start();
        Robolectric.buildActivity(DrawActivity.class).setup();
        StartApp.settle();
        // The token lets the test mark favourites on the server directly, before the picker opens.
        String token = new AppPreferences(RuntimeEnvironment.getApplication()).getAccount().getToken();
        for (String asset : new String[]{"a1", "a2"}) {
            com.solvonex.memasik.Members.call("PUT", "/api/v1/collections/mine/favorites/assets/" + asset, token, "{}");
        }
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        editor.findViewById(R.id.favorites_button).performClick();
        StartApp.settle();
        View page = editor.getSupportFragmentManager().findFragmentByTag("f2").getView();
        RecyclerView favourites = page.findViewById(R.id.recycler_view);
        // Both favourites load when the page opens.
        assertEquals(2, favourites.getAdapter().getItemCount());
        EditText field = page.findViewById(R.id.search_field);
        // Of the two favourites, only one matches green.
        field.setText("green");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        StartApp.settle();
        assertEquals(1, favourites.getAdapter().getItemCount());
    }

    @Test
    public void backOnTheFavouritesPageReturnsToTheLibrary() throws Exception {
        MemasikServer.start();
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        StartApp.settle();
        editor.findViewById(R.id.favorites_button).performClick();
        // Back is pressed at once, with no settle after the click; the pager must still return to
        // position 0, the library.
        editor.onBackPressed();
        assertEquals(0, ((ViewPager2) editor.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void closingThePickerRightAfterTypingInTheFavouritesSearchIsNoCrash() throws Exception {
        MemasikServer.start();
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup().visible();
        EditorActivity editor = controller.get();
        StartApp.settle();
        editor.findViewById(R.id.favorites_button).performClick();
        StartApp.settle();
        ((EditText) editor.getSupportFragmentManager().findFragmentByTag("f2").getView().findViewById(R.id.search_field)).setText("cat");
        controller.pause().stop().destroy();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the search's 500 ms wait
    }

    @Test
    public void theLibraryOfflineShowsTheRetryWhichLoadsItOnceTheServerAnswers() throws Exception {
        MemasikServer.start();
        // Members.offline builds the picker while the server can't be reached, so its first load
        // fails and the no-connection view shows.
        EditorActivity editor = com.solvonex.memasik.Members.offline(() -> Robolectric.buildActivity(EditorActivity.class).setup().visible().get());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.no_connection_view).getVisibility());
        // The server answers again by now, so retry loads the library, hides the view and fills
        // the list.
        editor.findViewById(R.id.retry_button).performClick();
        StartApp.settle();
        assertEquals(View.GONE, editor.findViewById(R.id.no_connection_view).getVisibility());
        assertTrue(((RecyclerView) editor.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
    }

    @Test
    public void aPhotoPickedOnThePhotosPageGoesBackToTheEditor() throws Exception {
        // Granting both read permissions lets the photos page open the system picker without
        // asking.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().visible().get();
        ((TabLayout) editor.findViewById(R.id.tab_layout)).getTabAt(1).select();
        // Starts the system image picker for a result, which Robolectric records.
        editor.findViewById(R.id.gallery_button).performClick();
        ShadowActivity.IntentForResult picker = Shadows.shadowOf(editor).getNextStartedActivityForResult();
        // A real 20 by 20 PNG is written to the cache so the returned uri points at a file that
        // decodes.
        File photo = new File(editor.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Shadows.shadowOf(editor).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The picker finishes at once, with no further tap.
        assertTrue(editor.isFinishing());
        // The editor gets the photo as a content uri under editor_url, not the file uri it was
        // handed.
        assertTrue(Shadows.shadowOf(editor).getResultIntent().getStringExtra("editor_url").startsWith("content://"));
    }
}
