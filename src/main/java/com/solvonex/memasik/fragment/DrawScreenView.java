/*
 * An abstract full-screen layout for the meme editor. It inflates the drawing layout, wires the
 * toolbar, the font and colour lists and canvasView, and switches the toolbar through the states
 * held in stateLiveData: 0 for an empty canvas, 1 for text, 2 for doodle, and 4 or 5 once content
 * is placed. Pictures and stickers come in through Glide loads and are placed on canvasView. An
 * export draws canvasView into a bitmap, saves it through ImageStore, and then passes the file or
 * Uri to the message caller, a paywall, the offer screen, the export screen or SavedMemeActivity.
 * Interstitial and rewarded ads, a rotating watermark backed by an LruCache, and the flags
 * isExporting, resultDelivered and adShown decide when a finished export together with a shown ad
 * may navigate.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.solvonex.memasik.MemasikApplication;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.DrawActivity;
import com.solvonex.memasik.activity.ExportActivity;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PaywallActivity;
import com.solvonex.memasik.activity.SavedMemeActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.PacksResponse;
import com.solvonex.memasik.ui.editor.EditorActivity;
import com.solvonex.memasik.view.OutlinedTextView;
import com.solvonex.memasik.view.drawing.CanvasView;
import com.solvonex.memasik.viewholder.ColorViewHolder;
import com.solvonex.memasik.viewholder.FontViewHolder;

import app.api.mapper.AnimationListenerAdapter;
import anim.ViewAnimations;

import app.editor.DoodleCanvasView;
import app.editor.DoodleView;
import editor.FlexibleWatermark;
import app.editor.OverlayEditText;
import app.editor.StickerView;

import com.solvonex.memasik.images.ImageLoader;

import app.picture.BackgroundPicture;

import storage.AppPreferences;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;
import app.api.mapper.Callback2;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import app.api.mapper.ImageStore;
import app.api.mapper.LocaleUtils;
import app.api.mapper.MediaScanCallback;
import app.api.mapper.MemeUtils;
import app.api.mapper.PermissionUtils;
import app.api.mapper.ResponseCallback;
import app.api.mapper.RewardedAdHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public abstract class DrawScreenView extends TouchBlockLayout implements Callback2 {
    /**
     * 50 dp converted to pixels with the display density; for example, a density of 3.0 gives 150
     * px.
     */
    public static final int iconSize = (int) (DisplayUtils.getDensity() * 50.0F);
    /**
     * The screen width scaled up and truncated; for example, 1080 px gives 1258 px. It is passed
     * to setBackgroundBitmap, restorePicture and fitCanvas as the target size for full-size
     * pictures.
     */
    public static final int stickerScale = (int) (DisplayUtils.getScreenWidth() * 1.165374f);
    static final float halfScreenWidth = DisplayUtils.getScreenWidth() / 2.0F;
    /**
     * A vertical target 400 dp above the origin, in pixels. animateViewBack moves removed items
     * toward this y so they fly off the top.
     */
    static final float hiddenTranslationY = -400 * DisplayUtils.getDensity();
    private static final int closeButtonSize = (int) (DisplayUtils.getDensity() * 55.0F);
    private String watermarkName = "memasik_android_watermark";
    private String adUnitId = "ca-app-pub-0000000000000000/0000000000";
    /**
     * Drives updateToolbarState through the observer registered in initViews. Read it through
     * getState(), which replaces a null value with 0.
     */
    private androidx.lifecycle.MutableLiveData<Integer> stateLiveData = new androidx.lifecycle.MutableLiveData<>();
    private ExitMode exitMode = ExitMode.SAVE;
    /**
     * Set by hideBottomButtons and cleared by showEditorAfterAnimation. While it is true, back
     * only ends text editing, and entering doodle mode ends editing first.
     */
    private boolean isFrozen = false;
    private boolean hasCutout = false;
    boolean hasPendingCrop = false;
    /**
     * Reset by exportMeme and set when the interstitial appears on screen. navigateAfterAd does
     * nothing while it is false.
     */
    private boolean adShown = false;
    /**
     * Copy of exportMeme's redirectToNav for the current export. When the ad shows, it decides
     * between redirecting to navigation and calling onSaved.
     */
    private boolean redirectPending = false;
    private boolean isFirstRun = true;
    private final DrawActivity activity;
    private RewardedAdHelper rewardedAdManager;
    private RelativeLayout rootLayout;
    private View progressView;
    private View bottomButtons;
    private FirebaseAnalytics analytics;
    private InterstitialAd interstitialAd;
    private final FirebaseRemoteConfig remoteConfig;
    private View doneButton;

    private View imageEditorView;
    private ImageView writeSmallIcon;
    private ImageView doodleSmallIcon;
    private TextView writeSmallLabel;
    private TextView doodleSmallLabel;
    private ImageView cropButton;
    private ConstraintLayout writeSmallLayout;
    private ConstraintLayout doodleSmallLayout;
    /**
     * Index in watermarkBitmaps of the bitmap that the next watermark tap shows. It wraps to 0
     * after the last entry.
     */
    private int watermarkClickIndex = 0;
    private ImageView galleryButton;
    private CanvasView canvasView;
    private View finishWritingLayout;
    private ImageView drawerBackButton;
    private ImageView addImageCanvasButton;
    private ImageView finishWritingButton;
    private View shareLayout;
    private ImageView trashButton;
    private View finishDoodleLayout;
    private View finishDoodleButton;
    private AppPreferences settings;
    private View tapToTypeBelowView;
    private SeekBar penSizeSeekBar;
    private ImageView selectFontBackground;
    private ConstraintLayout mainLayout;
    private ImageView sizeButton;
    private View tutorialSizePopup;
    private ImageView textColorButton;
    private OutlinedTextView tapToTypeText;
    private View colorSelectedIndicator;
    private View fontSelectedIndicator;
    private RecyclerView fontRecyclerView;
    private BindAdapter colorAdapter;
    private BindAdapter fontAdapter;
    /**
     * True while the stored font colour is -1 or -16777216 and the user has not picked a colour
     * from the list. While it is true, each font choice switches the colour between those two
     * values.
     */
    private boolean isDefaultFontColor;
    private ImageView watermarkImage;
    /**
     * Rebuilt by setWatermarkData. Watermark taps and the 5-second rotation step through it, and
     * release() empties it.
     */
    private ArrayList<Bitmap> watermarkBitmaps;
    /**
     * Used only for the watermark rotation. cancelWatermarkRotation removes every callback on it,
     * so anything else posted here would be dropped as well.
     */
    private Handler handler;
    private DoodleView doodleView;
    /**
     * Sized in kilobytes, as set up in initViews. It holds the generated watermark bitmaps under
     * the "watermark_*" keys.
     */
    private LruCache bitmapCache;
    private FlexibleWatermark flexibleWatermark;
    /**
     * The index most recently shown by the rotation. trackWatermarkState turns indices 0 to 3 into
     * an analytics label.
     */
    private int watermarkStateIndex = 0;
    private ImageView currentDoodleColorButton;
    public boolean watermarkVisible = true;
    /**
     * The view whose picture is being cropped, chosen by cutSelection. loadBackgroundImage writes
     * the crop result back into it.
     */
    private View targetView;
    public boolean paywallSuccess = false;
    /**
     * Holds the ids added through addAssetId. They are sent as a String array to PaywallActivity
     * and ExportActivity.
     */
    private List assetIds;
    /**
     * Holds the type of the last sticker load. usedTags collects every non-null type;
     * getImageProperty summarises them for analytics, and the trash button removes the current
     * one.
     */
    private String currentTag;
    private HashSet<String> usedTags;
    /**
     * Registered in the constructor. "select_language" and "sign_in_ready" both end in a save
     * without a watermark.
     */
    public BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "select_language": {
                    // When a locale is attached, it is stored as the post locale before the save.
                    // Without one, the save still runs.
                    if (intent.getSerializableExtra("locale") != null) {
                        Locale locale = (Locale) intent.getSerializableExtra("locale");
                        settings.setPostLocale(locale);
                        finishEditing();

                    } else {
                        finishEditing();
                    }
                    break;
                }
                case "sign_in_ready": {
                    // This is the last case, so the missing break causes no fall-through.
                    saveImageDefault();
                }
            }
        }
    };

    /**
     * isExporting blocks a second export until openSavedMemeIfReady or onExportResult clears it. resultDelivered
     * marks that the current export's file or Uri has reached its callback. exportHandled lets
     * onExportResult act once per save.
     */
    boolean isExporting = false;
    boolean resultDelivered = false;
    /**
     * Counts draw failures in captureView. The count before incrementing is logged as the "try"
     * value of the Recycled_bitmap event.
     */
    int recycledBitmapCount = 0;
    boolean exportHandled = false;
    /**
     * Must be set through setOnPremiumListener before a locked font or colour can be tapped, since
     * onFontSelected and onColorSelected call it directly.
     */
    private PremiumListener premiumListener;
    /**
     * Must be set through setOnWatermarkListener before a watermark tap reaches
     * showWatermarkPremium.
     */
    private WatermarkListener watermarkListener;
    private boolean isPreview;

    /**
     * Order matters here. settings is created first because isDefaultFontColor, the ad load and
     * the receiver logic read it, and this.activity is assigned before initViews and initAccount,
     * which both use it.
     */
    public DrawScreenView(DrawActivity activity, Bundle savedInstanceState, boolean isPreview) {
        super(activity);
        settings = new AppPreferences(context);
        // For example, a stored colour of -1 gives true, and any colour picked later from the list
        // gives false.
        isDefaultFontColor = settings.getFontColor() == -1 || settings.getFontColor() == -16777216;
        // Seeds state 0 so the observer and getState start from the empty-canvas toolbar.
        stateLiveData.setValue(0);
        this.isPreview = isPreview;
        IntentFilter filter = new IntentFilter();
        filter.addAction("sign_in_ready");
        filter.addAction("select_language");
        // With RECEIVER_NOT_EXPORTED, only broadcasts sent from inside this app reach
        // localeReceiver.
        activity.registerReceiver(
                localeReceiver,
                filter, Context.RECEIVER_NOT_EXPORTED);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        analytics = FirebaseAnalytics.getInstance(activity);
        rewardedAdManager = new RewardedAdHelper(activity, adUnitId, watermarkName);
        rewardedAdManager.setRewardListener(new RewardedAdHelper.RewardListener() {
            @Override
            public void onRewardCloseAdMob() {

            }

            @Override
            public void onRewardVideoFailedLoad() {

            }

            // A finished rewarded video marks the canvas as rewarded and hides its watermark for
            // this meme; resetRewardedFlag undoes this.
            @Override
            public void onRewarded() {
                canvasView.setRewarded(true);
                canvasView.hideWatermark();
            }
        });
        // Free users only. loadInterstitialAd checks the same flag again, so a direct call for a
        // premium user does nothing.
        if (!settings.isBaseFeatureEnabled()) {
            loadInterstitialAd();
        }
        assetIds = new ArrayList();


        this.activity = activity;
        // Restores the cutout flag across recreation. On a first launch it stays false.
        if (savedInstanceState != null) {
            hasCutout = savedInstanceState.getBoolean("cutout");
        }
        initViews();
        initAccount();
    }

    /**
     * Sets resultDelivered before the callback runs, so the ad callback's check of isExporting and
     * resultDelivered sees the file as ready.
     */
    private void deliverUri(ResponseCallback callback, Uri uri) {
        resultDelivered = true;
        callback.onResponse(uri);
    }

    /**
     * Shows the saved toast right away but hands the Uri on only 2000 ms later. The Handler is
     * created on the UI thread, because deliverUriOnUi runs this through runOnUiThread.
     */
    private void showSavedAndDeliverUri(ResponseCallback callback, Uri uri) {
        Toast.makeText(context, getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
        canvasView.refresh();

        new Handler()
                .postDelayed(() -> deliverUri(callback, uri), 2000);
    }

    /**
     * Turns the current doodle into a DoodleCanvasView sticker at the doodle's margins, with scale
     * 1 and type "sticker". It then removes the DoodleView and clears the field, so the next
     * doodle mode starts on a fresh view. A null doodle bitmap adds no sticker, but the view is
     * still removed.
     */
    private void finishDoodle() {
        if (doodleView != null) {
            AnalyticsLogger.logSimpleEvent(activity, "redactor_finish_doodle");
            Bitmap bitmap = doodleView.getDoodleBitmap();
            if (bitmap != null) {
                BackgroundPicture picture = new BackgroundPicture();
                picture.setBitmap(bitmap);
                addStickerAt(picture,
                        doodleView.getLeftMargin(),
                        doodleView.getTopMargin(),
                        false,
                        false, 1f,
                        "sticker"
                );
            }
            canvasView.removeView(doodleView);
            doodleView = null;
        }
    }

    /**
     * Save path for versions before Q. It announces the file to the media scanner. The first of the
     * scan callback and a 2000 ms timer delivers the file, so the timer still delivers if the scan
     * never reports back.
     */
    private void scanAndDeliverFile(File file, ResponseCallback callback) {
        Toast.makeText(context, getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
        canvasView.refresh();
        scanAndDeliverAfterSave(file, callback);
    }

    private void finishDoodleAndShowMain() {
        finishDoodle();
        showMainState();
    }

    /**
     * Hides the text and share controls. Any text being edited is ended and empty text boxes are
     * dropped before the state becomes 2 on both stateLiveData and canvasView. A full-size
     * DoodleView is created only when none exists, so returning to doodle mode keeps the current
     * strokes.
     */
    private void enterDoodleMode() {
        AnalyticsLogger.logSimpleEvent(activity, "editor_add_pencil");
        finishWritingLayout.setVisibility(View.GONE);
        finishDoodleLayout.setVisibility(View.VISIBLE);
        shareLayout.setVisibility(View.GONE);
        drawerBackButton.setVisibility(View.INVISIBLE);
        fontRecyclerView.setVisibility(View.GONE);
        colorSelectedIndicator.setVisibility(View.GONE);
        fontSelectedIndicator.setVisibility(View.GONE);

        if (getState() == 1 || isFrozen) {
            canvasView.endEditing();
            canvasView.removeEmptyTexts();
        }
        stateLiveData.setValue(2);
        canvasView.setState(2);
        if (doodleView == null) {
            doodleView = new DoodleView(getContext());
            doodleView.setLayoutParams(
                    new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    )
            );
            canvasView.addView(doodleView);
        }
    }

    /**
     * A loaded ad is kept in interstitialAd and given a callback that ties it to the export flags.
     * When loading fails the field is set to null, so exportMeme falls back to a plain save with
     * no ad.
     */
    private void loadInterstitialAd() {
        if (!settings.isBaseFeatureEnabled()) {
            InterstitialAd.load(context,
                    "ca-app-pub-0000000000000000/0000000000",
                    new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAdd) {
                            interstitialAd = interstitialAdd;
                            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                @Override
                                public void onAdShowedFullScreenContent() {
                                    // adShown and resultDelivered together gate SavedMemeActivity.
                                    // Whichever comes second, the ad showing or the file arriving,
                                    // opens it or redirects: here, or through navigateAfterAd.
                                    adShown = true;
                                    if (redirectPending) {
                                        if (isExporting && resultDelivered) {
                                            navigateAfterAd(true);
                                        }
                                    } else {
                                        onSaved();
                                    }
                                    // An interstitial object is shown only once, so the next one
                                    // is loaded as soon as this one appears. The new ad gets the
                                    // same callback.
                                    loadInterstitialAd();
                                }
                            });
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            interstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Runs openSavedMemeIfReady on the UI thread. It opens SavedMemeActivity only if an export is
     * still marked running and its result has arrived.
     */
    private void onSaved() {
        AnalyticsLogger.logSimpleEvent(activity, "redactor_saved");
        activity.runOnUiThread(this::openSavedMemeIfReady);
    }

    /**
     * Yes leads to onDeleteConfirmed with backToTabs, and no leads to ignoreResult, which does
     * nothing.
     */
    private void confirmDelete(boolean backToTabs) {
        Dialogs.showYesNoDialog(
                activity,
                activity.getResources().getString(R.string.are_you_sure_to_delete_mem),
                status -> onDeleteConfirmed(backToTabs, (Boolean) status),
                status -> ignoreResult((Boolean) status),
                Dialogs.IconPosition.START,
                R.drawable.ic_red_trash
        );
    }

    /**
     * Returns true when all four corner pixels are 0, meaning fully transparent in ARGB, or when
     * type is "sticker". For example, a PNG cut-out with transparent corners gives true, while a
     * photo with an opaque corner gives false unless type is "sticker". A null type is allowed.
     */
    public static boolean isStickerBitmap(Bitmap bitmap, String type) {
        boolean result = (bitmap.getPixel(0, 0)) == 0 &&
                (bitmap.getPixel(
                        bitmap.getWidth() - 1,
                        0
                )) == 0 &&
                (bitmap.getPixel(
                        0,
                        bitmap.getHeight() - 1
                )) == 0 &&
                (bitmap.getPixel(
                        bitmap.getWidth() - 1,
                        bitmap.getHeight() - 1
                )) == 0;

        if (result) {
            return true;
        } else return type != null
                && type.equals("sticker");
    }

    /**
     * Starts the cropping activity for a Uri on Q and later. The crop result returns to the
     * activity, not to this view.
     */
    private void startCrop(Uri uri) {
        com.theartofdev.edmodo.cropper.CropImage.activity(uri)
                .setActivityMenuIconColor(ContextCompat.getColor(activity, R.color.appbar_icon))
                .setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
                .start(activity);
    }

    /**
     * Clears resultDelivered, shows progress, draws canvasView into a bitmap on the calling thread
     * and saves it in the background. The saved file then goes through the UI thread to the scan
     * and the timer, and finally to the callback; saveImage passes onExportResult as that
     * callback. When noWatermark is false, the canvas's own watermark is hidden before the
     * capture.
     */
    private void exportImage(boolean noWatermark, ResponseCallback callback) {
        resultDelivered = false;
        progressView.setVisibility(View.VISIBLE);
        if (!noWatermark) {
            canvasView.hideWatermark();
        }
        ImageStore.saveImageAsync(context, captureView(canvasView), noWatermark, path -> {
            deliverFileAfterSaveOnUi(callback, (File) path);
        });
    }

    /**
     * The share path used while an interstitial is showing. On Q and later the bitmap goes into
     * the MediaStore and a Uri comes back after a 2000 ms delay. Earlier versions save a File and
     * deliver it through the media scan race. Both paths show the saved toast and refresh the
     * canvas first.
     */
    private void exportForShare(ResponseCallback callback) {
        resultDelivered = false;
        progressView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageStore.saveBitmapToMediaStore(context, captureView(canvasView), uri -> {
                deliverUriOnUi(callback, (Uri) uri);
            });
        } else {
            ImageStore.saveBitmapAsync(captureView(canvasView), file -> {
                deliverFileOnUi(callback, (File) file);
            });
        }
    }


    /**
     * The same crop launch as startCrop, for a File on versions before Q, wrapped in a file Uri.
     */
    private void startCropFile(File file) {
        com.theartofdev.edmodo.cropper.CropImage.activity(Uri.fromFile(file))
                .setActivityMenuIconColor(ContextCompat.getColor(activity, R.color.appbar_icon))
                .setBackgroundColor(ContextCompat.getColor(activity, R.color.transparent))
                .start(activity);
    }

    /**
     * Always clears isExporting. A null result means the save failed and shows an error toast. A
     * file is acted on once per save. When the caller asked for a meme for a message, the path is
     * returned with RESULT_OK and the activity finishes. Otherwise the session count picks the
     * next screen: session 1 for a free user who has not seen the paywall opens PaywallActivity
     * (code 2777); session 5 for a free user without the limited offer opens LimitedOfferActivity
     * (2777); any other case opens ExportActivity (1050). For example, session 3 opens
     * ExportActivity.
     */
    private void onExportResult(Object data) {
        isExporting = false;
        if (data != null) {
            if (!exportHandled) {
                File file = (File) data;
                int sessionCount = settings.getSessionCount();
                boolean isLimitedOffer = settings.isLimitedOffer();

                if (activity.getIntent().getBooleanExtra("create_meme_for_message", false)) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("image", file.getAbsolutePath());
                    activity.setResult(Activity.RESULT_OK, returnIntent);
                    activity.finish();
                } else {
                    if (settings.getSessionCount() == 1 && !settings.isBaseFeatureEnabled() && !settings.isPaywallShown()) {
                        Intent i = new Intent(activity, PaywallActivity.class);
                        i.putExtra("image", file.getAbsolutePath())
                                .putExtra("assets_id", (String[]) assetIds.toArray(new String[0]))
                                .putExtra("words", canvasView.getWords());
                        activity.startActivityForResult(i, 2777);
                    } else if (settings.getSessionCount() == 5 && !settings.isBaseFeatureEnabled() && !settings.isLimitedOffer()) {
                        Intent i = new Intent(activity, LimitedOfferActivity.class);
                        i.putExtra("image", file.getAbsolutePath())
                                .putExtra("words", canvasView.getWords())
                                .putExtra("start_point", 1);
                        activity.startActivityForResult(i, 2777);
                    } else {
                        Intent i = new Intent(activity, ExportActivity.class);
                        i.putExtra("image", file.getAbsolutePath())
                                .putExtra("words", canvasView.getWords())
                                .putExtra("assets_id", (String[]) assetIds.toArray(new String[0]))
                                .putExtra("paywallSuccess", paywallSuccess);
                        activity.startActivityForResult(i, 1050);
                    }
                }
                hideProgressView();
                // Blocks any further result for the same save until saveImage clears the flag for
                // the next save.
                exportHandled = true;
            }
        } else {
            hideProgressView();
            Toast.makeText(context, context.getString(R.string.Error_contact), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The font and colour lists share one RecyclerView. If it is visible with the colours, it
     * switches to fonts. If it is visible with the fonts, it hides. If it is hidden, it shows
     * fonts. The colour indicator is cleared first in every case.
     */
    private void toggleFontList() {

        colorSelectedIndicator.setVisibility(View.GONE);
        if (fontRecyclerView.getVisibility() == View.VISIBLE) {
            if (colorAdapter.equals(fontRecyclerView.getAdapter())) {
                fontSelectedIndicator.setVisibility(View.VISIBLE);
                fontRecyclerView.setAdapter(fontAdapter);
            } else {
                fontRecyclerView.setVisibility(View.GONE);
                fontSelectedIndicator.setVisibility(View.GONE);
            }
        } else {
            fontRecyclerView.setAdapter(fontAdapter);
            fontRecyclerView.setVisibility(View.VISIBLE);
            fontSelectedIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A signed-in premium user steps through watermarkBitmaps. The tap that shows the last entry
     * also sets watermarkVisible to false and wraps the index, so captureView leaves the watermark
     * out. For example, with five entries, taps show indices 0 to 4, and the fifth tap turns the
     * watermark off. Any other user is sent to the premium watermark request.
     */
    private void onWatermarkClick(View v) {
        if (settings.isBaseFeatureEnabled() && settings.getAccount().getFirebase_uid() != null) {
            watermarkVisible = true;
            crossfadeWatermark(watermarkBitmaps.get(watermarkClickIndex));
            watermarkClickIndex++;
            if (watermarkClickIndex > watermarkBitmaps.size() - 1) {
                watermarkVisible = false;
                watermarkClickIndex = 0;
            }
        } else if (settings.isBaseFeatureEnabled()) {
            showWatermarkPremium();
        } else {
            showWatermarkPremium();
        }
    }

    /**
     * An empty canvas, with no items and no background, only shows a toast. Otherwise the tap is
     * logged with currentTag and finishEditing starts the save.
     */
    private void onDoneClick(View v) {
        // The image summary is logged only when it is not "empty", so a blank summary adds no type
        // event.
        if (!getImageProperty().equals("empty"))
            AnalyticsLogger.logEventWithParams(activity, "editor_done", "type", getImageProperty());
        if (hasDrawing() && canvasView.getBackgroundPicture() == null) {
            Toast.makeText(context, getResources().getString(R.string.The_canvas_is_empty), Toast.LENGTH_LONG).show();
        } else {
            Log.i("slipnote", "Sending slip");
            AnalyticsLogger.logEventWithParams(activity, "editor_done", "type", currentTag);
            finishEditing();
        }
    }

    /**
     * Logs which rotation state was on screen, then hands the request to watermarkListener.
     */
    private void showWatermarkPremium() {
        trackWatermarkState();
        watermarkListener.onWatermarkRequested();
    }

    /**
     * Animates the view from its current place toward the horizontal centre and up to
     * hiddenTranslationY over 900 ms. For example, with a 1080 px screen and a 200 px view at x
     * 100, the x shift is 540 − 100 − 100 = 340. The item is removed from the canvas right after
     * the animation starts, and invalidation resumes so the canvas redraws. When the animation
     * ends, invalidation stops, and if the canvas is now empty the main state is shown.
     */
    private void animateViewBack(View view) {
        if (view != null) {
            float x = view.getX();
            float y = view.getY();

            //2. Create animation
            Animation animate = ViewAnimations.createTranslation(DisplayUtils.getScreenWidth() / 2.0F - view.getWidth() / 2 - view.getX(), hiddenTranslationY - y, 300 * 3);
            //3. Add listener (onAnimationEnd)
            animate.setAnimationListener(new AnimationListenerAdapter() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    canvasView.stopInvalidating();
                    if (canvasView.hasNoItems()) {
                        if(hasDrawing()) {
                            showMainState();
                        }
                    }
                }
            });

            //5. Start
            view.startAnimation(animate);
            new ViewAnimations().animateView(trashButton);
            canvasView.removeItem(view);
            canvasView.resumeInvalidating();
        }
    }

    /**
     * Acts only in text mode. showMainState is posted so it runs after this click returns, once
     * editing has ended and empty texts are gone.
     */
    private void onTextDoneClick(View v) {
        AnalyticsLogger.logEventWithParams(activity, "editor_text_done", "font", AppResources.getFontName(settings.getFont()));
        if (stateLiveData.getValue() == 1) {
            canvasView.endEditing();
            canvasView.removeEmptyTexts();
            post(this::showMainState);
        }
    }

    private void onPencilDoneClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "editor_pencil_done");
        finishDoodleAndShowMain();
    }

    /**
     * Removes the current tag from usedTags first. With items on the canvas, a selected background
     * resets only the canvas picture, and any other selection flies away through animateViewBack.
     * With no items, the whole editor resets and the trash button hides.
     */
    private void onTrashClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "trash_click");
        usedTags.remove(currentTag);
        if(!canvasView.hasNoItems()) {
            if (canvasView.getSelectedView() instanceof CanvasView) {
                canvasView.resetCanvas();
            } else {
                animateViewBack(canvasView.getSelectedView());
            }
        } else {
            resetCanvas();
            trashButton.setVisibility(View.GONE);
        }
    }

    /**
     * A selected StickerView is enlarged to the background at stickerScale, and the crop button
     * becomes fully opaque. A selected background is removed and added back as a "template"
     * sticker sized by addBitmapSticker. Anything else shows a toast. The size tutorial appears at
     * most once, because its flag is cleared when shown.
     */
    private void onFullScreenClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "full_screen");
        View selectedView = canvasView.getSelectedView();
        if (selectedView instanceof StickerView) {
            if (settings.isShowEditorSizeTutorial()) {
                tutorialSizePopup.setVisibility(View.VISIBLE);
                settings.setShowEditorSizeTutorial(false);
            }
            canvasView.restorePicture(stickerScale, (StickerView) selectedView);
            cropButton.setAlpha(1f);
        } else if (selectedView instanceof CanvasView) {
            Bitmap bitmap = canvasView.getBackgroundPicture();
            canvasView.resetCanvas();
            addBitmapSticker(
                    bitmap,
                    "template"
            );
        } else {
            Toast.makeText(
                    getContext(),
                    getResources().getString(R.string.choose_a_sticker),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Indices 0 to 3 map to avatar, memasik, empty and nickname. Any other index, such as 4 from a
     * five-entry list, logs nothing.
     */
    private void trackWatermarkState() {
        if (watermarkStateIndex == 0) {
            AnalyticsLogger.logEventWithParams(activity, "remove_watermark_redactor", "state", "avatar");
        } else if (watermarkStateIndex == 1) {
            AnalyticsLogger.logEventWithParams(activity, "remove_watermark_redactor", "state", "memasik");
        } else if (watermarkStateIndex == 2) {
            AnalyticsLogger.logEventWithParams(activity, "remove_watermark_redactor", "state", "empty");
        } else if (watermarkStateIndex == 3) {
            AnalyticsLogger.logEventWithParams(activity, "remove_watermark_redactor", "state", "nickname");
        }
    }

    /**
     * Summarises usedTags: no tags gives "empty", one tag gives that tag, and exactly two gives
     * "template+sticker". Three or more, or a null set, also give "empty". For example,
     * {"sticker"} gives "sticker".
     */
    private String getImageProperty() {
        String result = null;
        if (usedTags != null) {
            if (usedTags.size() == 0) result = "empty";
            else if (usedTags.size() < 2)
                for (String str : usedTags) {
                    result = str != null ? str : "empty";
                    break;
                }
            else if (usedTags.size() == 2) result = "template+sticker";
        }
        return result != null ? result : "empty";
    }

    /**
     * Positions 0 and 1, the fonts 1 and 2, are free. A free user tapping position 2 or higher
     * gets the premium prompt and nothing changes. While the default colour is in use, font 1 sets
     * -1 and every other font sets -16777216. The font is then stored, applied to the canvas and
     * marked as selected in the adapter.
     */
    private void onFontSelected(Object data, int position) {
        int font = (int) data;
        if (position > 1 && !settings.isBaseFeatureEnabled()) {
            AnalyticsLogger.logEventWithParams(activity, "show_premium_select_font", "font", AppResources.getFontName(font));
            premiumListener.onPremiumRequested();
            return;
        }

        if (isDefaultFontColor) {
            if (font == 1) {
                settings.setFontColor(-1);
                canvasView.setFontColor(-1);
            } else {
                settings.setFontColor(-16777216);
                canvasView.setFontColor(-16777216);
            }
        }
        AnalyticsLogger.logEventWithParams(activity, "redactor_text_change_font", "font", AppResources.getFontName(font));
        settings.setFont(font);
        canvasView.setSelectedFont(font);
        updateFontIcon();
        fontAdapter.getGlobalData()
                .replaceOrAdd(font);
        fontAdapter.notifyDataSetChanged();
    }

    /**
     * Hides the doodle and share controls and shows the writing controls. toggleFontList then
     * flips the list as described there, so entering text mode can show or hide it. An open doodle
     * becomes a sticker before the state turns to 1.
     */
    private void enterTextMode() {
        AnalyticsLogger.logSimpleEvent(activity, "editor_add_text");
        finishWritingLayout.setVisibility(View.VISIBLE);
        finishDoodleLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        drawerBackButton.setVisibility(View.INVISIBLE);
        toggleFontList();
        if (doodleView != null) {
            finishDoodle();
        }
        stateLiveData.setValue(1);
        canvasView.enterTextMode();
    }

    /**
     * Uses the same lock as fonts: positions above 1 need the base feature. Any accepted colour
     * clears isDefaultFontColor, so later font choices keep it.
     */
    private void onColorSelected(Object data, int position) {
        if (position > 1 && !settings.isBaseFeatureEnabled()) {
            AnalyticsLogger.logEventWithParams(
                    activity,
                    "show_premium_select_color",
                    "color", MemeUtils.colorName((Integer) data)
            );
            premiumListener.onPremiumRequested();
            return;
        }
        isDefaultFontColor = false;
        settings.setFontColor((Integer) data);
        canvasView.setFontColor((Integer) data);
        colorAdapter.notifyDataSetChanged();
    }

    private void onSelectFontClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "select_font_click");
        toggleFontList();
    }

    /**
     * The mirror of toggleFontList for colours. It switches from fonts to colours, hides the
     * colour list, or opens it with colours, and clears the font indicator first.
     */
    private void onSelectColorClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "select_color_click");
        fontSelectedIndicator.setVisibility(View.GONE);

        if (fontRecyclerView.getVisibility() == View.VISIBLE) {
            if (fontAdapter.equals(fontRecyclerView.getAdapter())) {
                colorSelectedIndicator.setVisibility(View.VISIBLE);
                fontRecyclerView.setAdapter(colorAdapter);
            } else {
                colorSelectedIndicator.setVisibility(View.GONE);
                fontRecyclerView.setVisibility(View.GONE);
            }

        } else {
            colorSelectedIndicator.setVisibility(View.VISIBLE);
            fontRecyclerView.setAdapter(colorAdapter);
            fontRecyclerView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Stores whether the canvas is empty (true when hasDrawing) for EditorActivity, which is
     * opened with request 1550.
     */
    private void onAddImageBarClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "editor_add_image_bar");
        if (hasDrawing()) {
            settings.setCanvasEmpty(true);
        } else {
            settings.setCanvasEmpty(false);
        }
        activity.startActivityForResult(new Intent(activity, EditorActivity.class), 1550);
    }

    /**
     * Runs for every state change. State 0 shows the add-image and tap-to-type prompts. States 1
     * and 2 highlight the write or doodle icon with the accent colour and show its label. Any
     * other value, 4 or 5 in this class, hides add-image and shows tap-to-type only while the
     * canvas has no text view.
     */
    private void updateToolbarState(Integer state) {
        switch (state) {
            case 0: {
                addImageCanvasButton.setVisibility(View.VISIBLE);
                tapToTypeText.setVisibility(View.VISIBLE);
                tapToTypeBelowView.setVisibility(View.VISIBLE);
                doodleSmallIcon.clearColorFilter();
                doodleSmallLabel.setVisibility(View.GONE);
                writeSmallIcon.clearColorFilter();
                writeSmallLabel.setVisibility(View.GONE);
                break;
            }
            case 2: {
                addImageCanvasButton.setVisibility(View.GONE);
                tapToTypeText.setVisibility(View.GONE);
                tapToTypeBelowView.setVisibility(View.GONE);
                doodleSmallIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.new_accent_color));
                doodleSmallLabel.setVisibility(View.VISIBLE);
                writeSmallIcon.clearColorFilter();
                writeSmallLabel.setVisibility(View.GONE);
                break;
            }
            case 1: {
                addImageCanvasButton.setVisibility(View.GONE);
                tapToTypeText.setVisibility(View.GONE);
                tapToTypeBelowView.setVisibility(View.GONE);
                writeSmallIcon.setColorFilter(
                        ContextCompat.getColor(context, R.color.new_accent_color));
                writeSmallLabel.setVisibility(View.VISIBLE);
                doodleSmallIcon.clearColorFilter();
                doodleSmallLabel.setVisibility(View.GONE);
                break;
            }
            default: {
                addImageCanvasButton.setVisibility(View.GONE);
                if (canvasView.getTextView() == null) {
                    tapToTypeText.setVisibility(View.VISIBLE);
                    tapToTypeBelowView.setVisibility(View.VISIBLE);
                } else {
                    tapToTypeText.setVisibility(View.GONE);
                    tapToTypeBelowView.setVisibility(View.GONE);
                }
                doodleSmallIcon.clearColorFilter();
                doodleSmallLabel.setVisibility(View.GONE);
                writeSmallIcon.clearColorFilter();
                writeSmallLabel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens EditorActivity with the same request 1550 as the gallery button, but leaves the stored
     * canvas-empty flag as it is.
     */
    private void onAddImageCanvasClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "editor_add_image_canvas");
        activity.startActivityForResult(new Intent(activity, EditorActivity.class), 1550);
    }

    private void onTapToTypeClick(View v) {
        AnalyticsLogger.logSimpleEvent(activity, "tap_to_type");
        enterTextMode();
    }

    /**
     * Starts the canvas animation with a listener that does nothing at its end, and shows the
     * bottom bar at once.
     */
    private void showBottomButtons() {
        canvasView.animateWithListener(new EmptyAnimationListener(this));
        bottomButtons.setVisibility(View.VISIBLE);
    }

    private void resetCanvasState() {
        canvasView.animateToTop();
    }

    /**
     * Needs both an export in progress and a delivered result. It clears isExporting so a second
     * call for the same export does not open SavedMemeActivity (request 1) twice.
     */
    private void openSavedMemeIfReady() {
        if (isExporting && resultDelivered) {
            isExporting = false;
            activity.startActivityForResult(new Intent(context, SavedMemeActivity.class), 1);
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing when the activity is already finishing. When leaving, a free user with a loaded
     * ad sees it first, then the activity finishes with RESULT_CANCELED. Otherwise only the canvas
     * is reset.
     */
    private void onDeleteConfirmed(boolean finish, Boolean result) {
        if (!activity.isFinishing()) {
            if (finish) {
                if (interstitialAd != null && !settings.isBaseFeatureEnabled()) {
                    interstitialAd.show(activity);
                }

                activity.setResult(Activity.RESULT_CANCELED);
                activity.finish();
            } else {
                resetCanvas();
            }
        }
    }

    /**
     * Refreshes the canvas, then waits for adShown. Until the ad has appeared, the ad callback
     * takes over the navigation. A redirect starts NewNavigationActivity in a cleared task with
     * show_nickname; otherwise onSaved tries to open the saved screen.
     */
    private void navigateAfterAd(boolean redirectToNav) {
        canvasView.refresh();
        if (adShown) {
            if (redirectToNav) {
                Intent intent = new Intent(activity.getApplicationContext(), NewNavigationActivity.class);
                intent.putExtra("show_nickname", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
            } else {
                onSaved();
            }
        }
    }

    /**
     * The scan path. The first of this and deliverFileOnceNoName sets resultDelivered and calls
     * back; the later one returns. For example, a scan reporting after 600 ms delivers, and the
     * 2000 ms timer then finds the flag set.
     */
    private void deliverFileOnce(ResponseCallback callback, File file, String arg) {
        if (!resultDelivered) {
            resultDelivered = true;
            callback.onResponse(file);
        }
    }

    private void deliverFileOnceNoName(ResponseCallback callback, File file) {
        if (!resultDelivered) {
            resultDelivered = true;
            callback.onResponse(file);
        }
    }

    /**
     * Sends the legacy scan broadcast and creates a MediaScanCallback. Its result is moved to the
     * UI thread, and a fallback is posted on a Handler made here. Callers run this on the UI
     * thread, so both deliveries reach the callback on that thread.
     */
    private void scanAndDeliverAfterSave(File file, ResponseCallback callback) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(Uri.fromFile(file));
        context.sendBroadcast(mediaScanIntent);

        new MediaScanCallback(context, file, uri -> activity.runOnUiThread(() -> deliverFileOnce(callback, file, (String) uri)));
        new Handler().postDelayed(() -> deliverFileOnceNoName(callback, file), 2000);
    }

    /**
     * The save callback is moved to the UI thread because scanAndDeliverAfterSave creates a
     * Handler, which needs the main looper.
     */
    private void deliverFileAfterSaveOnUi(ResponseCallback callback, File file) {
        activity.runOnUiThread(() -> scanAndDeliverAfterSave(file, callback));
    }

    /**
     * Returns true only for an empty canvas, with no items and no background set. Callers use it
     * as an emptiness test.
     */
    private boolean hasDrawing() {
        return canvasView.hasNoItems() && !canvasView.isBackgroundSet();
    }

    private void onBackClick(View v) {
        activity.onBackPressed();
    }

    private void onFinishWritingClick(View v) {
        enterTextMode();
    }

    private void onFinishDoodleClick(View v) {
        enterDoodleMode();
    }

    private void onColorPickerClick(View v) {
        // Opens the colour picker dialog on the activity with a fixed starting colour.
        com.jaredrummler.android.colorpicker.ColorPickerDialog.newBuilder().setColor(-0x1000000).show(activity);
    }

    private void onCropClick(View v) {
        cutSelection();
    }

    private void updateFontIcon() {
        setFontIcon(
                settings.getFont()
        );
    }

    private void setFontIcon(int font) {
        selectFontBackground.setImageDrawable(
                ResourcesCompat.getDrawable(
                        context.getResources(),
                        AppResources.getSmallDrawable(font),
                        null
                )
        );
    }

    /**
     * On success, hides progress and stores the parsed PacksResponse as favorites; a parse failure
     * is printed and ignored. On a network error, progress hides, and a message dialog appears
     * only when neither the cached "all_packs_v2" packs nor favorites exist.
     */
    private void getFavorites() {

        activity.getRequestManager()
                .getFavorites(settings.getAccount().getToken(), new LogResponseListener() {
                    @Override
                    public void response(String str) {
                        try {
                            progressView.setVisibility(View.GONE);
                            PacksResponse packsResponse = new Gson().fromJson(
                                    str,
                                    PacksResponse.class
                            );
                            settings.setFavorites(packsResponse);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        error.printStackTrace();
                        progressView.setVisibility(View.GONE);

                        if (settings.getObject("all_packs_v2", PacksResponse.class) == null && settings.getFavorites() == null) {
                            Dialogs.showMessageDialog(activity, getResources().getString(R.string.cannot_load_memes), result -> {
                            }, false);
                        }

                    }
                });
    }

    /**
     * Ends a rewarded session: the canvas is marked as not rewarded and redrawn, so its watermark
     * applies again.
     */
    public void resetRewardedFlag() {
        if (canvasView != null) {
            canvasView.setRewarded(false);
            canvasView.refresh();
        }
    }

    private static void ignoreResult(Boolean result) {

    }

    /**
     * Runs navigateAfterAd on the UI thread when the share export finishes during an ad.
     */
    private void onExportFinishedUi(boolean redirectToNav, Object file) {
        activity.runOnUiThread(() -> navigateAfterAd(redirectToNav));
    }

    /**
     * Loads the crop result and puts it back into targetView. The canvas gets a new background at
     * stickerScale, and a StickerView gets a new picture. With any other or null target, the
     * bitmap is dropped.
     */
    public void loadBackgroundImage(Uri uri) {
        ImageLoader.with(context)
                .asBitmap()
                .load(uri.toString())
                .into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        if (targetView instanceof CanvasView) {
                            canvasView.setBackgroundBitmap(stickerScale,
                                    resource, false);
                        } else if (targetView instanceof StickerView) {
                            ((StickerView) targetView).setPicture(resource);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }
                });
    }

    /**
     * The ways to leave the editor. exitMode starts as SAVE.
     */
    enum ExitMode {
        SAVE,
        SHARE_TO_WALL,
        SHARE_TO_SOCIAL
    }

    /**
     * Saves with noWatermark set to true, which is what the receiver, finishEditing and
     * exportMeme's no-ad path use.
     */
    public void saveImageDefault() {
        saveImage(true);
    }

    /**
     * Clears exportHandled so onExportResult acts once for this save. A signed-in premium user has
     * the watermark bitmap currently on screen set on the canvas, so the watermark image must hold
     * a BitmapDrawable at this point. Other users get setWatermarkClose(false). The ImageStore
     * cache is cleared before the export starts.
     */
    public void saveImage(boolean noWatermark) {
        activity.getCurrentFocus();
        exportHandled = false;
        if (settings.isBaseFeatureEnabled() && settings.getAccount().getFirebase_uid() != null) {
            canvasView.setWatermark(((BitmapDrawable) watermarkImage.getDrawable()).getBitmap());
        } else {
            canvasView.setWatermarkClose(false);
        }
        ImageStore.clearCache(context);
        exportImage(noWatermark, data -> onExportResult(data));
    }

    /**
     * Progress shows only when no favorites are cached. With a stored token, favorites load at
     * once. Otherwise a guest account is created with the two-letter language and country, stored
     * both as the account and as the guest account, and then favorites load. A failed account
     * request only hides progress.
     */
    private void initAccount() {
        if (settings.getFavorites() == null) showProgressView();
        if (settings.getAccount().getToken() != null) {
            getFavorites();
        } else {
            activity.getRequestManager().createAccount(new LogResponseListener() {
                @Override
                public void response(String str) {
                    AccountResponse accountResponse = new Gson().fromJson(
                            str,
                            AccountResponse.class
                    );
                    settings.setAccount(accountResponse);
                    settings.saveGuestAccount(accountResponse);
                    getFavorites();
                }
            }, LocaleUtils.getLanguage2(), LocaleUtils.getCountry2(), new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgressView();
                }
            });
        }
    }

    public Bitmap getCachedBitmap(String id) {
        return (Bitmap) bitmapCache.get(id);
    }

    /**
     * The first bitmap stored for an id stays. Later calls with the same id are ignored until
     * release() evicts the cache.
     */
    public void cacheBitmap(String id, Bitmap bitmap) {
        if (getCachedBitmap(id) == null) {
            bitmapCache.put(id, bitmap);
        }
    }

    /**
     * Stops any rotation and rebuilds the list by tier. A signed-in premium user gets five entries
     * ending in the choose prompt. A premium user without a uid gets only the choose prompt. A
     * free user gets four entries: avatar, memasik, the bundled resource and the nickname bitmap
     * stored under "watermark_empty", matching trackWatermarkState's indices 0 to 3. Entries from
     * the cache are null until updateWatermarks has filled it. Unless isCustom, the last entry is
     * shown. Free users then restart the rotation through call().
     */
    public void setWatermarkData(boolean isCustom) {
        cancelWatermarkRotation();
        watermarkBitmaps = new ArrayList<>();

        if (settings.isBaseFeatureEnabled() && settings.getAccount().getFirebase_uid() != null) {
            watermarkBitmaps.add(getCachedBitmap("watermark_empty"));
            watermarkBitmaps.add(getCachedBitmap("watermark_avatar"));
            watermarkBitmaps.add(getCachedBitmap("watermark_memasik"));
            watermarkBitmaps.add(BitmapFactory.decodeResource(MemasikApplication.getInstance().getResources(), R.drawable.watermark));
            watermarkBitmaps.add(getCachedBitmap("watermark_choose"));
            watermarkVisible = false;
        } else if (settings.isBaseFeatureEnabled()) {
            watermarkBitmaps.add(getCachedBitmap("watermark_choose"));
            watermarkVisible = false;
        } else {
            watermarkBitmaps.add(getCachedBitmap("watermark_avatar"));
            watermarkBitmaps.add(getCachedBitmap("watermark_memasik"));
            watermarkBitmaps.add(BitmapFactory.decodeResource(MemasikApplication.getInstance().getResources(), R.drawable.watermark));
            watermarkBitmaps.add(getCachedBitmap("watermark_empty"));
        }

        if (!isCustom) {
            watermarkImage.setImageBitmap(watermarkBitmaps.get(watermarkBitmaps.size() - 1));
        }
        if (!settings.isBaseFeatureEnabled()) {
            call();
        }

    }

    /**
     * Finishes an open doodle first. When the canvas has no background and the image is not
     * sticker-like, it becomes the background and shows the trash button. Otherwise it is added as
     * a sticker. Both cases set state 5.
     */
    public void loadStickerFromUrl(String sticker, String type) {
        if (doodleView != null && doodleView.getVisibility() == VISIBLE) {
            finishDoodleAndShowMain();
        }
        ImageLoader.with(context).asBitmap().load(MemeUtils.toDisplayUri(sticker)).centerCrop().into(
                new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        if (canvasView.getBackgroundPicture() == null && !isStickerBitmap(resource, type)) {
                            stateLiveData.setValue(5);
                            trashButton.setVisibility(View.VISIBLE);
                            canvasView.setBackgroundBitmap(stickerScale, resource, true);
                        } else {
                            stateLiveData.setValue(5);
                            addBitmapSticker(resource, type);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                }
        );
    }

    /**
     * The tag is recorded when the load starts, not when it completes. A null type updates
     * currentTag but is not added to usedTags.
     */
    public void loadSticker(String url, String type) {
        loadStickerFromUrl(url, type);
        currentTag = type;
        if(type != null) {
            usedTags.add(type);
        }
    }

    /**
     * Builds a StickerView, marks it touched, scales it and adds it centred on the canvas.
     */
    public void addCanvasPicture(BackgroundPicture picture, boolean defaultSticker,
                                 boolean prepareBitmap,
                                 float scale,
                                 String type
    ) {
        StickerView stickerContainer = new StickerView(activity, defaultSticker);
        stickerContainer.setPicture(picture);
        stickerContainer.markTouched();
        stickerContainer.scaleText(scale);
        stickerContainer.setType(type);
        canvasView.addCenteredOnCanvas(stickerContainer, true,
                prepareBitmap
        );
    }

    /**
     * The target width is the smaller of the canvas width and one third of the screen width. For
     * example, on a 1080 px screen with a 900 px canvas the target is 360 px, so a 720 px wide
     * bitmap gets a scale of 0.5. A 300 px canvas would use 300 px instead.
     */
    public void addBitmapSticker(Bitmap bitmap, String type) {
        BackgroundPicture picture = new BackgroundPicture();
        picture.setBitmap(bitmap);
        float scale;

        int stickerScaleX = canvasView.getWidth() < DisplayUtils.getScreenWidth() / 3.0F ? canvasView.getWidth() : (int) (DisplayUtils.getScreenWidth() / 3.0F);

        scale = (float) stickerScaleX / picture.getBitmap().getWidth();
        addCanvasPicture(picture, false, false, scale, type);
    }

    /**
     * Places the picture at the given coordinates as a DoodleCanvasView. The selection listener
     * treats this type as not resizable.
     */
    public void addStickerAt(BackgroundPicture picture, int x, int y,
                             boolean defaultSticker,
                             boolean prepareBitmap,
                             float scale,
                             String type
    ) {
        StickerView stickerContainer = new DoodleCanvasView(activity, defaultSticker);
        stickerContainer.setPicture(picture);
        stickerContainer.markTouched();
        stickerContainer.scaleText(scale);
        stickerContainer.setType(type);
        canvasView.addItem(stickerContainer, x, y,
                true,
                prepareBitmap
        );
    }

    /**
     * Returns true only when there is nothing left to handle, so the caller can run the default
     * back action. The checks go in order: ending text editing while frozen, leaving text mode,
     * finishing a doodle, and finally asking before discarding content. An empty canvas returns
     * true.
     */
    public boolean handleBack() {
        if (isFrozen) {
            canvasView.endEditing();
            return false;
        }

        if (getState() == 1) {
            showMainState();
            return false;
        }

        if (getState() == 2) {
            finishDoodleAndShowMain();
            return false;
        }

        if (!canvasView.hasNoItems() || canvasView.getBackgroundPicture() != null) {
            confirmDelete(true);
            return false;
        }
        return true;
    }

    /**
     * Shows the share controls and hides the edit controls. Any doodle becomes a sticker, and
     * state 4 is committed to the canvas history. The trash button stays visible while something
     * is selected or a background exists. An empty canvas then moves stateLiveData to 0; otherwise
     * stateLiveData stays at 4 and the canvas state moves to 1.
     */
    public void showMainState() {
        finishWritingLayout.setVisibility(View.GONE);
        finishDoodleLayout.setVisibility(View.GONE);
        shareLayout.setVisibility(View.VISIBLE);
        drawerBackButton.setVisibility(View.VISIBLE);
        fontRecyclerView.setVisibility(View.GONE);
        colorSelectedIndicator.setVisibility(View.GONE);
        fontSelectedIndicator.setVisibility(View.GONE);
        stateLiveData.setValue(4);

        if (doodleView != null) {
            finishDoodle();
        }
        if (canvasView.hasSelection() || canvasView.getBackgroundPicture() != null) {
            trashButton.setVisibility(View.VISIBLE);
        } else {
            trashButton.setVisibility(View.GONE);
        }
        canvasView.setState(4);
        canvasView.commitHistory();
        if (hasDrawing()) {
            stateLiveData.setValue(0);
        } else {
            canvasView.setState(1);
        }
    }

    /**
     * Clears the canvas, its text and item selection, dims the crop button, and returns to the
     * main state.
     */
    public void resetCanvas() {
        canvasView.clearCanvas();
        canvasView.clearSelectedTextView();
        canvasView.clearItemSelection();
        cropButton.setAlpha(0.3f);
        showMainState();
    }

    /**
     * Inflates the main layout and adds it before any lookup, so findViewById on this layout can
     * find its children. The body then wires every listener and both lists, ending with fitCanvas.
     */
    public void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mainView = inflater.inflate(R.layout.draw_main_view, null, false);
        setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        addView(mainView);
        shareLayout = findViewById(R.id.share_layout);
        rootLayout = mainView.findViewById(R.id.draw_fragment_root_layout);
        bottomButtons = mainView.findViewById(R.id.bottom_buttons);
        imageEditorView = mainView.findViewById(R.id.image_editor);
        addImageCanvasButton = mainView.findViewById(R.id.add_image_canvas);
        tapToTypeText = mainView.findViewById(R.id.tap_to_type);
        tapToTypeBelowView = mainView.findViewById(R.id.tap_to_type_below);
        doodleSmallLabel = (TextView) mainView.findViewById(R.id.tv_doodle_small);
        writeSmallLabel = (TextView) mainView.findViewById(R.id.tv_write_small);
        doodleSmallIcon = (ImageView) mainView.findViewById(R.id.iv_doodle_small);
        writeSmallIcon = (ImageView) mainView.findViewById(R.id.iv_write_small);
        writeSmallLayout = mainView.findViewById(R.id.write_small);
        canvasView = mainView.findViewById(R.id.canvas_view);
        finishWritingLayout = findViewById(R.id.finish_writing_layout);
        finishWritingButton = mainView.findViewById(R.id.finish_writing);
        finishDoodleLayout = findViewById(R.id.finish_doodle_layout);
        finishDoodleButton = mainView.findViewById(R.id.finish_doodle);
        currentDoodleColorButton = mainView.findViewById(R.id.current_doodle_color_button);
        doodleSmallLayout = mainView.findViewById(R.id.doodle_small);
        trashButton = findViewById(R.id.drawing_trash);
        doneButton = findViewById(R.id.draw_main_done);
        progressView = findViewById(R.id.main_view_progress);
        drawerBackButton = (ImageView) findViewById(R.id.drawer_back);
        sizeButton = (ImageView) findViewById(R.id.iv_size);
        galleryButton = (ImageView) findViewById(R.id.gallery);
        cropButton = (ImageView) findViewById(R.id.iv_crop);
        penSizeSeekBar = (SeekBar) findViewById(R.id.pen_size_seek);
        tutorialSizePopup = findViewById(R.id.tutorial_size_popup);
        mainLayout = (ConstraintLayout) findViewById(R.id.cl_main);
        selectFontBackground = (ImageView) findViewById(R.id.select_font_background);
        selectFontBackground.setClipToOutline(true);
        fontRecyclerView = (RecyclerView) findViewById(R.id.select_font_recycler_view);
        textColorButton = (ImageView) findViewById(R.id.text_color_button);
        fontSelectedIndicator = findViewById(R.id.select_font_selected);
        colorSelectedIndicator = findViewById(R.id.selected_text_color_background);
        watermarkImage = (ImageView) findViewById(R.id.iv_watermark);
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = manager.getNetworkCountryIso().toUpperCase();
        // When the network country code is RU, the back button is hidden.
        if ("RU".equals(networkCountryIso)) {
            drawerBackButton.setVisibility(View.GONE);
        }

        View watermarkView = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.flexible_watermark, null, false);
        flexibleWatermark = new FlexibleWatermark(
                watermarkView
        );
        // The cache budget is one eighth of the maximum heap, in kilobytes. For example, a 256 MB
        // heap gives 262144 / 8 = 32768 KB. sizeOf returns kilobytes as well, so the two units
        // agree.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 8;
        bitmapCache = new LruCache(cacheSize) {
            @Override
            protected int sizeOf(Object key, Object bitmap) {
                return bitmapSize((String) key, (Bitmap) bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };
        usedTags = new HashSet<>();
        handler = new Handler();
        canvasView.hideWatermark();
        settings.isBaseFeatureEnabled();
        watermarkImage.setOnClickListener(this::onWatermarkClick);
        drawerBackButton.setOnClickListener(this::onBackClick);
        fontRecyclerView.setLayoutManager(new LinearLayoutManager(
                activity,
                LinearLayoutManager.HORIZONTAL,
                false
        ));
        // The adapter maps Integer items to FontViewHolder with the font_item layout.
        fontRecyclerView.setAdapter(fontAdapter = new BindAdapter() {


            @Override
            public ArrayList map(ArrayList arrayList) {
                arrayList.add(
                        new Binder(
                                Integer.class,
                                FontViewHolder.class,
                                R.layout.font_item
                        )
                );
                return arrayList;
            }
        });

        fontAdapter.addData(settings, settings.getFont());
        fontAdapter.setShouldInflateFromParent(false);
        // Font ids 1 to 10. onFontSelected leaves the first two positions free.
        fontAdapter.setList(new ArrayList() {{
            add(1);
            add(2);
            add(3);
            add(4);
            add(5);
            add(6);
            add(7);
            add(8);
            add(9);
            add(10);
        }});

        // Font taps go to onFontSelected, which enforces the premium lock.
        fontAdapter.setListener((data, position) -> {
            onFontSelected(data, position);
        });

        colorAdapter = new BindAdapter() {
            @Override
            public ArrayList map(ArrayList arrayList) {
                arrayList.add(
                        new Binder(
                                Integer.class,
                                ColorViewHolder.class,
                                R.layout.color_item
                        )
                );
                return arrayList;
            }
        };

        colorAdapter.addData(settings);
        colorAdapter.setShouldInflateFromParent(false);
        // 19 colour values. onColorSelected leaves only the first two positions, -1 and -16777216,
        // free.
        colorAdapter.setList(new ArrayList() {{
            add(-1);
            add(-16777216);
            add(-14575885);
            add(-11751344);
            add(-5316);
            add(-26880);
            add(-769482);
            add(-54125);
            add(-6543183);
            add(-10011721);
            add(-12627531);
            add(-16728875);
            add(-7617974);
            add(-6724552);
            add(-14923223);
            add(-10596272);
            add(-9211021);
            add(-5066062);
            add(-1052689);
        }});

        colorAdapter.setListener((data, position) -> {
            onColorSelected(data, position);
        });

        findViewById(R.id.select_font_clickable_view).setOnClickListener(v -> onSelectFontClick(v));
        textColorButton.setOnClickListener(v -> onSelectColorClick(v));
        galleryButton.setOnClickListener(v -> onAddImageBarClick(v));

        // Observing with the activity as the lifecycle owner means toolbar updates stop once the
        // activity is destroyed.
        stateLiveData.observe(activity, integer -> updateToolbarState(integer));

        addImageCanvasButton.setOnClickListener(v -> onAddImageCanvasClick(v));
        tapToTypeText.setOnClickListener(v -> onTapToTypeClick(v));

        doneButton.setOnClickListener(v -> onDoneClick(v));
        writeSmallLayout.setOnClickListener(v -> onFinishWritingClick(v));
        doodleSmallLayout.setOnClickListener(v -> onFinishDoodleClick(v));
        penSizeSeekBar.setProgress(settings.getPenSize());
        penSizeSeekBar.getThumb().setColorFilter(settings.getPickerColor(), PorterDuff.Mode.SRC_IN);
        penSizeSeekBar.setProgressTintList(ColorStateList.valueOf(settings.getPickerColor()));
        penSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every movement of the seek bar stores the pen size right away.
                settings.setPenSize(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        currentDoodleColorButton.setOnClickListener(v -> onColorPickerClick(v));
        cropButton.setOnClickListener(v -> onCropClick(v));
        updateFontIcon();

        finishWritingButton.setOnClickListener(v -> onTextDoneClick(v));
        finishDoodleButton.setOnClickListener(v -> onPencilDoneClick(v));
        trashButton.setOnClickListener(v -> onTrashClick(v));
        sizeButton.setOnClickListener(v -> onFullScreenClick(v));


        canvasView.setListener(new CanvasView.CanvasListener() {
            @Override
            public void onSelectionEmptied() {
                if(canvasView.getBackgroundPicture() == null) {
                    trashButton.setVisibility(View.GONE);
                }
                sizeButton.setAlpha(0.3f);
                imageEditorView.setVisibility(View.INVISIBLE);
                sizeButton.setEnabled(false);
            }

            @Override
            public void onSelectionChanged() {
                tutorialSizePopup.setVisibility(View.GONE);
                trashButton.setVisibility(View.VISIBLE);

                if (!(canvasView.getSelectedView() instanceof OverlayEditText)) {
                    updateFontIcon();
                    fontAdapter.getGlobalData()
                            .replaceOrAdd(settings.getFont());
                    fontAdapter.notifyDataSetChanged();
                }
                if (canvasView.getSelectedView() == null) {
                    imageEditorView.setVisibility(View.INVISIBLE);
                    sizeButton.setEnabled(false);
                } else if (canvasView.getSelectedView() instanceof DoodleCanvasView) {
                    imageEditorView.setVisibility(View.INVISIBLE);
                    sizeButton.setEnabled(false);
                } else if (canvasView.getSelectedView() instanceof StickerView) {
                    StickerView view = (StickerView) canvasView.getSelectedView();
                    if (!isStickerBitmap(view.getPicture().getBitmap(),
                            view.getType())) {
                        sizeButton.setImageResource(R.drawable.ic_full_size);
                        imageEditorView.setVisibility(View.VISIBLE);
                        sizeButton.setEnabled(true);
                    } else {
                        imageEditorView.setVisibility(View.INVISIBLE);
                        sizeButton.setEnabled(false);
                    }
                } else if (canvasView.getSelectedView() instanceof CanvasView) {
                    if(settings.isShowEditorSizeTutorial()) {
                        tutorialSizePopup.setVisibility(View.VISIBLE);
                        settings.setShowEditorSizeTutorial(false);
                    }
                    sizeButton.setImageResource(R.drawable.ic_small_size);
                    sizeButton.setAlpha(1f);
                    imageEditorView.setVisibility(View.VISIBLE);
                    sizeButton.setEnabled(true);
                } else if (canvasView.getSelectedView() instanceof OverlayEditText) {
                    setFontIcon(((OverlayEditText) canvasView.getSelectedView()).getFont());
                    fontAdapter.getGlobalData()
                            .replaceOrAdd(((OverlayEditText) canvasView.getSelectedView()).getFont());
                    fontAdapter.notifyDataSetChanged();
                    imageEditorView.setVisibility(View.INVISIBLE);
                    sizeButton.setEnabled(false);
                }
            }

            @Override
            public void onItemTapped() {
                enterTextMode();
            }

            @Override
            public void onWatermarkTapped() {

            }

            @Override
            public void removeView(View view) {
                animateViewBack(view);
            }

            @Override
            public void onTouch(MotionEvent event) {

            }

        });
        canvasView.fitCanvas(0.8580936f, stickerScale);
    }

    public interface PremiumListener {

        void onPremiumRequested();
    }

    public interface WatermarkListener {

        void onWatermarkRequested();
    }

    /**
     * Fades the watermark out, swaps in the new bitmap when the fade-out ends, then fades in. The
     * image therefore never changes while it is visible.
     */
    public void crossfadeWatermark(final Bitmap bitmap) {
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        final Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                watermarkImage.setImageBitmap(bitmap);
                fadeIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                watermarkImage.startAnimation(fadeIn);
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        watermarkImage.startAnimation(fadeOut);
    }

    /**
     * Exports without redirecting to navigation afterwards.
     */
    public void exportMeme(boolean isAdExportFlow) {
        exportMeme(isAdExportFlow, false);
    }

    /**
     * Ignored while an export is running. The selection is cleared before the capture. Without
     * storage permission it returns after requesting it (code 3241). An empty canvas only shows a
     * toast. Otherwise the flags are reset for this export. With a loaded ad, a free user and the
     * ad flow chosen, the ad shows while exportForShare runs, and navigation waits for both. In
     * every other case the plain save routes through onExportResult.
     */
    public void exportMeme(boolean isAdExportFlow, boolean redirectToNav) {
        if (isExporting) return;
        canvasView.clearItemSelection();
        if (!PermissionUtils.requestPermissions(3241, activity, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            return;
        }
        if (hasDrawing() && canvasView.getBackgroundPicture() == null) {
            Toast.makeText(context, getResources().getString(R.string.The_canvas_is_empty), Toast.LENGTH_LONG).show();
            return;
        }
        isExporting = true;
        resultDelivered = false;
        adShown = false;
        redirectPending = redirectToNav;
        if (interstitialAd != null && !settings.isBaseFeatureEnabled() && isAdExportFlow) {
            progressView.setVisibility(View.VISIBLE);
            interstitialAd.show(activity);
            exportForShare(uri -> {
                onExportFinishedUi(redirectToNav, uri);
            });
        } else {
            saveImageDefault();
        }
    }

    /**
     * Applies the account after a sign-in: rebuilds the watermark list (keeping the watermark on
     * screen when keepWatermark) and, when refreshLists, redraws the font and colour lists.
     */
    public void refreshAccount(boolean keepWatermark, boolean refreshLists) {
        // Rebuilds the watermark list first, so the adapters redraw against the new account state.
        setWatermarkData(keepWatermark);
        if (refreshLists) refreshAdapters();
    }

    public void refreshAdapters() {
        canvasView.refresh();
        colorAdapter.notifyDataSetChanged();
        fontAdapter.notifyDataSetChanged();
    }

    /**
     * Clears the selection before saving without a watermark.
     */
    public void finishEditing() {
        canvasView.clearItemSelection();
        saveImageDefault();
    }

    /**
     * Always marks the canvas as empty for EditorActivity. A null query is passed through as-is.
     */
    public void openEditorWithQuery(String query) {
        settings.setCanvasEmpty(true);
        activity.startActivityForResult(new Intent(activity, EditorActivity.class).putExtra("query", query), 1550);
    }

    public void openEditor() {
        openEditorWithQuery(null);
    }

    /**
     * The counterpart of hideBottomButtons. It turns off text editing, posts the bottom bar's
     * return, records all texts when the canvas is empty, and unfreezes.
     */
    public void showEditorAfterAnimation() {
        canvasView.disableTextEditing();
        post(this::showBottomButtons);
        if (hasDrawing()) {
            canvasView.recordAllTexts();
        }
        isFrozen = false;
    }

    /**
     * Posts the canvas move, hides the bottom bar at once and sets isFrozen, so handleBack and
     * enterDoodleMode end editing first.
     */
    public void hideBottomButtons() {
        post(this::resetCanvasState);
        bottomButtons.setVisibility(View.GONE);
        isFrozen = true;
    }

    /**
     * Never returns null: a missing value is replaced with 0 first.
     */
    public Integer getState() {
        if (stateLiveData.getValue() == null) {
            stateLiveData.setValue(0);
        }
        return stateLiveData.getValue();
    }

    /**
     * Each call posts a separate runnable with its own index from 0. The first crossfade comes
     * after 5 s, then one every 5 s, wrapping at the end of the list. For example, with four
     * entries it shows 0, 1, 2, 3, then 0 at 25 s. It reposts even while the list is null, so only
     * cancelWatermarkRotation stops it.
     */
    public void startWatermarkRotation() {
        final Runnable r = new Runnable() {

            int i = 0;

            @Override
            public void run() {
                if (watermarkBitmaps != null) {
                    crossfadeWatermark(watermarkBitmaps.get(i));
                    watermarkStateIndex = i;
                    i++;
                    if (i > watermarkBitmaps.size() - 1) {
                        i = 0;
                    }
                }
                handler.postDelayed(this, 5000);
            }
        };

        handler.postDelayed(r, 5000);
    }

    public void cancelWatermarkRotation() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Needs storage permission (request 332) and either a selection or a background. Text
     * selections are skipped. A selected StickerView, including a DoodleCanvasView, gives its own
     * picture. Otherwise the background is used. The picture is saved as crop/temp.png through
     * MediaStore on Q and later, or as a file on earlier versions. Cropping then starts on the UI
     * thread, and the result later reaches loadBackgroundImage.
     */
    public void cutSelection() {
        if (!PermissionUtils.requestPermissions(332, activity, "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")) {
            return;
        }
        if(canvasView.getSelectedView() == null && canvasView.getBackgroundPicture() == null) return;
        if (canvasView.getSelectedView() instanceof TextView) return;
        AnalyticsLogger.logSimpleEvent(activity, "redactor_cut");
        Bitmap picture = null;
        if (canvasView.getSelectedView() instanceof StickerView) {
            picture = ((StickerView) canvasView.getSelectedView()).getPicture().getBitmap();
            targetView = canvasView.getSelectedView();
        } else if (canvasView.getSelectedView() instanceof CanvasView || canvasView.getBackgroundPicture() != null) {
            picture = canvasView.getBackgroundPicture();
            targetView = canvasView;
        }

        if (picture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ImageStore.insertImageAsync(context, picture, "crop", "temp.png",
                        uri -> {
                            startCropOnUi((Uri) uri);
                        }
                );
            } else {
                ImageStore.saveBitmapToFolderAsync(picture, "crop", "temp.png",
                        file -> {
                            startCropFileOnUi((File) file);
                        }
                );
            }
        }
    }

    private void deliverUriOnUi(ResponseCallback callback, Uri uri) {
        activity.runOnUiThread(() -> showSavedAndDeliverUri(callback, uri));
    }

    private void deliverFileOnUi(ResponseCallback callback, File file) {
        activity.runOnUiThread(() -> scanAndDeliverFile(file, callback));
    }

    private void startCropOnUi(Uri uri) {
        activity.runOnUiThread(() -> startCrop(uri));
    }

    private void startCropFileOnUi(File file) {
        activity.runOnUiThread(() -> startCropFile(file));
    }

    public String getText() {
        return canvasView.getWords();
    }

    /**
     * Null and empty ids are skipped. Duplicates are kept.
     */
    public void addAssetId(String id) {
        if (id != null && !id.isEmpty()) {
            assetIds.add(id);
        }
    }

    @Override
    public void call() {
        startWatermarkRotation();
    }

    public void setOnPremiumListener(PremiumListener listener) {
        this.premiumListener = listener;
    }
    public void setOnWatermarkListener(WatermarkListener listener) {
        this.watermarkListener = listener;
    }

    /**
     * Premium users get the branding hidden. A missing nickname falls back to a string resource,
     * and a null avatar to the default profile picture. Four watermarks are built and stored under
     * fixed keys: the logo one under "watermark_memasik" and the nickname one under
     * "watermark_empty". Because cacheBitmap keeps existing entries, a rebuild only takes effect
     * after release() has evicted the cache.
     */
    public void updateWatermarks(Bitmap bitmap) {
        if (settings.isBaseFeatureEnabled()) {
            flexibleWatermark.setBrandingVisible(false);
        }
        String nickname = settings.getAccount().getNickname();
        if (nickname == null) {
            nickname = getResources().getString(R.string.Nickname_str);
        }

        Bitmap working = null;
        if (bitmap != null) {
            working = Bitmap.createBitmap(bitmap);
        } else {
            working = BitmapFactory.decodeResource(getResources(), R.drawable.profile_default);
        }

        Bitmap watermark1 = flexibleWatermark.createAvatarWatermark(
                nickname,
                working
        );
        cacheBitmap("watermark_avatar", watermark1);
        Bitmap watermark2 = flexibleWatermark.createLogoWatermark(
                nickname,
                getResources().getDrawable(
                        R.drawable.ic_logo
                )
        );
        cacheBitmap("watermark_memasik", watermark2);

        Bitmap watermark3 = flexibleWatermark.createNicknameWatermark(nickname);
        cacheBitmap("watermark_empty", watermark3);

        Bitmap watermark4 = flexibleWatermark.createChooseWatermark(
                getResources().getString(R.string.tap_to_choose_watermark)
        );
        cacheBitmap("watermark_choose", watermark4);
    }

    public void showWatermarkChoose() {
        watermarkImage.setImageBitmap(getCachedBitmap("watermark_choose"));
    }

    /**
     * Makes a bitmap at the view's measured size, fills it white, lays the view out at its current
     * bounds and draws it. For example, 1080×1258 px takes about 5.4 MB at four bytes per pixel. A
     * drawing failure is recorded, shown as a toast and counted, but the white or partly drawn
     * bitmap is still returned. The watermark is drawn on top only while watermarkVisible is true.
     * Like any View drawing, this belongs on the UI thread.
     */
    public Bitmap captureView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(),
                Bitmap.Config.ARGB_8888);
        returnedBitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(returnedBitmap);
        view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        try {
            view.draw(canvas);
        } catch (java.lang.RuntimeException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(activity, getResources().getString(R.string.Error_please_try_again), Toast.LENGTH_LONG).show();
            AnalyticsLogger.logEventWithParams(activity, "Recycled_bitmap", "try", "" + recycledBitmapCount);
            recycledBitmapCount++;
        }
        if(watermarkVisible) {
            canvasView.drawWatermark(canvas);
        }
        return returnedBitmap;
    }

    public void hideProgressView() {
        progressView.setVisibility(View.INVISIBLE);
    }

    public void showProgressView() {
        progressView.setVisibility(View.VISIBLE);
    }

    /**
     * Stores the given value as the picker colour and tints the seek bar's track and thumb with
     * it. The pen size itself is written by the seek bar listener.
     */
    public void setPenSize(int size) {
        settings.setPickerColor(size);
        penSizeSeekBar.setProgressTintList(ColorStateList.valueOf(settings.getPickerColor()));
        penSizeSeekBar.getThumb().setColorFilter(settings.getPickerColor(), PorterDuff.Mode.SRC_IN);
    }

    public void addTemplate(Bitmap bitmap) {
        addBitmapSticker(bitmap, "template");
    }

    /**
     * Stops the rotation and shows the choose watermark before the cache is emptied, so that
     * bitmap is still available to read. Afterwards getCachedBitmap returns null until
     * updateWatermarks fills the cache again.
     */
    public void release() {
        cancelWatermarkRotation();
        watermarkImage.clearAnimation();
        showWatermarkChoose();
        watermarkBitmaps.clear();
        bitmapCache.evictAll();
    }

}
