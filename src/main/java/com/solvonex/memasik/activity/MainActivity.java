/*
 * Shows an image search page in a WebView and turns a tap on the page into a JavaScript lookup of
 * the element under the finger. All link navigation stays inside the WebView. onTouch records
 * where the press started. On a release close to that point it calls clickImageAt, which injects a
 * script that passes the tapped element's src to the object registered as "imageClick". Touch
 * coordinates are divided by the screen density before they reach the page script.
 */
package com.solvonex.memasik.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solvonex.memasik.R;

public class MainActivity extends Activity implements View.OnTouchListener {
    private WebView webView;

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = (WebView) findViewById(R.id.webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d("o_O load resource", url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("o_O page finished", url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                Log.d("o_O", url);
                return true;
            }
        });

        webView.loadUrl("https://www.google.com/search?tbm=isch&q=png");
        // JavaScript must be on both for the search page and for the javascript: URLs that
        // clickImageAt loads later.
        webView.getSettings().setJavaScriptEnabled(true);
        // The name "imageClick" must match window.imageClick in the script that clickImageAt
        // injects.
        webView.addJavascriptInterface(new ImageClickBridge(this), "imageClick");
        webView.setOnTouchListener(this);
    }

    // Looks up the element under the given point and passes its src to the "imageClick" bridge.
    private void clickImageAt(float x, float y) {
        // x and y are concatenated as float text, e.g. "120.5,300.0". Elements without a src
        // property give undefined, which the script treats as null, so taps on non-image elements
        // do nothing.
        String js = "javascript:(" +
                "function(){" +
                "var  obj=document.elementFromPoint(" + x + "," + y + ");" +
                "if(obj.src!=null){ " +
                    "window.imageClick.click(obj.src);" +
                    "}" +
                "})()";
        webView.loadUrl(js);
    }

    /**
     * The ACTION_DOWN position, already divided by density, kept until the matching ACTION_UP
     * compares against it.
     */
    float downX, downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float density = getResources().getDisplayMetrics().density;
        float x = event.getX() / density;
        float y = event.getY() / density;
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = x;
            downY = y;
        }
        // A release close to the press point counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float dx = Math.abs(x - downX);
            float dy = Math.abs(y - downY);
            // The dp movement is compared with 10/density, which limits it to ten physical pixels.
            // For example, at density 3 a move under about 3.33 dp still counts as a tap.
            if(dx < 10.0 / density && dy < 10.0 / density) {
                clickImageAt(x, y);
            }
        }
        // Returning false leaves every event to the WebView, so scrolling and its own link
        // handling still work.
        return false;
    }

    class ImageClickBridge {
        public ImageClickBridge(Context context) {
        }

    }
}
