/*
 * Gives every screen helpers that keep state per screen: a progress overlay built on demand into
 * the content view, a sign-in gate whose first failing step opens its own dialog, Google sign-in
 * chained through Firebase to the server, camera and gallery picks that return through
 * onActivityResult and end at a CaptureListener, and uploads that report a public URL or null.
 * Fragments register KeyObjectListeners and receive keyed messages such as "reload" and
 * "update_ui". Several flows stop for a permission prompt or an activity result and resume from
 * the request code or MIME type saved in fields.
 */
package com.solvonex.memasik.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.VolleyError;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.RequestManager;
import com.solvonex.memasik.api.response.ImageUploaded;
import com.solvonex.memasik.data.KeyObjectListener;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.fragment.ImagePickerFragment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.api.mapper.Dialogs;
import app.api.mapper.ImageStore;
import app.api.mapper.LocaleContextWrapper;
import app.api.mapper.MemeUtils;
import app.api.mapper.PermissionUtils;
import app.api.mapper.ResponseCallback;
import app.api.mapper.S3Storage;
import storage.AppPreferences;

/**
 * Root of every screen: the progress overlay, toasts, the sign-in checks, Google sign-in, the camera
 * and gallery pick, uploads, and the message channel to the hosted fragments (ImagePickerFragment
 * holds the same helpers on the fragment side). BaseActivity extends it, so a fragment can treat
 * any host as a BaseMediaActivity.
 */
public class BaseMediaActivity extends AppCompatActivity {

    /**
     * Overlay modes for showProgress: NO_BLOCK shows only the spinner, BLOCK_TRANSPARENT adds an
     * invisible layer that takes taps, BLOCK_BLACK_TRANSPARENT dims that layer and shows the
     * loading text.
     */
    public static final int PROGRESS_TYPE_NO_BLOCK = 0;
    public static final int PROGRESS_TYPE_BLOCK_TRANSPARENT = 1;
    public static final int PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT = 2;
    /**
     * Request codes; onRequestPermissionsResult and onActivityResult branch on them, so each must
     * differ from the others. SELECT_FILE serves both as a permission code and as a result code.
     */
    private static final int PERMISSIONS_TAKE_PHOTO = 312;
    private static final int REQUEST_CAMERA = 223;
    private static final int SELECT_FILE = 3;
    private static final int REQUEST_SIGN_IN = 4;
    private static final int REQUEST_GOOGLE_SIGN_IN = 9001;
    /**
     * Base of both upload results: image ids and S3 keys are appended to it to form the public
     * URL.
     */
    private static final String IMAGES_URL = "https://images.example/";

    /**
     * Set in onCreate and null before it has run, so subclasses use them only after calling
     * super.onCreate.
     */
    public AppPreferences prefs;
    public FirebaseAnalytics firebaseAnalytics;
    public FirebaseAuth mAuth;
    public GoogleSignInClient mGoogleSignInClient;
    /**
     * Request code of the latest checkSignedIn call, whether it passed or not.
     */
    public int signInRequestCode;

    /**
     * Built by setupProgress; progressBar being null means the overlay does not exist yet.
     */
    protected View blockLayout;
    protected View progressBar;
    protected TextView loading;
    /**
     * Time of the last tap restrictDoubleTap accepted, in elapsedRealtime milliseconds.
     */
    private long lastClickTime;
    /**
     * Rank seen by the last checkRank call; -1 means none seen yet.
     */
    private int lastRank = -1;
    /**
     * Type of the pending gallery pick, kept across the permission prompt and the picker's result.
     */
    private String galleryMime = "image/*";
    /**
     * Kept so the resend link inside the dialog can close the dialog it sits in.
     */
    private Dialog emailVerificationDialog;
    private CaptureListener captureListener;
    private SignInListener signInListener;
    /**
     * Fragment listeners for sendMessage, in the order they were added.
     */
    private final List<KeyObjectListener> listeners = new ArrayList<>();

    /** Receives what the camera or the gallery gave when no subclass overrides the hooks. */
    public interface CaptureListener {
        void onCapture(Bitmap bitmap);

        void onSelect(File file);
    }

    /**
     * Told after the server has registered a Google sign-in and the account has been stored.
     */
    public interface SignInListener {
        void onSignInFinished();
    }

    /** Every screen shows the app language chosen in settings. */
    @Override
    protected void attachBaseContext(android.content.Context base) {
        super.attachBaseContext(LocaleContextWrapper.wrapWithLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new AppPreferences(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mAuth = FirebaseAuth.getInstance();
        // Firebase needs the account's id token, issued for the app's web client id.
        mGoogleSignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The screen is registered only while started, so bus events posted while it is stopped do
        // not reach it; EventBus refuses a class with no @Subscribe method, which the
        // onMessageEvent hook gives every subclass.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /** Hook for bus events; screens that listen override it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {
    }

    public FirebaseAnalytics getFirebase() {
        return firebaseAnalytics;
    }

    public RequestManager getRequestManager() {
        // Looked up on each call rather than held, with this screen as context.
        return RequestManager.getInstance(this);
    }

    // ---- messages to the hosted fragments ----

    public void addListener(KeyObjectListener listener) {
        // Nothing here removes a listener, and a listener added twice gets each message twice.
        listeners.add(listener);
    }

    public void sendMessage(String key) {
        sendMessage(key, null);
    }

    public void sendMessage(String key, Object data) {
        // The loop runs over a copy, so a listener that adds another while handling a message does
        // not break it; the new one hears only later messages.
        for (KeyObjectListener listener : new ArrayList<>(listeners)) {
            listener.onMessage(key, data);
        }
    }

    // ---- progress overlay ----

    public void setupProgress() {
        // Puts the overlay in the window's content frame, over the screen's own layout.
        setupProgress((ViewGroup) findViewById(android.R.id.content));
    }

    public void setupProgress(ViewGroup container) {
        blockLayout = new View(this);
        // A click listener makes the block layer swallow taps meant for the views below it.
        blockLayout.setOnClickListener(v -> { });
        // The spinner and the loading text sit in a vertical column centred in the container.
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER);
        // 60 dp in pixels; at density 2.0 the spinner is 120 by 120 px.
        int size = (int) (60 * getResources().getDisplayMetrics().density);
        progressBar = new ProgressBar(this);
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(size, size));
        loading = new TextView(this);
        loading.setText(getString(R.string.Loading_str));
        loading.setTextColor(getResources().getColor(R.color.background));
        loading.setGravity(Gravity.CENTER);
        column.addView(progressBar);
        column.addView(loading);
        // The tap layer goes in before the column, so the column is drawn over it; both fill the
        // container.
        container.addView(blockLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(column, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The overlay starts hidden until showProgress.
        hideProgress();
    }

    public void showProgress() {
        showProgress(PROGRESS_TYPE_NO_BLOCK);
    }

    /** The overlay is built on first use when the screen did not set it up. */
    public void showProgress(int progressType) {
        if (progressBar == null) setupProgress();
        progressBar.setVisibility(View.VISIBLE);
        // NO_BLOCK leaves the layer and the text gone; BLOCK_TRANSPARENT shows a see-through layer
        // that still takes taps; BLOCK_BLACK_TRANSPARENT shows the dimmed layer and the text.
        blockLayout.setVisibility(progressType == PROGRESS_TYPE_NO_BLOCK ? View.GONE : View.VISIBLE);
        loading.setVisibility(progressType == PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT ? View.VISIBLE : View.GONE);
        blockLayout.setBackgroundColor(getResources().getColor(progressType == PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT
                ? R.color.black_transparent : R.color.transparent));
    }

    public void hideProgress() {
        // Nothing to hide before the overlay is built.
        if (progressBar == null) return;
        progressBar.setVisibility(View.GONE);
        blockLayout.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    public void toast(String message) {
        // No toast once the screen is finishing, so results arriving after finish show nothing.
        if (!isFinishing()) Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void noInternet() {
        toast(getString(R.string.No_Internet));
    }

    /** True when a tap comes within 800 ms of the last accepted one. */
    public boolean restrictDoubleTap() {
        // Example: a tap accepted at 1000 ms, then one at 1500 ms gives 500 < 800, so it is
        // rejected and lastClickTime stays 1000; a tap at 1900 ms is accepted. Rejected taps do
        // not extend the window.
        if (SystemClock.elapsedRealtime() - lastClickTime < 800) return true;
        lastClickTime = SystemClock.elapsedRealtime();
        return false;
    }

    public boolean sdk29AndUp() {
        // Q is API level 29, Android 10.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    // ---- sign-in ----

    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode) {
        // The overloads differ only in whether the create-register dialog is used and whether
        // login data is passed on.
        return checkSignedIn(appPreferences, requestCode, false, null);
    }

    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode, boolean useCreateDialog) {
        return checkSignedIn(appPreferences, requestCode, useCreateDialog, null);
    }

    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode, LoginData loginData) {
        return checkSignedIn(appPreferences, requestCode, false, loginData);
    }

    /**
     * Same order as ImagePickerFragment.checkSignedIn: Firebase uid, nickname, e-mail activation,
     * then an active ban; only the first failing check is shown. The request code is kept so that
     * screens can tell which action asked for the sign-in.
     */
    private boolean checkSignedIn(AppPreferences appPreferences, int requestCode, boolean useCreateDialog, LoginData loginData) {
        // Stored before any check, so it changes whether or not the account passes.
        signInRequestCode = requestCode;
        // No Firebase uid means the account is not registered, so the register dialog opens;
        // useCreateDialog picks createRegisterDialog over showRegisterDialogWithData, and both get
        // loginData.
        if (appPreferences.getAccount().getFirebase_uid() == null) {
            firebaseAnalytics.logEvent("show_need_email_password", new Bundle());
            if (useCreateDialog) Dialogs.createRegisterDialog(this, loginData, true).setCancelable(true);
            else Dialogs.showRegisterDialogWithData(this, loginData).setCancelable(true);
            return false;
        } else if (appPreferences.getAccount().getNickname() == null) {
            // Registered but without a nickname: accepting the message opens NicknameActivity with
            // request code 5.
            firebaseAnalytics.logEvent("show_need_nickname", new Bundle());
            Dialogs.showMessageDialog(this, getString(R.string.In_order_to_do_this_action_please_create_nickname),
                    accept -> startActivityForResult(new Intent(this, NicknameActivity.class), 5), false).setCancelable(true);
            return false;
        } else if (!appPreferences.getAccount().isActivated()) {
            firebaseAnalytics.logEvent("show_need_activation", new Bundle());
            String clickResend = getString(R.string.Click_resend);
            // The resend phrase is appended to the message, and the span covers exactly its last
            // clickResend.length characters; for a 6-character phrase in a 40-character text that
            // is offsets 34 to 40.
            SpannableString text = new SpannableString(getString(R.string.Please_verify_your_email) + clickResend);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // Closes the dialog before asking the server, which shows its own overlay.
                    emailVerificationDialog.dismiss();
                    sendEmailVerification(() -> { });
                }
            }, text.length() - clickResend.length(), text.length(), 0);
            // Stored when the dialog opens, before any tap can reach the span that dismisses it.
            emailVerificationDialog = Dialogs.showMessageDialog(this, text, accept -> { }, false);
            emailVerificationDialog.setCancelable(true);
            return false;
        } else if (appPreferences.getAccount().getBanUntil() != null
                && MemeUtils.parseIsoDate(appPreferences.getAccount().getBanUntil()) > System.currentTimeMillis()) {
            // A ban counts only while its end, parsed from ISO text, lies in the future; a past
            // end falls through to true.
            firebaseAnalytics.logEvent("show_banned", new Bundle());
            toast(getString(R.string.Your_account_is_banned));
            return false;
        }
        // All four checks passed.
        return true;
    }

    /** Asks the server to send the confirmation link again; the callback runs once it answered. */
    public void sendEmailVerification(Runnable callback) {
        // The callback runs only on a successful answer; an error closes the overlay and shows the
        // no-internet toast.
        showProgress();
        // Sends the account token and the device language.
        getRequestManager().sendEmailVerification(prefs.getAccount().getToken(), Locale.getDefault().getLanguage(),
                new LogListener<String>(String.class) {
                    @Override
                    public void response(String response) {
                        hideProgress();
                        callback.run();
                    }

                    @Override
                    public void error(VolleyError error, String errorType) {
                        hideProgress();
                        noInternet();
                    }
                });
    }

    public void setGoogleSignInListener(SignInListener listener) {
        signInListener = listener;
    }

    /** Google sign-in, then Firebase, then the server links the Firebase user to this account. */
    public void registerGoogle() {
        // The result returns in onActivityResult under REQUEST_GOOGLE_SIGN_IN, which passes the
        // account to onGoogleAccount.
        startActivityForResult(mGoogleSignInClient.getSignInIntent(), REQUEST_GOOGLE_SIGN_IN);
    }

    private void onGoogleAccount(GoogleSignInAccount account) {
        // The transparent blocking layer stays up for the whole chain; each branch below hides it,
        // here or in registerFirebaseUser.
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        // The Google id token, issued for the web client id set in onCreate, becomes a Firebase
        // credential; no access token is passed.
        mAuth.signInWithCredential(GoogleAuthProvider.getCredential(account.getIdToken(), null))
                .addOnCompleteListener(this, task -> {
                    if (!task.isSuccessful()) {
                        hideProgress();
                        toast(getString(R.string.cant_sign_up));
                        return;
                    }
                    // getIdToken(true) forces a fresh Firebase token instead of a cached one; that
                    // token, not the Google one, goes to the server.
                    mAuth.getCurrentUser().getIdToken(true)
                            .addOnSuccessListener(result -> registerFirebaseUser(result.getToken()))
                            .addOnFailureListener(e -> hideProgress());
                });
    }

    private void registerFirebaseUser(String firebaseToken) {
        // Sends the stored account token with the Firebase token, so the server can link the two.
        getRequestManager().register(prefs.getAccount().getToken(), firebaseToken, new com.solvonex.memasik.api.LogResponseListener() {
            @Override
            public void response(String body) {
                // The overlay closes before the body is parsed.
                hideProgress();
                com.google.gson.JsonObject json = com.google.gson.JsonParser.parseString(body).getAsJsonObject();
                // The stored account is replaced only when the answer has an account object; the
                // event, the "reload" message and the listener follow either way.
                if (json.has("account")) {
                    prefs.setAccount(new Gson().fromJson(json.get("account"), com.solvonex.memasik.api.response.AccountResponse.class));
                }
                firebaseAnalytics.logEvent("sign_in_success", new Bundle());
                sendMessage("reload");
                if (signInListener != null) signInListener.onSignInFinished();
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {
                hideProgress();
                noInternet();
            }
        });
    }

    /** Ends a sign-in screen with success, so its caller repeats the check. */
    public void done() {
        setResult(RESULT_OK);
        finish();
    }

    /** Starts the app again from the launcher screen, dropping the current task. */
    public void restart() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // NEW_TASK with CLEAR_TASK drops every activity of the current task before the launcher
        // screen starts, so Back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /** Tells the fragments to redraw when the account's level changed since the last check. */
    public void checkRank() {
        // Example: a first call with rank 3 only records 3; a later call with 4 sends "update_ui"
        // and records 4; another call with 4 sends nothing.
        int rank = prefs.getAccount().getRank();
        if (lastRank != -1 && lastRank != rank) sendMessage("update_ui");
        lastRank = rank;
    }

    // ---- camera and gallery ----

    public void setCapturerListener(CaptureListener listener) {
        captureListener = listener;
    }

    /** Each decoded image arrives here; null means the user removed the photo. */
    public void capturedBitmap(Bitmap bitmap) {
        if (captureListener != null) captureListener.onCapture(bitmap);
    }

    /** A picked GIF or video arrives here as a copy in the app's files. */
    public void selectedFile(File file) {
        if (captureListener != null) captureListener.onSelect(file);
    }

    /** Profile photo choice; premium accounts may also pick an animated GIF. */
    public void selectProfileImage(boolean allowGif) {
        // Positions: 0 camera, 1 gallery, 2 GIF only when allowGif, and Cancel last; with allowGif
        // false Cancel is at 2 and reaches the dismiss branch.
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.Take_a_photo));
        items.add(getString(R.string.Gallery_str));
        if (allowGif) items.add(getString(R.string.Gif_str));
        items.add(getString(R.string.Cancel_str));
        new AlertDialog.Builder(this).setItems(items.toArray(new CharSequence[0]), (dialog, item) -> {
            if (item == 0) takeAPhoto();
            else if (item == 1) takeFromGallery();
            else if (allowGif && item == 2) takeFromGallery("image/gif");
            else dialog.dismiss();
        }).show();
    }

    private File photoFile() {
        // The camera writes to this path and camera() reads from it, so both must use the same
        // file.
        return new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    }

    public void takeAPhoto() {
        // Both storage permissions are asked for; when requestPermissions returns false the method
        // stops, and onRequestPermissionsResult calls it again once the first permission is
        // granted.
        if (!PermissionUtils.requestPermissions(PERMISSIONS_TAKE_PHOTO, this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the full-size photo into the file behind this content URI; the
        // authority must match the FileProvider the app declares.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this,
                getApplicationContext().getPackageName() + ".com.solvonex.memasik.provider", photoFile()));
        try {
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.Unable_to_find_camera));
        }
    }

    /** Reads the photo takeAPhoto asked for, turned upright by its EXIF tag. */
    public void camera() {
        try {
            // Read back through a file URI, while the camera got a content URI for the same file.
            capturedBitmap(ImagePickerFragment.getCorrectlyOrientedImage(this, Uri.fromFile(photoFile())));
        } catch (Exception e) {
            e.printStackTrace();
            toast(getString(R.string.Error_str));
        }
    }

    public void takeFromGallery() {
        takeFromGallery("image/*");
    }

    public void takeFromGallery(String mime) {
        // Stored before the permission check, so the retry after the grant and the result handler
        // both see the requested type.
        galleryMime = mime;
        if (!PermissionUtils.requestPermissions(SELECT_FILE, this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            return;
        }
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE lists only documents that can be opened as a
        // stream.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType(mime);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            toast(getString(R.string.Unable_to_find_camera));
        }
    }

    private void onGalleryResult(Uri uri) {
        // Still images are decoded; a GIF or a video keeps its bytes and goes on as a file.
        if ("image/*".equals(galleryMime)) {
            try {
                capturedBitmap(ImagePickerFragment.getCorrectlyOrientedImage(this, uri));
            } catch (Exception e) {
                toast(getString(R.string.Error_str));
            }
        } else {
            selectedFile(ImageStore.copyUriToCache(this, uri));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is tested; 0 is PackageManager.PERMISSION_GRANTED. A denial does
        // nothing more.
        boolean granted = grantResults.length > 0 && grantResults[0] == 0;
        if (granted && requestCode == PERMISSIONS_TAKE_PHOTO) takeAPhoto();
        if (granted && requestCode == SELECT_FILE) takeFromGallery(galleryMime);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled before the RESULT_OK test: a cancelled or failed Google sign-in surfaces as an
        // ApiException from getResult and shows the cant-sign-up toast.
        if (requestCode == REQUEST_GOOGLE_SIGN_IN) {
            try {
                onGoogleAccount(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException.class));
            } catch (ApiException e) {
                toast(getString(R.string.cant_sign_up));
            }
            return;
        }
        // Every other request is dropped when the user backed out.
        if (resultCode != RESULT_OK) return;
        if (requestCode == REQUEST_CAMERA) camera();
        else if (requestCode == SELECT_FILE && data != null && data.getData() != null) onGalleryResult(data.getData());
        else if (requestCode == REQUEST_SIGN_IN) checkSignedIn(prefs, signInRequestCode);
    }

    // ---- uploads; each callback gets the public URL, or null when the upload failed ----

    public void uploadImage(String filePath, String folder, ResponseCallback<String> callback) {
        // Saved memes are content:// links from Android 10 on; other images are file paths.
        Bitmap bitmap = null;
        // A path starting with content: opens through the content resolver, anything else as a
        // plain file; the stream closes after decoding either way.
        try (java.io.InputStream in = filePath.startsWith("content:") ? getContentResolver().openInputStream(Uri.parse(filePath)) : new java.io.FileInputStream(filePath)) {
            bitmap = android.graphics.BitmapFactory.decodeStream(in);
        } catch (java.io.IOException | SecurityException e) {
            e.printStackTrace();
        }
        // Unreadable or undecodable input ends the upload early: the callback gets null before the
        // toast shows.
        if (bitmap == null) {
            callback.onResponse(null);
            toast(getString(R.string.Error_contact));
        } else {
            uploadImage(bitmap, folder, callback);
        }
    }

    /** The image goes, compressed, as the raw body of a POST to the images service. */
    public void uploadImage(Bitmap bitmap, String folder, ResponseCallback<String> callback) {
        // The token is read now, before the asynchronous compression, and used later in the
        // request header.
        String token = prefs.getAccount().getToken();
        ImageStore.compressForUploadAsync(this, bitmap, new ResponseCallback<File>() {
            @Override
            public void onResponse(File file) {
                // The answer's JSON id is appended to the base, so id abc gives IMAGES_URL +
                // "profile-images/abc".
                StringRequest request = new StringRequest(Request.Method.POST, IMAGES_URL + "api/v1/profile-images/", response -> {
                    // The compressed copies are cleared on success and on error alike.
                    ImageStore.clearUploads(BaseMediaActivity.this);
                    callback.onResponse(IMAGES_URL + "profile-images/" + new Gson().fromJson(response, ImageUploaded.class).getId());
                }, error -> {
                    ImageStore.clearUploads(BaseMediaActivity.this);
                    callback.onResponse(null);
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> headers = new HashMap<>();
                        headers.put("Authorization", "Bearer " + token);
                        headers.put("Content-Type", "image/*");
                        headers.put("Accept", "application/json");
                        return headers;
                    }

                    @Override
                    public byte[] getBody() {
                        // The whole compressed file is read into one array sized by its length and
                        // sent as the body.
                        byte[] bytes = new byte[(int) file.length()];
                        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
                            in.read(bytes);
                        } catch (java.io.IOException e) {
                            e.printStackTrace();
                        }
                        return bytes;
                    }
                };
                // Each upload gets a request queue from RequestManager.newRequestQueue.
                RequestManager.newRequestQueue(BaseMediaActivity.this).add(request);
            }
        });
    }

    /** Files (GIFs, videos) go to the S3 bucket under folder, readable by everyone. */
    public void uploadFile(File file, String folder, ResponseCallback<String> callback) {
        // Key layout: folder, language, "/", the day as dd-MM-yyyy, "/", Unix seconds, "-", device
        // model, "-309-", country, with every space turned into a hyphen, so a model "A B" becomes
        // "A-B". The language follows folder directly, so folder needs its own trailing slash.
        String key = (folder + Locale.getDefault().getLanguage() + "/" + MemeUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy") + "/"
                + (System.currentTimeMillis() / 1000) + "-" + Build.MODEL + "-309-" + Locale.getDefault().getCountry()).replace(" ", "-");
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        // Stored under key with public read access, so the URL built from IMAGES_URL can be read
        // by anyone.
        TransferObserver upload = new S3Storage().getTransferUtility(this).upload(key, file, CannedAccessControlList.PublicRead);
        upload.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED ends the upload, with IMAGES_URL plus the S3 key as the URL;
                // other states are ignored.
                if (state == TransferState.COMPLETED) {
                    hideProgress();
                    ImageStore.clearUploads(BaseMediaActivity.this);
                    callback.onResponse(IMAGES_URL + upload.getKey());
                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // A failure hides the overlay, clears the cached copies and reports null.
                hideProgress();
                ImageStore.clearUploads(BaseMediaActivity.this);
                callback.onResponse(null);
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            }
        });
    }
}
