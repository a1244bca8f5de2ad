/*
 * Hosts the meme editor screen. It builds a DrawScreenView at runtime, adds it to the content
 * frame, and passes on to it whatever reaches the activity: activity results, permission results,
 * keyboard visibility changes, local broadcasts and deep-link extras. Ads and purchase screens
 * depend on AppPreferences.isBaseFeatureEnabled(). When that is false, an interstitial and a
 * banner are loaded, and a successful purchase result hides the banner and reapplies the
 * profile-image watermark. eventReceiver is registered in onResume and unregistered in onPause, so
 * its broadcasts are handled only while the screen is in the foreground.
 */
package com.solvonex.memasik.activity;

import Modder.Hub;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.Pack;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.fragment.DrawScreenView;
import com.theartofdev.edmodo.cropper.CropImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import callback.DrawCallbacks;
import app.remoteconfig.RemoteConfigSettings;
import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import app.api.mapper.MemeUtils;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

/**
 * Implements the editor, premium, watermark and sign-in callback interfaces so that DrawScreenView
 * and BaseActivity can call back into this screen.
 */
public class DrawActivity extends BaseActivity implements DrawCallbacks, DrawScreenView.PremiumListener, DrawScreenView.WatermarkListener, BaseActivity.SignInListener {

    /**
     * Created in onCreate and used by nearly every callback below, so those callbacks run
     * correctly only after onCreate has built it.
     */
    private DrawScreenView editorView;
    private boolean firstLaunch = true;
    /**
     * Raw list that only grows: each "remove_list" broadcast appends the stickers of the Pack it
     * carries, and nothing here clears it.
     */
    private List stickers = new ArrayList<>();
    private AppPreferences preferences;
    /**
     * Filled asynchronously by the load callback in onCreate; it stays null until a load succeeds
     * or after a failure, which is why onBackPressed checks it for null.
     */
    private InterstitialAd interstitialAd;
    private FirebaseRemoteConfig remoteConfig;
    private View adText;
    private AdView bannerAdView;
    FirebaseAnalytics analytics;
    private FrameLayout navigationAdLayout;
    private Boolean flag = false;

    @Override
    public void onWatermarkRequested() {
        // Users with the base feature enabled go to the sign-in fragment. Others get the purchase
        // screen under request code 2770, whose OK result onActivityResult handles.
        if (preferences.isBaseFeatureEnabled()) {
            startActivity(new Intent(this, SingleFragmentActivity.class).putExtra("fragment", "signIn"));
        } else {
            startActivityForResult(new Intent(this, PremiumsActivity.class), 2770);
        }
    }

    /**
     * Loads the account's profile image with a circle crop and gives it to the editor as the
     * watermark logo. The load is asynchronous, so the editor is updated later in onResourceReady.
     * With no image, the watermark logo is cleared at once, and fromPremium reaches
     * setWatermarkData in both branches.
     */
    private void loadProfileImage(boolean fromPremium) {
        if (preferences.getAccount().getProfileImage() != null) {
            ImageLoader.withActivity(this)
                    .asBitmap()
                    .load(preferences.getAccount().getProfileImage())
                    .apply(RequestOptions.circleCropTransform())
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                            Bitmap logoWatermark = Bitmap.createBitmap(resource);
                            editorView.updateWatermarks(logoWatermark);
                            editorView.setWatermarkData(fromPremium);
                        }

                        @Override
                        public void onLoadCleared(Drawable placeholder) {
                        }
                    });
        } else {
            // Clear watermarks if no image
            editorView.updateWatermarks(null);
            editorView.setWatermarkData(fromPremium);
        }
    }

    /**
     * Runs after a successful crop: logs the event and makes the cropped image URI the editor's
     * background.
     */
    private void applyCrop(CropImage.ActivityResult result) {
        AnalyticsLogger.logSimpleEvent(this, "editor_cut_done");
        editorView.loadBackgroundImage(result.getUri());
    }

    @Override
    public void onColorSelected(int dialogId, int color) {
        AnalyticsLogger.logEventWithParams(this, "editor_pencil_rainbow", "color", color + "");
        // Logs the chosen color and passes the same int on to setPenSize unchanged.
        editorView.setPenSize(color);
    }

    private static void onConfigFetched(Task task) {
    }

    @Override
    public void onSignInFinished() {
        // Refreshes the editor's account state only when the view already exists.
        if (editorView != null) {
            editorView.refreshAccount(true, true);
        }
    }

    @Override
    public void onPremiumRequested() {
        startActivityForResult(new Intent(this, PremiumsActivity.class), 2770);
    }

    /**
     * Opens the system app-details page for this package so the user can grant storage permission
     * by hand. It uses request code 7, which onActivityResult does not handle.
     */
    private void openAppSettings(Boolean proceedOnDisagree) {
        final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(i, 7);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sticker picker result: the literal string "null" in editor_url means the camera was
        // chosen. Any other value is loaded as a sticker with its asset type, and its asset id is
        // recorded.
        if (requestCode == 1550 && resultCode == RESULT_OK) {
            if (data != null && data.getStringExtra("editor_url") != null) {
                if (data.getStringExtra("editor_url").equals("null")) {
                    camera();
                } else {
                    editorView.loadSticker(data.getStringExtra("editor_url"), data.getStringExtra("editor_asset_type"));
                    editorView.addAssetId(data.getStringExtra("editor_asset_id"));
                }
            }
        }

        if (requestCode == 1050 && resultCode == RESULT_OK) {
            editorView.resetRewardedFlag();
        }
        // Purchase succeeded: the editor refreshes its adapters, the watermark is reapplied with
        // fromPremium true, and both the banner and its label are hidden.
        if (requestCode == 2770 && resultCode == RESULT_OK) {
            editorView.refreshAdapters();
            editorView.release();
            loadProfileImage(true);
            bannerAdView.setVisibility(View.GONE);
            adText.setVisibility(View.GONE);
        }

        // Paywall reached from saving: it does the same refresh but leaves the banner alone. It
        // sets paywallSuccess and clears watermarkVisible before saveImage(false), so the save
        // already sees both flags.
        if (requestCode == 2777 && resultCode == RESULT_OK) {
            editorView.refreshAdapters();
            editorView.release();
            loadProfileImage(true);
            editorView.paywallSuccess = true;
            editorView.watermarkVisible = false;
            editorView.saveImage(false);
        }

        // Cropper result. A successful crop is posted to editorView, so applyCrop runs on the UI
        // thread after onActivityResult returns. Result code 204 carries the crop error, which is
        // only printed.
        if (requestCode == 203) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                editorView.post(new Runnable() {
                    @Override
                    public void run() {
                        applyCrop(result);
                    }
                });
            } else if (resultCode == 204) {
                result.getError().printStackTrace();
            }
        }
        // Language picker result: the select_language broadcast is always sent and limited to this
        // package. The locale extra is added and saved as the post locale only when one came back.
        if (requestCode == 235) {
            Intent locale = new Intent();
            locale.setAction("select_language");
            locale.setPackage("com.solvonex.memasik");
            if (data != null && data.getSerializableExtra("locale") != null) {
                locale.putExtra("locale", (Locale) data.getSerializableExtra("locale"));
                preferences.setPostLocale((Locale) data.getSerializableExtra("locale"));
            }
            sendBroadcast(locale);
        }
    }

    @Override
    public void onBackPressed() {
        // handleBack() returning true lets the screen close. The first close only clears the
        // first-open flag. Later closes show the interstitial if one has loaded and the base
        // feature is off.
        if (editorView.handleBack()) {
            if (preferences.isFirstOpen()) {
                preferences.markFirstOpenDone();
            } else if (interstitialAd != null && !preferences.isBaseFeatureEnabled()) {
                interstitialAd.show(this);
            }
            AnalyticsLogger.logSimpleEvent(this, "editor_back_click");
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Hub.Mod(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draw);
        // Must be created before the ad check below and before loadProfileImage, because both read
        // it.
        preferences = new AppPreferences(getApplicationContext());
        if (!preferences.isBaseFeatureEnabled()) {
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    interstitialAd = null;
                }
            });
        }

        FirebaseApp.initializeApp(this);
        analytics = FirebaseAnalytics.getInstance(this);
        remoteConfig = FirebaseRemoteConfig.getInstance();

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);

        // Remote Config fetches at most once per 3600 seconds (one hour); values come from the
        // bundled defaults until fetchAndActivate completes.
        RemoteConfigSettings remoteConfigSettings =
                new RemoteConfigSettings.Builder()
                        .setMinimumFetchIntervalInSeconds(3600)
                        .build();
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings);
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(task -> {
                    onConfigFetched(task);
                });

        RelativeLayout root = findViewById(R.id.content_frame);
        navigationAdLayout = findViewById(R.id.navigation_ad_layout);
        adText = findViewById(R.id.ad_text);
        bannerAdView = findViewById(R.id.draw_ad_view);
        // The banner is built in code and added to navigationAdLayout at full width and 50dp
        // converted to pixels. The ad unit id and size are set before any loadAd call, as the
        // Mobile Ads SDK requires.
        bannerAdView = new AdView(this);
        navigationAdLayout.addView(bannerAdView);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                DisplayUtils.dpToPixelsInt(50f)
        );
        bannerAdView.setLayoutParams(lp);
        bannerAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        bannerAdView.setAdSize(AdSize.BANNER);
        if (!preferences.isBaseFeatureEnabled()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            bannerAdView.loadAd(adRequest);

            // The listener shows the banner and hides the placeholder label only once an ad has
            // actually loaded.
            AdView banner = bannerAdView;
            bannerAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    banner.setVisibility(View.VISIBLE);
                    adText.setVisibility(View.GONE);
                }
            });
        } else {
            bannerAdView.setVisibility(View.GONE);
            adText.setVisibility(View.GONE);
        }
        // The editor gets the saved state and the intent's activity_result flag. It must exist
        // before loadProfileImage and the listeners below, which all call into it.
        editorView = new DrawScreenView(this, savedInstanceState, getIntent().getBooleanExtra("activity_result", false)) {
        };
        editorView.setOnPremiumListener(this);
        editorView.setOnWatermarkListener(this);
        root.addView(editorView);
        loadProfileImage(false);
        setupProgress((RelativeLayout) findViewById(R.id.content_frame));
        // While the soft keyboard is visible the editor's bottom buttons are hidden, and they come
        // back when it closes.
        KeyboardVisibilityEvent.setEventListener(this, this, new KeyboardVisibilityEventListener() {
            @Override
            public void onVisibilityChanged(boolean b) {
                if (b) {
                    editorView.hideBottomButtons();
                } else {
                    editorView.showEditorAfterAnimation();
                }
            }
        });

        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        Log.d("o_O", language + " " + country);
        // An "image" extra is loaded as a bitmap and added to the canvas as a sticker tagged
        // "template".
        if (getIntent().getStringExtra("image") != null) {
            ImageLoader.withActivity(this).asBitmap().load(getIntent().getStringExtra("image")).into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                    editorView.addBitmapSticker(resource, "template");
                }

                @Override
                public void onLoadCleared(Drawable placeholder) {
                }
            });
        }
        if (getIntent().getStringExtra("deep_link") != null) {
            String deepLink = getIntent().getStringExtra("deep_link");
            // "stickerpacks" is tested before "stickerpack" because every string with the longer
            // prefix also has the shorter one. substring(12) drops the 12-character
            // "stickerpacks", so "stickerpacksfun" passes "fun", while "stickerpackfun" is passed
            // whole.
            if (deepLink.startsWith("stickerpacks")) {
                startActivityForResult(new Intent(DrawActivity.this, StickerPacksActivity.class).putExtra("deep_link", deepLink.substring(12)), 3214);
            } else if (deepLink.startsWith("stickerpack")) {
                startActivityForResult(new Intent(DrawActivity.this, StickerPacksActivity.class).putExtra("deep_link", deepLink), 3214);

            } else if (deepLink.equals("library")) {
                // The "library" deep link opens the editor's search with the query extra when one
                // is present, otherwise plainly.
                if (getIntent().getStringExtra("query") != null) {
                    editorView.openEditorWithQuery(getIntent().getStringExtra("query"));
                } else {
                    editorView.openEditor();
                }
            }
        }
        setGoogleSignInListener(this);
        // Requests packs and parses the reply into PacksResponse. Parse errors are caught and
        // printed so bad JSON cannot crash the screen, and request errors are ignored.
        if (getRequestManager() != null) {
            getRequestManager().getNew(1, 0, new LogResponseListener() {
                @Override
                public void response(String response) {
                    try {
                        Log.d("o_O", response);
                        PacksResponse model = new Gson().fromJson(response, PacksResponse.class);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                }
            });
        }

    }

    /**
     * Handles the four actions registered in onResume. "image" loads newImage through
     * MemeUtils.toDisplayUri and adds it as a template, logging one analytics event on receipt and
     * another once the bitmap is ready.
     */
    private BroadcastReceiver eventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("image")) {
                Bundle bundle = new Bundle();
                bundle.putString("item_name", "google search receiver");
                analytics.logEvent("google_search_receiver", bundle);
                ImageLoader.withContext(context).asBitmap().load(MemeUtils.toDisplayUri((intent.getStringExtra("newImage")))).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                        Bundle bundle = new Bundle();
                        bundle.putString("item_name", "google search image captured");
                        analytics.logEvent("google_search_image_captured", bundle);
                        editorView.addTemplate(bitmap);
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });

            } else if (intent.getAction().equals("show_progress")) {
                showProgress();
            } else if (intent.getAction().equals("hide_progress")) {
                hideProgress();
            } else if (intent.getAction().equals("remove_list")) {
                // Appends the stickers of the Pack in the "list" extra to the stickers field.
                stickers.addAll(((Pack) intent.getSerializableExtra("list")).getStickers());
            }
        }
    };

    @Override
    public void onDialogDismissed(int dialogId) {

    }

    @Override
    protected void onDestroy() {
        // Unregisters the editor's own localeReceiver, stops its watermark rotation and destroys
        // the banner, all of which assume onCreate completed.
        super.onDestroy();
        unregisterReceiver(editorView.localeReceiver);
        editorView.cancelWatermarkRotation();
        bannerAdView.destroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so each pause removes what the previous resume
        // added.
        unregisterReceiver(eventReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each request code resumes its action only when the first permission in the result was
        // granted.
        if (requestCode == 332 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            editorView.cutSelection();
        }
        if (requestCode == 342 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            editorView.finishEditing();
        }
        if (requestCode == 2343 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(new Intent(this, SavedMemeActivity.class), 1);
        }
        // Export permission: on grant the meme is exported. On denial, when the system will no
        // longer show a rationale, a dialog offers the app settings page instead.
        if (requestCode == 3241) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                editorView.exportMeme(true);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Dialogs.showMessageDialog(this, getResources().getString(R.string.storage_permission), result -> openAppSettings((Boolean) result), false).setCancelable(true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("image");
        filter.addAction("show_progress");
        filter.addAction("hide_progress");
        filter.addAction("remove_list");
        // RECEIVER_NOT_EXPORTED stops other apps from delivering to this receiver. It is
        // registered on every resume to match the unregister call in onPause.
        registerReceiver(eventReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        firstLaunch = false;

    }

    @Override
    public void capturedBitmap(Bitmap bm) {
        // A captured bitmap is added as a template, the same way as an image delivered by
        // broadcast.
        editorView.addTemplate(bm);
    }
}
