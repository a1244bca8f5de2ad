/*
 * Final screen after editing: shows the image URI from the "image" extra and offers save to
 * gallery, share, post and exit. On Android Q and later saving goes through MediaStore; on older
 * versions it copies the file, then runs a media-scan broadcast with a timed fallback. Every
 * completion path ends in a check of saveDone, so the caller's callback runs once and later saves
 * are skipped. showMark records a save, a share or the "show_mark" extra, and decides whether back
 * returns RESULT_OK.
 */
package com.solvonex.memasik.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.solvonex.memasik.R;
import com.solvonex.memasik.data.LoginData;

import java.io.File;

import com.solvonex.memasik.images.ImageLoader;
import app.notification.NotificationView;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ImageStore;
import app.api.mapper.MediaScanCallback;
import app.api.mapper.MemeUtils;
import app.api.mapper.ResponseCallback;
import app.api.mapper.ShareUtils;

public class ExportActivity extends BaseActivity {

    private String imageUri;
    private ImageView ivPost;
    private String words;
    private boolean showMark;
    /**
     * Becomes true on the first save completion. After that, save taps and the not-signed-in
     * branch of makePost do nothing.
     */
    private boolean saveDone;
    private TextView tvSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);
        initViews();
    }


    /**
     * Packs the image and words into LoginData for checkSignedIn with 4334. When that returns
     * true, it opens NewNavigationActivity with the image, words, asset ids and the open-post
     * flag; SINGLE_TOP with CLEAR_TOP reuses an existing instance and removes the activities above
     * it. When it returns false, the image is saved instead, if not saved yet.
     */
    private void makePost(){
        LoginData loginData = new LoginData();
        loginData.imageUri = imageUri;
        loginData.words = words;
        if (checkSignedIn(prefs,4334,loginData)){
            Intent postBoth = new Intent(this, NewNavigationActivity.class);
            postBoth.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            postBoth.putExtra("image", imageUri)
                    .putExtra("words", words)
                    .putExtra("assets_id", getIntent().getStringArrayExtra("assets_id"))
                    .putExtra("exit_editor_open_post_intent", true);
            startActivity(postBoth);
        }else if (!saveDone){
            saveImage(result -> onSignedInResult((Boolean) result));
        }
    }

    private void onSignedInResult(Boolean s){
        if (s){
            showMark = true;
            showSavedState();
        }
        hideProgress();
    }

    private void initViews() {
        View back = findViewById(R.id.export_back);
        View share = findViewById(R.id.export_close);
        tvSave = findViewById(R.id.tv_save);
        View tvShare = findViewById(R.id.tv_share);
        View tvPost = findViewById(R.id.tv_post);
        ivPost = findViewById(R.id.iv_post);
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // The post button is hidden when the network country ISO is "RU".
        if ("RU".equals(tm.getNetworkCountryIso().toUpperCase())){
            tvPost.setVisibility(View.GONE);
        }
        // The extra can only switch showMark on, never off.
        if (getIntent().getBooleanExtra("show_mark", false)){
            showMark = getIntent().getBooleanExtra("show_mark", false);
        }
        back.setOnClickListener(this::onBackClicked);
        share.setOnClickListener(this::onExitClicked);
        tvShare.setOnClickListener(this::onShareClicked);
        tvSave.setOnClickListener(this::onSaveClicked);
        // After a successful paywall, a thank-you notification with the crown drawable is shown
        // over the root layout.
        if (getIntent().getBooleanExtra("paywallSuccess",false)){
            NotificationView.Companion.create(this,
                    (ViewGroup) findViewById(R.id.cl_root))
                    .showWithImage(getString(R.string.thanks_for_being_premium),
                            9,
                            getDrawable(R.drawable.purple_crown));
        }
        tvPost.setOnClickListener(this::onMakePostClicked);
        imageUri = getIntent().getStringExtra("image");
        // The words are read and the preview is loaded only when an image URI was passed; the
        // stored string is converted by MemeUtils.toDisplayUri before loading.
        if (imageUri != null) {
            words = getIntent().getStringExtra("words");
            ImageLoader.fromContext(this)
                    .asBitmap()
                    .load(MemeUtils.toDisplayUri(imageUri))
                    .into(ivPost);
        }
    }

    private void onBackClicked(View view) {
        AnalyticsLogger.logSimpleEvent(this,"export_back");
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Back returns RESULT_OK only after a save, a share or the show_mark extra; otherwise the
        // default result is left.
        if (showMark) {
            setResult(RESULT_OK);
        }
        super.onBackPressed();
    }

    private void onExitClicked(View view) {
        AnalyticsLogger.logSimpleEvent(this,"export_exit");
        Dialogs.showYesDialog(this,
                getString(R.string.exit_delete_progress),
                result -> onExitConfirmed((Boolean) result),
                result -> onExitCancelled((Boolean) result));
    }

    private void onExitCancelled(Boolean result) {
        AnalyticsLogger.logSimpleEvent(this,"export_exit_cancel");
    }

    /**
     * CLEAR_TOP removes every activity above the existing NewNavigationActivity, this screen
     * included; the dialog's result argument is ignored.
     */
    private void onExitConfirmed(Boolean result) {
        AnalyticsLogger.logSimpleEvent(this,"export_exit_yes");
        Intent editorMain = new Intent(ExportActivity.this, NewNavigationActivity.class);
        editorMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(editorMain);
    }

    private void onShareClicked(View view) {
        // A share counts for the back result even though the share outcome is discarded by
        // consume.
        showMark = true;
        AnalyticsLogger.logSimpleEvent(this,"share");
        shareImage();
    }

    private void shareImage() {
        ShareUtils.shareImage(imageUri, this, ExportActivity::consume);
    }

    /**
     * Empty callback, so the share result is ignored.
     */
    private static void consume(Object o) {
    }

    private void saveImage(ResponseCallback callback) {
        showProgress();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageStore.saveFileToMediaStore(this, imageUri,
                    (imageUriResult -> onSavedUri(callback, imageUriResult)));
        } else {
            ImageStore.copyFileAsync(imageUri, scannedFile -> scheduleScan(callback, (File) scannedFile));
        }

    }

    /**
     * The saved URI is not used; only the first completion marks saveDone and calls back.
     */
    private void onSavedUri(ResponseCallback callback, Object imageUriResult) {
        if (!saveDone) {
            saveDone = true;
            callback.onResponse(true);
        }
    }

    private void scheduleScan(ResponseCallback callback, File scannedFile) {
        // The copy callback may arrive off the main thread. The scan is posted to the UI thread so
        // that new Handler() in scanAndNotify binds to the main looper.
        runOnUiThread(() -> scanAndNotify(scannedFile, callback));
    }

    private void onSaveClicked(View view) {
        AnalyticsLogger.logSimpleEvent(this,"save");
        // When restrictDoubleTap() reports true, the tap is ignored.
        if (restrictDoubleTap()) return;
        if (!saveDone) {
            saveImage(result -> onSaveResult((Boolean) result));
        }
    }

    private void onMakePostClicked(View view){
        AnalyticsLogger.logSimpleEvent(this,"make_a_post");
        if (restrictDoubleTap()) return;
        makePost();
    }

    private void onSaveResult(Boolean result) {
        if (result) {
            showMark = true;
            showSavedState();
        }
        hideProgress();
    }

    private void showSavedState() {
        // Posted to the UI thread because save callbacks can arrive on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvSave.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_saved_ok, 0, 0, 0);
                tvSave.setText(R.string.Image_saved);
                tvSave.setTextColor(ContextCompat.getColor(ExportActivity.this, R.color.light_gray));
                tvSave.setBackgroundResource(R.drawable.btn_rounded_light_gray_stroke_40);
            }
        });
    }

    /**
     * Broadcasts a scan request for the copied file and waits for MediaScanCallback. A 2000 ms
     * fallback calls notifyOnce, so the callback still runs if the scan never reports. Whichever
     * path runs first sets saveDone, and the other becomes a no-op.
     */
    private void scanAndNotify(File file, ResponseCallback callback) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
        new MediaScanCallback(this, file, scanResultUri -> onScanComplete(callback, (String)scanResultUri));
        new Handler().postDelayed(() -> notifyOnce(callback), 2000);
    }

    private void onScanComplete(ResponseCallback callback, String scanResult) {
        if (!saveDone) {
            saveDone = true;
            callback.onResponse(true);
        }
    }

    private void notifyOnce(ResponseCallback callback) {
        if (!saveDone) {
            saveDone = true;
            callback.onResponse(true);
        }
    }
}
