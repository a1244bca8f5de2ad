/*
 * Locale helpers for the app. matchLocale checks a desired locale against supported language
 * codes. getRegions builds a weighted region list from the system locales, much like an
 * Accept-Language header. getCountry2 and getLanguage2 read the first default locale. Every path
 * through getRegions ends the list with INT and null entries at weight 0.2.
 */
package app.api.mapper;

import android.content.res.Resources;
import android.os.Build;
import android.os.LocaleList;

import com.solvonex.memasik.data.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import logging.Logger;

public abstract class LocaleUtils {
    // Returns desiredLocale if its language is among the available locales for otherLanguages, otherwise English.
    public static Locale matchLocale(Locale desiredLocale, String[] otherLanguages) {
        Locale[] allLocales = Locale.getAvailableLocales();
        boolean containsEnglish = false;
        ArrayList<Locale> bestsLocales = new ArrayList<Locale>();
        ArrayList<Locale> currentLocales = new ArrayList<Locale>(Arrays.asList(allLocales));

        // For each code, only the first available locale with that exact language is kept. Only
        // the locale side is lowercased and trimmed, so a code such as "EN" never matches.
        for (String lang : otherLanguages) {
            for (Locale locale : currentLocales) {
                if (lang.equals(locale.getLanguage().toLowerCase().trim())) {
                    bestsLocales.add(locale);
                    if (locale.getLanguage().toLowerCase().trim().equals("en")) {
                        containsEnglish = true;
                    }
                    break;
                }
            }
        }
        // Only the language is compared, ignoring case. A desired fr-CA therefore matches a kept
        // fr locale and is returned unchanged, country included.
        boolean contaniLocale = false;
        for (Locale cc : bestsLocales) {
            if (cc.getLanguage().toLowerCase().equals(desiredLocale.getLanguage().toLowerCase())) {
                contaniLocale = true;
            }
        }
        // An empty otherLanguages array, or no match at all, yields Locale.ENGLISH.
        if (!contaniLocale) {
            return Locale.ENGLISH;
        } else {
            return desiredLocale;
        }
    }

    /**
     * Returns regions in priority order with descending weights. The accept builder is only used
     * to detect a language that was already added.
     */
    public static List<Region> getRegions() {
        List<Region> regions = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            float qf = 1.0f;
            StringBuilder accept = new StringBuilder();
            if (Resources.getSystem().getConfiguration().getLocales().size() > 0) {
                for (int n = 0; n < Resources.getSystem().getConfiguration().getLocales().size(); n++) {
                    // Reads at most the first four system locales, n from 0 to 3.
                    if (n == 4) {
                        break;
                    }
                    Logger.log(Resources.getSystem().getConfiguration().getLocales().get(n).getLanguage());
                    // A language already present in the accept text is skipped. Its weight step is
                    // still spent, though: for en-US, en-GB, de-DE the result is en-US at 1.0 and
                    // de-DE at about 0.8.
                    if (!accept.toString().contains(Resources.getSystem().getConfiguration().getLocales().get(n).getLanguage())) {
                        accept.append(Resources.getSystem().getConfiguration().getLocales().get(n).getLanguage());
                        accept.append("-");
                        accept.append(Resources.getSystem().getConfiguration().getLocales().get(n).getCountry());
                        accept.append(";q=");
                        accept.append(qf);
                        regions.add(new Region(Resources.getSystem().getConfiguration().getLocales().get(n).getLanguage() + "-" + Resources.getSystem().getConfiguration().getLocales().get(n).getCountry(), qf));
                    }
                    accept.append(", ");
                    // The weight is float, so repeated subtraction of 0.1 gives approximate values
                    // such as 0.9 and 0.8, not exact ones.
                    qf -= 0.1;
                }
                // The fixed fallback entries get 0.2, which is no higher than what the fourth
                // locale receives (about 0.7).
                regions.add(new Region("INT", 0.2f));
                regions.add(new Region("null", 0.2f));
            } else {
                regions.add(new Region(Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry(), 1.0f));
                regions.add(new Region("INT", 0.2f));
                regions.add(new Region("null", 0.2f));
            }
        } else {
            // Before API 24 only the configuration's single locale is available, so just one
            // weighted entry precedes the fallbacks.
            regions.add(new Region(Resources.getSystem().getConfiguration().locale.getLanguage() + "-" + Resources.getSystem().getConfiguration().locale.getCountry(), 1.0f));
            regions.add(new Region("INT", 0.2f));
            regions.add(new Region("null", 0.2f));

        }
        return regions;
    }


    /**
     * From API 24 this reads the first entry of the default LocaleList, which
     * LocaleContextWrapper.wrapWithLocale may have replaced.
     */
    public static String getCountry2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getCountry();
        } else {

            return Locale.getDefault().getCountry();
        }
    }

    /**
     * Follows the same API split as getCountry2, but returns the language instead of the country.
     */
    public static String getLanguage2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return LocaleList.getDefault().get(0).getLanguage();
        } else {
            return Locale.getDefault().getLanguage();

        }
    }


}
