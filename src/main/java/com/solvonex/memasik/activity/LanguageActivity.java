/*
 * Lets the user pick a language from a list and returns the chosen Locale to the caller as the
 * "locale" extra with result code -1. onCreate builds the candidate list from a string array of
 * codes chosen by the "app_language" flag. It holds either English plus the device language, or,
 * for the one nickname tested, one available Locale per code. For app languages the list is sorted
 * and shown at once; otherwise loadLanguages first appends languages fetched from the server, then
 * sorts and shows them. The shared locales list feeds both the adapter and the filter box, and the
 * incoming "current_language" Locale is stored as adapter data so TextHolder can highlight its
 * row.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.ExtraLanguage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.ItemClickListener;
import app.api.mapper.LocaleUtils;
import app.api.mapper.TextWatcherAdapter;

public class LanguageActivity extends BaseActivity {

    /**
     * Codes read from the AppLanguageCodes or LanguageCodes array in onCreate; they are compared
     * as they stand against lowercased, trimmed locale language codes.
     */
    ArrayList languageCodes;
    RecyclerView recyclerView;
    /**
     * Every Locale the runtime reports as available; only searched in the nickname branch to find
     * a Locale for each code.
     */
    List allLocales;
    /**
     * Master list that is shown and filtered; created in onCreate before loadLanguages is called,
     * so the response callback can append to it.
     */
    List locales;

    public LanguageActivity() {
        languageCodes = new ArrayList();
    }

    private void loadLanguages(BindAdapter adapter, Locale locale) {
        showProgress();
        // The server is asked for extra languages using LocaleUtils.getLanguage2(); the progress
        // indicator shown above is hidden in both the response and the error callback.
        getRequestManager().getExtraLanguagees( 
            LocaleUtils.getLanguage2(),
            new LogResponseListener() {
                @Override
                public void response(String json) {
                    hideProgress();
                    try {
                        // A JSON array is expected; if parsing or anything after it throws, the
                        // exception is only printed and no list is handed to the adapter on this
                        // path.
                        ExtraLanguage[] languages = (ExtraLanguage[]) new Gson().fromJson(json, ExtraLanguage[].class);
                        ArrayList adapterList = new ArrayList(Arrays.asList(languages));
                        Iterator adapterListIterator = adapterList.iterator();
                        while(adapterListIterator.hasNext()) {
                            ExtraLanguage extraLanguage = (ExtraLanguage)adapterListIterator.next();
                            // Each server entry becomes a Locale whose variant holds its label, so
                            // TextHolder shows the label instead of the language name while the
                            // language code still drives highlighting and sorting.
                            Locale extraLanguageLoc = new Locale(extraLanguage.getLanguage(), "", extraLanguage.getLabel());
                            locales.add(extraLanguageLoc);
                        }
                        // Sorting runs after the extra languages are added so they interleave with
                        // the base ones; order is by lowercased display language in the default
                        // locale, e.g. French before German with an English default.
                        Collections.sort(locales, (Locale first, Locale second) -> first.getDisplayLanguage().toLowerCase().compareTo(second.getDisplayLanguage().toLowerCase()));
                        adapter.setList(locales);
                        adapter.setData(locale);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }
           }, new LogErrorListener() {
                  @Override
                  protected void onResponse(VolleyError error) {
                      error.printStackTrace();
                      hideProgress();
                  }
              });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_language);
        this.setupProgress();
        AnalyticsLogger.logEvent(this, "select_language_view");
        // May be null when the caller passes no current language; TextHolder checks for null
        // before comparing.
        final Locale locale = (Locale)this.getIntent().getSerializableExtra("current_language");
        boolean appLanguage = this.getIntent().getBooleanExtra("app_language", false);
        this.findViewById(R.id.select_language_back).setOnClickListener(view -> {
            finish();
        });
        this.recyclerView = this.findViewById(R.id.select_language_recycler_view);
        final TextView title = this.findViewById(R.id.language_title);
        final EditText filter = this.findViewById(R.id.select_language_filter);
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        final BindAdapter adapter = new BindAdapter() {
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binders) {
                binders.add(new Binder(Locale.class, TextHolder.class, R.layout.item_text));
                return binders;
            }
           };
        this.recyclerView.setAdapter(adapter);
        if(appLanguage == true) {
            title.setText(R.string.language_app);
        } else {
            title.setText(R.string.language_wall);
        }
        // The flag selects which resource array of codes feeds the list built below.
        if(appLanguage == true) {
            languageCodes.addAll(Arrays.asList(this.getResources().getStringArray(R.array.AppLanguageCodes)));
        } else {
            languageCodes.addAll(Arrays.asList(this.getResources().getStringArray(R.array.LanguageCodes)));
        }
        locales = new ArrayList();
        allLocales = new ArrayList(Arrays.asList(Locale.getAvailableLocales()));
        // Other accounts get English plus the device language when it is among the supported codes
        if(!"Memasik".equals(this.prefs.getAccount().getNickname())) {
            locales.add(Locale.ENGLISH);
            Iterator languageCodesIterator = languageCodes.iterator();
            while(languageCodesIterator.hasNext()) {
                String lowerCode = (String)languageCodesIterator.next();
                // The device language is added only if its code is in the array and is not
                // English, which was added just above; e.g. system locale de_DE with "de" among
                // the codes yields [English, de_DE]. The break stops at the first match.
                if((lowerCode.equals(Resources.getSystem().getConfiguration().locale.getLanguage().toLowerCase().trim())) && (!lowerCode.equals(Locale.ENGLISH.getLanguage().toLowerCase().trim()))) {
                   locales.add(Resources.getSystem().getConfiguration().locale);
                   break;
                }
            }
        }
        else {
            // For each code the first available Locale with that language is taken and the inner
            // loop breaks, so there is one entry per code; codes with no available Locale are
            // skipped.
            for(String lowerCode : (ArrayList<String>) languageCodes) {
                Iterator iterator2 = allLocales.iterator();
                while(iterator2.hasNext()) {
                    Locale tmpLocale = (Locale)iterator2.next();
                    if(lowerCode.equals(tmpLocale.getLanguage().toLowerCase().trim())) {
                        locales.add(tmpLocale);
                        break;
                    }
                }
            }
        }
        
        // The server path defers sorting and setList to the response in loadLanguages, so the list
        // stays empty until that reply arrives.
        if(appLanguage == false) {
            loadLanguages(adapter, locale);
        } else {
            Collections.sort(locales, (Locale first, Locale second) -> first.getDisplayLanguage().toLowerCase().compareTo(second.getDisplayLanguage().toLowerCase()));
            adapter.setList(locales);
            adapter.setData(locale);
        }
        adapter.setListener((item, position) -> onLanguageChosen(item, position));
        filter.addTextChangedListener(new TextWatcherAdapter() {
                  @Override
                  public void onTextChanged(CharSequence c, int start, int before, int count) {
                      // Filtering always starts from the full locales list and matches the typed
                      // text as a case-insensitive substring of the display language, so extra
                      // languages are found by language name, not by label; empty text keeps
                      // everything. The current language is set again as data after each setList.
                      List locale2 = new ArrayList();
                      Iterator iterator = locales.iterator();
                      while(iterator.hasNext()) {
                          Locale candidate = (Locale)iterator.next();
                          if(candidate.getDisplayLanguage().toLowerCase().contains(c.toString().toLowerCase()) ||
                             (c.toString().equals(""))) {
                              locale2.add(candidate);
                          }
                      }
                      adapter.setList(locale2);
                      adapter.setData(locale);
                  }
        });
    }

    /**
     * -1 is Activity.RESULT_OK; the picked Locale travels back as the serializable "locale" extra.
     */
    private void onLanguageChosen(Object item, int position) {
        AnalyticsLogger.logEvent(this, "language_selected");
        Intent intent = new Intent();
        intent.putExtra("locale", ((Locale)item));
        this.setResult(-1, intent);
        this.finish();
    }
    public static class TextHolder extends BindAdapter.BindViewHolder<Locale> {
        TextView text;

        public TextHolder(View view) {
            super(view);
            text = (TextView)view;
        }

        @Override
        public void bind(Locale locale, int position, ItemClickListener listener, BindAdapter adapter) {
            // Rows with a variant, such as the server's extra languages, show it in place of the
            // language name.
            if(locale.getDisplayVariant().isEmpty()) {
                text.setText(locale.getDisplayLanguage());
            } else {
                text.setText(locale.getDisplayVariant());
            }
            // Highlighting compares language codes only, so every row sharing the current
            // language's code is marked, for example a base language and an extra language with
            // the same code.
            if(adapter.getData(Locale.class) != null && locale.getLanguage().equals(adapter.getData(Locale.class).getLanguage())) {
                text.setBackground(ContextCompat.getDrawable(this.context, R.drawable.btn_rounded_bright_yellow_24));
                text.setTextColor(ContextCompat.getColor(this.context, R.color.item_selected_text));
            } else {
                text.setTextColor(ContextCompat.getColor(this.context, R.color.item_text));
                text.setBackground(ContextCompat.getDrawable(this.context, R.color.background));
            }
            text.setOnClickListener(view -> onClick(locale, position, listener));
        }
    }

}
