/*
 * Drives the sticker pack screen under Robolectric against the in-process MemasikServer and checks
 * that the pack button's label and the favourites kept in AppPreferences follow each click. Each
 * test opens StickersActivity from an Intent whose "pack_id" extra picks the pack, and calls
 * StartApp.settle after every action so its effects are in place before anything is read.
 */
package com.solvonex.memasik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import com.solvonex.memasik.Members;
import com.solvonex.memasik.R;
import com.solvonex.memasik.StartApp;
import com.solvonex.memasik.stub.server.MemasikServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import storage.AppPreferences;

/** One sticker pack as a deep link opens it ("pack_id"). */
@RunWith(RobolectricTestRunner.class)
public class StickersActivityTest {

    @Test
    public void downloadAddsThePackToTheFavouritesAndRemoveTakesItOut() throws Exception {
        MemasikServer.start();
        Robolectric.buildActivity(DrawActivity.class).setup();
        StartApp.settle();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickersActivity.class).putExtra("pack_id", 2);
        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class, intent).setup().visible().get();
        StartApp.settle();
        TextView button = stickers.findViewById(R.id.stickers_add_remove_pack);
        AppPreferences prefs = new AppPreferences(stickers);

        // The first click adds pack 2: the label turns to Remove and getById(2) finds the pack
        // among the favourites.
        button.performClick();
        StartApp.settle();
        assertEquals(stickers.getString(R.string.Remove), button.getText().toString());
        assertNotNull(prefs.getFavorites().getById(2));

        // A second click undoes the first: the label goes back to Download_str and the lookup by
        // id 2 returns null.
        button.performClick();
        StartApp.settle();
        assertEquals(stickers.getString(R.string.Download_str), button.getText().toString());
        assertNull(prefs.getFavorites().getById(2));
    }

    @Test
    public void aPackBoughtWithCoinsReadsRemoveAndRemoveTakesItOut() throws Exception {
        // Pack 3 is bought rather than downloaded, so this test signs in as gina first through
        // Members.me.
        Members.me("gina");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickersActivity.class).putExtra("pack_id", 3);
        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class, intent).setup().visible().get();
        StartApp.settle();
        // Tapping the price opens a confirmation dialog, and its OK button completes the purchase
        // with coins.
        stickers.findViewById(R.id.stickers_price_text).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok_dialog_ok).performClick();
        StartApp.settle();
        TextView button = stickers.findViewById(R.id.stickers_add_remove_pack);
        // After the purchase the button already reads Remove, with no click on it.
        assertEquals(stickers.getString(R.string.Remove), button.getText().toString());

        button.performClick();
        StartApp.settle();
        assertEquals(stickers.getString(R.string.Download_str), button.getText().toString());
        // A new AppPreferences reads the stored favourites, which no longer hold pack 3.
        assertNull(new AppPreferences(stickers).getFavorites().getById(3));
    }
}
