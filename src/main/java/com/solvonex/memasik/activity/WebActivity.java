/*
 * Shows a web page or an HTML string in a WebView under a title taken from the intent. The title
 * also picks the analytics events: the rules and shop titles each log a view event, and the shop
 * title logs another whenever a page finishes loading. Links open inside the same WebView, the
 * dots menu offers opening the current page in an external browser, and Back walks the WebView
 * history before leaving the activity.
 */
package com.solvonex.memasik.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonex.memasik.R;

import app.api.mapper.Dialogs;

public class WebActivity extends BaseActivity {
    TextView titleView;
    WebView webView;
    View dotsButton;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String headerText = getIntent().getStringExtra("header_text");
        final String url = getIntent().getStringExtra("url");
        final String html = getIntent().getStringExtra("html");
        setContentView(R.layout.web_activity);
        setupProgress();
        titleView = (TextView) findViewById(R.id.web_title);
        webView = (WebView) findViewById(R.id.web_activity_web_view);
        dotsButton = findViewById(R.id.web_activity_dots);
        titleView.setText(headerText);
        findViewById(R.id.web_back).setOnClickListener((v) -> onBackPressed());
        // equals is called on headerText itself, so the intent must carry a header_text extra.
        if (headerText.equals(getString(R.string.Rules))) {
            firebaseAnalytics.logEvent("view_rules", new Bundle());
        } else if (headerText.equals(getString(R.string.Our_Meme_Shop))) {
            firebaseAnalytics.logEvent("view_shop", new Bundle());
        }
        webView.getSettings().setJavaScriptEnabled(true);
        showProgress();
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fires after every finished page, including pages reached through links, not only
                // the first load.
                if (headerText.equals(getString(R.string.Our_Meme_Shop))) {
                    firebaseAnalytics.logEvent("shop_loaded", new Bundle());
                }
                hideProgress();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
        // An html extra takes precedence over url; it is loaded with a fixed base URL so relative
        // links and resources inside it resolve against that site.
        if (html != null) {
            webView.loadDataWithBaseURL("https://app.example", html, "text/html", "UTF-8", "");
        } else {
            webView.loadUrl(url);
        }

        dotsButton.setOnClickListener((v) -> Dialogs.showColoredPopupMenu(this, dotsButton,
                result -> openInBrowser((String) result), getString(R.string.Open_in_browser)));
    }

    private void openInBrowser(String menuItem) {
        firebaseAnalytics.logEvent("view_in_browser", new Bundle());
        // Opens the WebView's current URL, which after in-app navigation can differ from the url
        // extra.
        startBrowserIntent(webView.getUrl());
    }

    private void startBrowserIntent(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Unable_find_browser), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
