/*
 * Builds a Context whose configuration uses the locale saved in AppPreferences. It also makes that
 * locale the process-wide default, which LocaleUtils.getCountry2 and getLanguage2 then read back.
 * Callers use the static wrapWithLocale; the protected constructor passes a null base context.
 */
package app.api.mapper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;


import storage.AppPreferences;

import java.util.Locale;

public abstract class LocaleContextWrapper extends ContextWrapper {

    protected LocaleContextWrapper() {
        super(null);
    }

    public static Context wrapWithLocale(final Context context) {
        AppPreferences appPreferences = new AppPreferences(context);
        Configuration configuration = new Configuration();
        // From API 24 the stored locale is set as a one-entry LocaleList. Earlier versions keep
        // only its language, so a stored pt-BR becomes plain pt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList.getDefault();
            LocaleList localeList = new LocaleList(new Locale[]{appPreferences.getAppLocale()});

            LocaleList.setDefault(localeList);
            configuration.setLocales(localeList);
        } else {
            Locale locale = new Locale(appPreferences.getAppLocale().getLanguage());
            Locale.setDefault(locale);
            configuration.setLocale(locale);
        }
        // The settings apply only to the returned Context, not to the one passed in.
        return context.createConfigurationContext(configuration);
    }
}
