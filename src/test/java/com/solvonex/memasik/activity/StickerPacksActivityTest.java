/*
 * Tests the sticker pack screens in three cases: the list opened with a deep_link extra, the retry
 * on the favourites page after a failed load, and a stickerpack link routed through the editor.
 * Each flow reads the intent the current screen started and builds the next activity from it, so
 * the pack or pack id travels only in intent extras. The favourites test first marks pack 2 as a
 * favourite on the server, builds the list inside Members.offline, and taps retry after that call
 * returns.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** The sticker packs as the editor's deep link opens them, and one pack's stickers. */
@RunWith(RobolectricTestRunner.class)
public class StickerPacksActivityTest {

    @Test
    public void aPackOfTheListOpensItsStickers() throws Exception {
        MemasikServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerPacksActivity.class).putExtra("deep_link", "");
        StickerPacksActivity packs = Robolectric.buildActivity(StickerPacksActivity.class, intent).setup().visible().get();
        StartApp.settle();
        RecyclerView list = packs.findViewById(R.id.sticker_pack_recycler_view);
        // Tapping the first pack starts StickersActivity with that pack in the serializable pack
        // extra. The shown name is compared with it below.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent opened = Shadows.shadowOf(packs).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), opened.getComponent().getClassName());

        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class, opened).setup().visible().get();
        StartApp.settle();
        assertEquals(((Pack) opened.getSerializableExtra("pack")).getName(), ((TextView) stickers.findViewById(R.id.stickers_activity_pack_name)).getText().toString());
        assertTrue(((RecyclerView) stickers.findViewById(R.id.stickers_activity_recycler)).getAdapter().getItemCount() >= 2);
    }

    @Test
    public void favouritesThatFailToLoadShowTheRetryWhichLoadsThem() throws Exception {
        String token = com.solvonex.memasik.Members.me("yves").getToken();
        // Pack 2 is favourited on the server first, so a successful load of the favourites page
        // lists it at the top.
        com.solvonex.memasik.Members.call("POST", "/account/favourites/add", token, "{\"ids\":[2]}");
        // The list is built inside Members.offline, and the retry view being visible afterwards
        // shows that the first favourites load failed there.
        StickerPacksActivity packs = com.solvonex.memasik.Members.offline(() -> Robolectric.buildActivity(StickerPacksActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), StickerPacksActivity.class)).setup().visible().get());
        android.view.View favourites = null;
        for (androidx.fragment.app.Fragment page : packs.getSupportFragmentManager().getFragments()) {
            // Pages without arguments are skipped, and the page whose page_num is 2 is the
            // favourites page.
            if (page.getArguments() != null && page.getArguments().getInt("page_num") == 2) favourites = page.getView();
        }
        android.view.View retry = favourites.findViewById(R.id.no_connection);
        assertEquals(android.view.View.VISIBLE, retry.getVisibility());

        // Out of offline mode the retry loads the favourites again from the server.
        retry.performClick();
        StartApp.settle();
        RecyclerView list = favourites.findViewById(R.id.sticker_pack_recycler_view);
        // The first entry must be pack 2, the one favourited above.
        assertEquals(2, ((com.solvonex.memasik.adapter.StickerPackAdapter) list.getAdapter()).getList().get(0).getId());
    }

    @Test
    public void aPackLinkOpensThatPackThroughTheEditor() throws Exception {
        Intent link = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class).putExtra("deep_link", "stickerpack/2");
        DrawActivity draw = Robolectric.buildActivity(DrawActivity.class, link).setup().get();
        // The editor answers the stickerpack/2 link by starting the pack list for a result.
        Intent packsIntent = Shadows.shadowOf(draw).getNextStartedActivityForResult().intent;
        StickerPacksActivity packs = Robolectric.buildActivity(StickerPacksActivity.class, packsIntent).setup().get();
        // With no tap at all, building the list from that intent starts StickersActivity for pack
        // 2, passed as the pack_id extra.
        Intent opened = Shadows.shadowOf(packs).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(2, opened.getIntExtra("pack_id", -1));
    }
}
