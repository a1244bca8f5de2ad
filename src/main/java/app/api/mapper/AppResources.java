/*
 * Static helpers that read device state and map small integer font ids to app resources.
 * getAccounts2 asks the account service for the device's accounts. openInBrowser fires a view
 * intent and shows a toast when nothing can handle it. getThemeName reads the night-mode bits of
 * the current configuration. The four id lookups share one numbering from 1 to 10, so a single id
 * picks matching dialog and small drawables, a font resource and a display name; changing one
 * table without the others breaks that pairing.
 */
package app.api.mapper;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.widget.Toast;

import com.solvonex.memasik.R;

public abstract class AppResources {

    /**
     * Casts the account system service and returns its whole account list, with no filtering by
     * account type here.
     */
    public static Account[] getAccounts2(Context context) {
        AccountManager manager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        return manager.getAccounts();
    }
    public static void openInBrowser(Context context, String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            i.setData(uri);
            // If no installed activity can handle the view intent, startActivity throws
            // ActivityNotFoundException, and the catch below reports it with a long toast instead
            // of letting it escape.
            context.startActivity(i);
        }
        catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }
    public static String getThemeName(Context context) {
        final Configuration configuration = context.getResources().getConfiguration();
        // Masking uiMode keeps only the night bits, so both "night no" and "undefined" fall
        // through to White; only an explicit night-yes value gives Dark.
        if ((configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            return "White";
        } else {
            return "Dark";
        }
    }
    public static Integer getDialogDrawable(Integer id) {
        // The Integer argument is unboxed by the switch, so a null id throws NullPointerException;
        // any id outside 1 to 10 falls back to the Impact dialog drawable.
        switch (id) {
            case 1:
                return R.drawable.impact_dialog;
            case 2:
                return R.drawable.helvetica_dialog;
            case 3:
                return R.drawable.raleway_dialog;
            case 4:
                return R.drawable.caveat_dialog;
            case 5:
                return R.drawable.sports_world_dialog;
            case 6:
                return R.drawable.some_time_later_dialog;
            case 7:
                return R.drawable.minecraft_dialog;
            case 8:
                return R.drawable.comic_jens_dialog;
            case 9:
                return R.drawable.arial_dialog;
            case 10:
                return R.drawable.brusher_dialog;
            default:
                return R.drawable.impact_dialog;
        }
    }
    /**
     * Uses the same id table as getDialogDrawable; unknown ids fall back to the Impact small
     * drawable, and a null id fails on unboxing.
     */
    public static Integer getSmallDrawable(Integer id) {
        switch (id) {
            case 1:
                return R.drawable.impact_small;
            case 2:
                return R.drawable.helvetica_small;
            case 3:
                return R.drawable.raleway_small;
            case 4:
                return R.drawable.caveat_small;
            case 5:
                return R.drawable.sports_world_small;
            case 6:
                return R.drawable.some_time_later_small;
            case 7:
                return R.drawable.minecraft_small;
            case 8:
                return R.drawable.comic_jens_small;
            case 9:
                return R.drawable.arial_small;
            case 10:
                return R.drawable.brusher_small;
            default:
                return R.drawable.impact_small;
        }
    }
    public static int getFontResource(int i) {
        // Takes a primitive int, so there is no null case; id 1 has no case of its own and reaches
        // the default, which returns Impact, the font that id 1 names in the other lookups.
        switch (i) {
            case 2:
                return R.font.helvetica;
            case 3:
                return R.font.raleway;
            case 4:
                return R.font.caveat;
            case 5:
                return R.font.sports_world;
            case 6:
                return R.font.some_time_later;
            case 7:
                return R.font.minecraft;
            case 8:
                return R.font.comic_jens;
            case 9:
                return R.font.arial;
            case 10:
                return R.font.brusher;
            default: // Impact
                return R.font.impact;
        }
    }
    public static String getFontName(Integer id) {
        switch (id) {
            case 1:
                return "Impact";
            case 2:
                return "Helvetica";
            case 3:
                return "Raleway";
            case 4:
                return "Caveat";
            case 5:
                return "Sports World";
            case 6:
                return "Some time later";
            case 7:
                return "Minecraft";
            case 8:
                return "Comic Jens";
            case 9:
                return "Arial";
            case 10:
                return "Brusher";
            // Unlike the drawable and font lookups, an unknown id yields an empty name rather than
            // Impact.
            default:
                return "";
        }
    }
}
