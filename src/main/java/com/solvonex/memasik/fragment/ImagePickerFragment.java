/*
 * Lets the user take a photo or pick an image from a document picker, decodes and orients it, and
 * hands the result to capturedBitmap, which subclasses override. selectImage offers the choices;
 * takeAPhoto and takeFromGallery request storage permissions, retried from
 * onRequestPermissionsResult, and launch intents whose results onActivityResult routes to camera()
 * or getCorrectlyOrientedImage. checkSignedIn gates actions on account state by logging an
 * analytics event and showing a dialog or starting a sign-in or nickname screen, and it stores
 * signInRequestCode so a returning sign-in can be checked again. Uploads send files to S3 or POST
 * them with Volley, pass the resulting URL or null to a ResponseCallback, and toggle the overlay
 * built by setupProgress.
 */
package com.solvonex.memasik.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.services.s3.model.CannedAccessControlList;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.activity.NicknameActivity;
import com.solvonex.memasik.activity.SignInActivity;
import com.solvonex.memasik.api.RequestManager;
import com.solvonex.memasik.api.response.ImageUploaded;
import com.solvonex.memasik.data.MessageEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.DisplayUtils;
import app.api.mapper.Dialogs;
import app.api.mapper.ImageStore;
import app.api.mapper.MemeUtils;
import app.api.mapper.PermissionUtils;
import app.api.mapper.ResponseCallback;
import app.api.mapper.S3Storage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import di.Injector;

import lazy.LazyValue;

import storage.AppPreferences;

public class ImagePickerFragment extends Fragment {

    /**
     * Values taken by showProgress(int): 0 shows only the spinner and hides the overlay, 1 shows a
     * transparent overlay that absorbs taps but no loading text, and 2 shows a black_transparent
     * overlay with the loading text.
     */
    public static final int PROGRESS_TYPE_NO_BLOCK = 0;
    public static final int PROGRESS_TYPE_BLOCK_TRANSPARENT = 1;
    public static final int PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT = 2;
    /**
     * Permission request code for takeAPhoto, so onRequestPermissionsResult can call takeAPhoto
     * again once the user grants access.
     */
    private static final int PERMISSIONS_TAKE_PHOTO = 312;
    /**
     * Activity result codes routed in onActivityResult; SELECT_FILE is also the permission request
     * code that takeFromGallery passes, so one constant serves both callbacks.
     */
    public static final int REQUEST_CAMERA = 223;
    public static final int SELECT_FILE = 3;


    /**
     * Resolved through the injector on first use; getRequestManager triggers the lookup.
     */
    private LazyValue<RequestManager> requestManagerInject = Injector.inject(RequestManager.class);

    /**
     * Receives every decoded photo or picked image, and null when the user chooses the remove
     * option in selectImage, so overrides must handle null. The base class does nothing with it.
     */
    public void capturedBitmap(Bitmap bitmap){

    }
    /**
     * These three views exist only after setupProgress runs; until then showProgress and
     * hideProgress skip them through their null checks on progressBar and blockLayout.
     */
    protected View blockLayout;
    protected View progressBar;
    protected TextView loading;
    /**
     * Held in a field so the clickable resend span inside the dialog can dismiss the dialog that
     * contains it.
     */
    private Dialog emailVerificationDialog;
    /**
     * elapsedRealtime, in milliseconds, of the last tap that restrictDoubleTap accepted.
     */
    private long mLastClickTime;
    /**
     * Prefix placed before an upload key or a returned image id to form the address passed to
     * upload callbacks.
     */
    private final String bucketUrl = "https://images.example/";


    /**
     * Returns null until setupAnalytics has run while an activity was attached.
     */
    public FirebaseAnalytics getFirebase() {
        return firebaseAnalytics;
    }

    public RequestManager getRequestManager() {
        return requestManagerInject.getValue();
    }

    public void addListener(ResponseCallback listener) {
        listeners.add(listener);
    }

    /**
     * Set in onCreate by setupAnalytics; checkSignedIn logs through it, so it must be called after
     * onCreate.
     */
    FirebaseAnalytics firebaseAnalytics;

    /**
     * Runs after the camera app returns. It scans the external storage root for the temp.jpg that
     * takeAPhoto told the camera to write, decodes it at half size (inSampleSize 2 turns 4000x3000
     * into 2000x1500), applies the EXIF rotation and passes the result to capturedBitmap. If no
     * temp.jpg is found, f still points at the directory, decoding yields null and the method
     * returns without a callback.
     */
    public void camera() {
        File f = new File(Environment.getExternalStorageDirectory().toString());
        File[] files = f.listFiles();
        // listFiles returns null when the directory cannot be listed; an empty array is used
        // instead so the loop just does nothing.
        for (File temp : files != null ? files : new File[0]) {
            if (temp.getName().equals("temp.jpg")) {
                f = temp;
                break;
            }
        }
        try {
            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = 2;
            Bitmap bm = BitmapFactory.decodeFile(f.getAbsolutePath(), bitmapOptions);
            if (bm == null) {
                return;
            }

            bm = applyExifRotation(getActivity(), bm, Uri.fromFile(f));

            capturedBitmap(bm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Defaults to restrictAnonymous true, which shows dialogs, and useCreateDialog false.
     */
    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode) {
        return checkSignedIn(appPreferences, requestCode, true, false);
    }


    /**
     * Returns null once the host activity is gone or finishing, so callers must check for null;
     * the cast requires the host to be a BaseMediaActivity.
     */
    public BaseMediaActivity getBaseActivity() {
        if (getActivity() == null || getActivity().isFinishing()) return null;
        return ((BaseMediaActivity) getActivity());
    }

    /**
     * Opens the URI three times because each pass consumes its stream: first to read the bounds
     * only, then to read the EXIF rotation, then to decode the pixels. Width and height are
     * swapped for 90 and 270 degrees so the size limit is checked against the upright image.
     * Example: a 4032x3024 photo rotated 90 becomes 3024x4032; the ratios are 1.512 and 2.016, the
     * sample size is 2, the decode gives 2016x1512, and the rotation turns it into 1512x2016.
     */
    public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(photoUri);
        BitmapFactory.Options dbo = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeStream fills only outWidth and outHeight and
        // allocates no pixels.
        dbo.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(is, null, dbo);
        int rotatedWidth, rotatedHeight;
        if (is != null) {
            is.close();
        }
        is = context.getContentResolver().openInputStream(photoUri);
        int orientation = getExifRotationFromStream(is);

        if (is != null) {
            is.close();
        }

        if (orientation == 90 || orientation == 270) {
            rotatedWidth = dbo.outHeight;
            rotatedHeight = dbo.outWidth;
        } else {
            rotatedWidth = dbo.outWidth;
            rotatedHeight = dbo.outHeight;
        }

        is = context.getContentResolver().openInputStream(photoUri);
        Bitmap srcBitmap;
        // Downsampling happens only when an upright side exceeds MAX_IMAGE_DIMENSION (2000
        // pixels); smaller images are decoded at full size.
        if (rotatedWidth > MAX_IMAGE_DIMENSION || rotatedHeight > MAX_IMAGE_DIMENSION) {
            float widthRatio = ((float) rotatedWidth) / ((float) MAX_IMAGE_DIMENSION);
            float heightRatio = ((float) rotatedHeight) / ((float) MAX_IMAGE_DIMENSION);
            float maxRatio = Math.max(widthRatio, heightRatio);

            // Create the bitmap from file
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four and has no alpha, which reduces
            // memory for large images.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // The cast truncates, so any maximum ratio between 1 and 2 gives a sample size of 1.
            options.inSampleSize = (int) maxRatio;
            srcBitmap = BitmapFactory.decodeStream(is, null, options);
        } else {
            srcBitmap = BitmapFactory.decodeStream(is);
        }
        if (is != null) {
            is.close();
        }

        /*
         * If the orientation is not 0, we have to do a rotation.
         */
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);

            srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
                    srcBitmap.getHeight(), matrix, true);
        }

        return srcBitmap;
    }

    /**
     * Reads MediaStore's orientation column and returns -1 when the query does not give exactly
     * one row. It falls back to the EXIF rotation of the given stream only when the query returns
     * no cursor at all.
     */
    public static int getOrientation(Context context, Uri photoUri, InputStream is) {
        Cursor cursor = context.getContentResolver().query(photoUri,
                new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);

        if (cursor != null) {
            if (cursor.getCount() != 1) {
                cursor.close();
                return -1;
            }

            cursor.moveToFirst();
            int orientation = cursor.getInt(0);
            cursor.close();
            return orientation;
        } else {
            return getExifRotationFromStream(is);
        }


    }

    /**
     * Reads the DATA column of the first row; managedQuery ties the cursor to the activity's
     * lifecycle, so it is not closed here.
     */
    public String getPath(Uri uri, Activity activity) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = activity.managedQuery(uri, projection, null, null, null);
        int column_index = cursor
                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }


    /**
     * Hides only the views that setupProgress has created; it reaches loading whenever blockLayout
     * exists, because setupProgress creates both.
     */
    protected void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
        if (blockLayout != null) {
            blockLayout.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }


    public void noInternet() {
        // Show No Internet
        if (getActivity() == null || !isAdded() || getActivity().isFinishing())
            return;

        Toast.makeText(getActivity(), getString(R.string.No_Internet),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Handles only RESULT_OK. Camera results are read from the temp file, and picker results are
     * read from the returned URI. Code 4 is the SignInActivity launch in checkSignedIn, and code
     * 12 is started elsewhere by the host.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && getActivity() != null) {
            if (requestCode == REQUEST_CAMERA) {
                camera();
            } else if (requestCode == SELECT_FILE) {
                if (data != null) {
                    Uri file = data.getData();
                    Bitmap bitmap = null;

                    try {
                        // When the sized decode returns null or throws, tryGetFromInternet tries
                        // again with a plain decode that does no sampling or rotation.
                        bitmap = getCorrectlyOrientedImage(getActivity(), file);
                        if (bitmap == null) {
                            bitmap = tryGetFromInternet(file);
                        }
                    } catch (IOException e) {

                        e.printStackTrace();
                        bitmap = tryGetFromInternet(file);
                    }

                    // If both decodes fail, the user gets no message and capturedBitmap is not
                    // called.
                    if (bitmap != null)
                        capturedBitmap(bitmap);
                } else {

                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.Error_str),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
        // After a successful sign-in, the check runs again with the stored signInRequestCode so
        // the user is prompted for the next missing step: nickname, activation or ban.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            checkSignedIn(new AppPreferences(getActivity()), signInRequestCode);
        }
        if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            // The host activity receives "close_banner" only when the request 12 activity reports
            // success.
            if (getBaseActivity() != null)
                getBaseActivity().sendMessage("close_banner");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Analytics is set up first because checkSignedIn logs through firebaseAnalytics.
        setupAnalytics();
        // listenerAdded keeps onMessage registered with the host at most once per fragment
        // instance; nothing is registered if the host is finishing at this point.
        if (getBaseActivity() != null && !listenerAdded) {
            listenerAdded = true;
            getBaseActivity()
                    .addListener(this::onMessage);
        }
    }

    /**
     * Only the first grant result is checked. When it is granted, the action that asked for the
     * permission runs again, because its first call returned early while permissions were missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSIONS_TAKE_PHOTO) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeAPhoto();
            }
        }
        if (requestCode == SELECT_FILE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takeFromGallery();
            }
        }
    }

    /**
     * Called with messages that the host BaseMediaActivity sends to the listener registered in
     * onCreate; subclasses override it to react.
     */
    protected void onMessage(String messageType, Object message) {

    }

    /**
     * The EventBus registration lasts from onStart to onStop, so onMessageEvent receives events
     * only while the fragment is started.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault()
                .register(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        EventBus.getDefault()
                .unregister(this);

    }

    /**
     * The one receiver currently registered through registerReceiver, kept so unregisterReceiver
     * can remove it.
     */
    BroadcastReceiver receiver;
    private boolean listenerAdded;
    private List<ResponseCallback> listeners = new ArrayList<>();

    /**
     * Unregisters any previous receiver first, so the fragment holds at most one.
     * RECEIVER_NOT_EXPORTED means broadcasts from other apps do not reach it. When no activity is
     * attached, the field is set but nothing is registered.
     */
    protected void registerReceiver(BroadcastReceiver receiver, String... actions) {
        if (this.receiver != null) {
            unregisterReceiver();
        }
        this.receiver = receiver;
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        if(getActivity() != null) {
            getActivity().registerReceiver(
                    receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Returns true for a call made within 800 ms of the last accepted call; rejected calls do not
     * move the timer. Example: taps at 1000, 1500 and 1900 ms are accepted, rejected (500 < 800)
     * and accepted (900 since the last accepted tap).
     */
    protected boolean restrictDoubleTap() {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return true;
        } else {
            mLastClickTime = SystemClock.elapsedRealtime();
            return false;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent event) {

    }

    /**
     * The runnable is dropped without running when no activity is attached.
     */
    protected void runOnUiThread( Runnable runnable){
        if(getActivity() != null) {
            getActivity().runOnUiThread(runnable);
        }
    }

    /**
     * Runs the same four checks, in the same order, as the instance version below, but with no
     * dialog, logging or navigation. An account passes the ban check when banUntil is null or its
     * parsed time in milliseconds is not later than now.
     */
    public static boolean checkSignedIn(AppPreferences appPreferences){
        if (appPreferences.getAccount().getFirebase_uid() == null) {
            return false;
        } else if (appPreferences.getAccount().getNickname() == null) {
            return false;
        } else if (!appPreferences.getAccount().isActivated()) {
            return false;
        } else if (appPreferences.getAccount().getBanUntil() != null && MemeUtils.parseIsoDate(appPreferences.getAccount().getBanUntil()) > System.currentTimeMillis()){
            return false;
        }
        else{
            return true;
        }
    }
    /**
     * Stored by checkSignedIn so onActivityResult can repeat the check with the same code after
     * sign-in returns.
     */
    protected int signInRequestCode;
    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode, boolean useCreateDialog) {
        return checkSignedIn(appPreferences, requestCode, true, useCreateDialog);
    }
    /**
     * Checks the Firebase uid, the nickname, activation and the ban, in that order. The first that
     * fails logs an analytics event, prompts the user and returns false. For a missing uid or
     * nickname, restrictAnonymous true shows a dialog, and false starts SignInActivity (request 4)
     * or NicknameActivity (request 5) directly. The activation and ban prompts ignore both flags.
     */
    public boolean checkSignedIn(AppPreferences appPreferences, int requestCode, boolean restrictAnonymous,
                                 boolean useCreateDialog) {
        signInRequestCode = requestCode;

        if (appPreferences.getAccount().getFirebase_uid() == null) {
            firebaseAnalytics.logEvent("show_need_email_password", new Bundle());

            if(restrictAnonymous) {
                if (useCreateDialog) {
                    // useCreateDialog picks the create-style register dialog; either dialog can be
                    // dismissed by the user.
                    Dialogs.createRegisterDialog(getBaseActivity(), null, true).setCancelable(true);

                } else {
                    Dialogs.showRegisterDialog(getBaseActivity()).setCancelable(true);
                }
            }else{
                startActivityForResult(new Intent(getActivity(), SignInActivity.class), 4);
            }
            return false;
        } else if (appPreferences.getAccount().getNickname() == null) {
            firebaseAnalytics.logEvent("show_need_nickname", new Bundle());
            if(restrictAnonymous) {
                Dialogs.showMessageDialog(getActivity(),
                        getResources().getString(R.string.In_order_to_do_this_action_please_create_nickname),
                        this::openNicknameScreen, false).setCancelable(true);
            }else{
                startActivityForResult(new Intent(getActivity(), NicknameActivity.class), 5);
            }
            return false;
        } else if (!appPreferences.getAccount().isActivated()) {
            firebaseAnalytics.logEvent("show_need_activation", new Bundle());

            // The resend prompt is appended to the message so that only that suffix becomes
            // clickable.
            String clickResend = getResources().getString(R.string.Click_resend);
            SpannableString clickableText = new SpannableString(getResources().getString(R.string.Please_verify_your_email) + clickResend);

            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // emailVerificationDialog is assigned below, before the user can click, so it
                    // refers to this dialog when the span runs.
                    emailVerificationDialog.dismiss();
                    if (getBaseActivity() != null)
                        getBaseActivity().sendEmailVerification(() -> doNothing());
                }

                private void doNothing(){

                }
            };
            // The span covers the last clickResend.length() characters: for a 30-character message
            // and a 10-character suffix it spans 30 to 40.
            clickableText.setSpan(clickableSpan, clickableText.length() - clickResend.length(), clickableText.length(), 0);
            emailVerificationDialog = Dialogs.showMessageDialog(getActivity(), clickableText,
                    ImagePickerFragment::ignoreResult, false);
            emailVerificationDialog.setCancelable(true);

            return false;
        } else if (appPreferences.getAccount().getBanUntil() != null && MemeUtils.parseIsoDate(appPreferences.getAccount().getBanUntil()) > System.currentTimeMillis()) {
            firebaseAnalytics.logEvent("show_banned", new Bundle());

            Toast.makeText(getActivity(), getResources().getString(R.string.Your_account_is_banned),
                    Toast.LENGTH_LONG).show();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Dialog callback that discards which button was pressed.
     */
    private static void ignoreResult(Boolean acceptClick) {
    }

    /**
     * Accept callback of the nickname dialog; it opens the same screen with the same request code
     * 5 as the direct path.
     */
    private void openNicknameScreen(Boolean aBoolean) {
        startActivityForResult(new Intent(getActivity(), NicknameActivity.class), 5);
    }


    /**
     * The order of items matters because onImageOptionSelected maps positions, not text: 0 is
     * photo, 1 is gallery, then remove and cancel when an image exists, or cancel alone when it
     * does not.
     */
    public void selectImage(boolean containsImage) {
        final List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.Take_a_photo));
        items.add(getResources().getString(R.string.Gallery_str));
        if (containsImage) {
            items.add(getResources().getString(R.string.Remove_Photo));
            items.add(getResources().getString(R.string.Cancel_str));

        } else {
            items.add(getResources().getString(R.string.Cancel_str));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose an action");
        builder.setItems(items.toArray(new CharSequence[items.size()]),
                (dialog, item) -> onImageOptionSelected(containsImage, dialog, item));
        builder.show();
    }


    /**
     * With an image, index 2 removes it by calling capturedBitmap(null) and index 3 cancels;
     * without one, index 2 cancels.
     */
    private void onImageOptionSelected(boolean containsImage, DialogInterface dialog, int item) {
        if (item == 0) {
            takeAPhoto();
        } else if (item == 1) {
            takeFromGallery();
        } else if (containsImage) {
            if (item == 2) {
                capturedBitmap(null);
            } else if (item == 3) {
                dialog.dismiss();
            }
        } else if (item == 2) {
            dialog.dismiss();
        }
    }

    /**
     * Repeated calls reuse the existing instance; when no activity is attached, the field stays
     * null.
     */
    protected void setupAnalytics() {
        if (getActivity() != null) {
            if (firebaseAnalytics == null) {
                firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
            }
        }
    }

    /**
     * Adds the full-size blockLayout to container first and the centered column with the spinner
     * and text second, so the column draws above the overlay. The spinner is 60 dp square, which
     * is 180 px at density 3. Everything starts hidden until showProgress runs.
     */
    protected void setupProgress(RelativeLayout container) {

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        progressBar = new ProgressBar(container.getContext());
        progressBar.setLayoutParams(new LinearLayout.LayoutParams((int) (60 * DisplayUtils.getDensity()),
                (int) (60 * DisplayUtils.getDensity())));
        RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(relativeParams);
        linearLayout.setGravity(Gravity.CENTER);
        relativeParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        loading = new TextView(getActivity());
        loading.setText(getString(R.string.Loading_str));
        loading.setTextColor(getResources().getColor(R.color.background));
        loading.setGravity(Gravity.CENTER);
        linearLayout.addView(progressBar);
        linearLayout.addView(loading);
        blockLayout = new RelativeLayout(getActivity());
        blockLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        container.addView(blockLayout);
        blockLayout.setBackgroundColor(getResources().getColor(
                R.color.black_transparent));
        // The empty click listener makes the overlay consume taps, so views under it cannot be
        // pressed while it is visible.
        blockLayout.setOnClickListener(ImagePickerFragment::onBlockLayoutClicked);
        container.addView(linearLayout);
        blockLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        loading.setVisibility(View.GONE);
    }

    private static void onBlockLayoutClicked(View v) {

    }

    /**
     * 0 is PROGRESS_TYPE_NO_BLOCK: spinner only, no overlay.
     */
    protected void showProgress() {
        showProgress(0);
    }

    /**
     * Returns early when the permission helper reports false; onRequestPermissionsResult calls
     * this method again with PERMISSIONS_TAKE_PHOTO when access is granted. The camera is told to
     * write temp.jpg in the external storage root, which camera() reads after REQUEST_CAMERA
     * returns.
     */
    public void takeAPhoto() {
        try {


            if (getActivity() == null || !PermissionUtils.requestPermissions(
                    PERMISSIONS_TAKE_PHOTO, getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File f = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            // getUriForFile throws unless a FileProvider is registered under this authority, which
            // is the package name followed by the fixed suffix.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(getActivity(),
                            getActivity().getApplicationContext().getPackageName()
                                    + ".com.solvonex.memasik.provider", f));


            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            if (getActivity() != null)
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(R.string.Unable_to_find_camera),
                        Toast.LENGTH_LONG).show();
        }
    }

    public void takeFromGallery() {
        try {
            if (getActivity() == null || !PermissionUtils.requestPermissions(
                    SELECT_FILE, getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(
                    Intent.createChooser(intent, "Select File"),
                    SELECT_FILE);
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
            if (getActivity() != null)
                Toast.makeText(
                        getActivity().getApplicationContext(),
                        getResources().getString(R.string.Unable_to_find_camera),
                        Toast.LENGTH_LONG).show();
        }
    }

    protected void toast(String message) {
        // Show a toast message.
        if (getActivity() == null || !isAdded() || getActivity().isFinishing())
            return;

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG) .show();
    }

    /**
     * Decodes the content URI at full size without rotation. Any failure yields null, and
     * try-with-resources closes the stream.
     */
    public Bitmap tryGetFromInternet(Uri file) {
        if (getActivity() != null) {
            try (InputStream is = getActivity().getContentResolver().openInputStream(file)) {
                return BitmapFactory.decodeStream(is);
            } catch (Exception e) {

            }
        }

        return null;
    }

    protected void unregisterReceiver() {
        // The field is cleared only after an actual unregister, so a later call with no receiver
        // does nothing.
        if (getActivity() != null && receiver != null) {
            getActivity().unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public void uploadImage(Bitmap bitmap, String token, ResponseCallback<String> callback) {
        // Default folder prefix for uploads that do not specify one.
        uploadImage(bitmap, "made-by-users/", token, callback);
    }

    public void uploadImage(Bitmap bitmap, String path, String token, ResponseCallback<String> callback) {
        uploadBitmap(bitmap, path, token, callback);
    }

    public void uploadFile(File file, String path, ResponseCallback<String> callback) {

        // The S3 key is path, language, a dd-MM-yyyy date, epoch seconds, device model and
        // country. Spaces become hyphens because model names can contain them, so "Model A1"
        // becomes "Model-A1".
        final String key = (path + Locale.getDefault().getLanguage() + "/" + MemeUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy") + "/"
                + (System.currentTimeMillis() / 1000) + "-" + Build.MODEL + "-309-" + Locale.getDefault().getCountry()).replace(" ", "-");

        // The transparent overlay blocks input until the listener below reports completion or an
        // error.
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);
        TransferObserver upload = new S3Storage().getTransferUtility(requireContext()).upload(key,
                file, CannedAccessControlList.PublicRead);
        upload.setTransferListener(new TransferListener() {
            @Override
            public void onStateChanged(int id, TransferState state) {
                // Only COMPLETED ends the wait in this method; failures arrive through onError.
                if (state == TransferState.COMPLETED) {
                    hideProgress();
                    // If the fragment has detached by the time the upload finishes, the callback
                    // gets null instead of an address.
                    if (getContext() != null) {

                        ImageStore.clearUploads(getContext());

                        String uri = bucketUrl + upload.getKey();
                        callback.onResponse(uri);
                    } else {
                        callback.onResponse(null);
                    }

                }
            }

            @Override
            public void onError(int id, Exception ex) {
                // Hides progress, logs the exception message as an analytics event, deletes the
                // temporary upload files and reports null.
                hideProgress();

                if (ex != null) {
                    AnalyticsLogger.logFragmentEventWithParams(ImagePickerFragment.this, "UPLOAD ERROR", "message", ex.getMessage());
                }

                if (getContext() != null)
                    ImageStore.clearUploads(getContext());
                callback.onResponse(null);
            }

            @Override
            public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

            }
        });
    }

    /**
     * Compresses the bitmap to a file asynchronously with ImageStore, then POSTs the raw file
     * bytes with a bearer token. The JSON response is parsed as ImageUploaded, and its id forms
     * the returned address under profile-images/. Unlike the other uploads, this path does not
     * show the progress overlay.
     */
    private void uploadBitmap(Bitmap bitmap, String path, String token, ResponseCallback callback) {

        final String key = (path + Locale.getDefault().getLanguage() + "/" + MemeUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy") + "/"
                + (System.currentTimeMillis() / 1000) + "-" + Build.MODEL + "-309-" + Locale.getDefault().getCountry() + ".jpg").replace(" ", "-");

        ImageStore.compressForUploadAsync(requireContext(), bitmap, new ResponseCallback<File>() {
            @Override
            public void onResponse(File file) {
                StringRequest request = new StringRequest(Request.Method.POST, "https://images.example/api/v1/profile-images/", new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Temporary upload files are deleted after both success and failure.
                        ImageStore.clearUploads(getContext());

                        String uri = bucketUrl + "profile-images/" + new Gson().fromJson(response, ImageUploaded.class).getId();
                        callback.onResponse(uri);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ImageStore.clearUploads(getContext());
                        callback.onResponse(null);
                    }
                }) {
                    @Override
                    public Map<String, String> getHeaders() {
                        Map<String, String> params = new HashMap<>();
                        params.put("Authorization", "Bearer " + token);
                        params.put("Content-Type", "image/*");
                        params.put("Accept", "application/json");
                        return params;
                    }

                    @Override
                    public byte[] getBody() {
                        // Overriding getBody sends the file bytes as the whole request body
                        // instead of form parameters.
                        return readFileBytes(file);
                    }
                };
                // RequestManager.newRequestQueue is called for every upload instead of reusing one
                // queue.
                RequestManager.newRequestQueue(getContext()).add(request);
            }
        });


    }

    /**
     * Decodes the file at full size in ARGB_8888. If decoding fails, it logs the path, reports
     * null to the callback and toasts an error; otherwise it continues through uploadBitmap.
     */
    public void uploadImage(String filePath, String path, String token, ResponseCallback<String> callback) {

        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bitmap = BitmapFactory.decodeFile(filePath, options);

        if (bitmap == null) {
            AnalyticsLogger.logFragmentEventWithParams(this, "uploadImage_nullBitmap", "path", filePath);
            callback.onResponse(null);
            toast(getString(R.string.Error_contact));
            return;
        } else {
            uploadBitmap(bitmap, path, token, callback);
        }

    }

    /**
     * Sends the file's bytes unchanged, without the compression step of uploadBitmap, using the
     * same endpoint and headers. The overlay is shown here and hidden in both the success and
     * error listeners.
     */
    public void uploadProfileGifFile(File file, String path, String token, ResponseCallback<String> callback) {



        final String key = (path + Locale.getDefault().getLanguage() + "/" + MemeUtils.formatDate(System.currentTimeMillis(), "dd-MM-yyyy") + "/"
                + (System.currentTimeMillis() / 1000) + "-" + Build.MODEL + "-309-" + Locale.getDefault().getCountry()).replace(" ", "-");
        showProgress(PROGRESS_TYPE_BLOCK_TRANSPARENT);

        StringRequest request = new StringRequest(Request.Method.POST, "https://images.example/api/v1/profile-images/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                hideProgress();

                ImageStore.clearUploads(getContext());

                String uri = bucketUrl + "profile-images/" + new Gson().fromJson(response, ImageUploaded.class).getId();
                callback.onResponse(uri);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                hideProgress();
                ImageStore.clearUploads(getContext());

                callback.onResponse(null);
            }
        }) {
            @Override
            public byte[] getBody() {
                return readFileBytes(file);
            }

            @Override
            public Map<String, String> getHeaders() {

                Map<String, String> params = new HashMap<>();

                params.put("Authorization", "Bearer " + token);
                params.put("Content-Type", "image/*");
                params.put("Accept", "application/json");
                return params;
            }

        };

        RequestManager.newRequestQueue(getContext()).add(request);
    }

    /**
     * The buffer is sized from file.length(), so a missing file gives an empty array. A failure to
     * open or read is only printed, and the zero-filled buffer is returned as it is.
     */
    private byte[] readFileBytes(File file) {
        byte[] bytes = new byte[(int) file.length()];

        try {
            FileInputStream inputStream = new FileInputStream(file);

            inputStream.read(bytes);

            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    /**
     * The spinner is shown for every type. The overlay and text follow the type: 2 shows both on
     * black_transparent, 1 shows a transparent overlay without text, and 0 hides both. Any other
     * value shows only the spinner.
     */
    protected void showProgress(int progressType) {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (progressType == PROGRESS_TYPE_BLOCK_BLACK_TRANSPARENT) {
            if (blockLayout != null) {
                blockLayout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
                blockLayout.setBackgroundColor(getResources().getColor(R.color.black_transparent));
            }
        }
        if (progressType == PROGRESS_TYPE_BLOCK_TRANSPARENT) {
            if (blockLayout != null) {
                blockLayout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
                blockLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
            }
        }
        if (progressType == PROGRESS_TYPE_NO_BLOCK) {
            if (blockLayout != null) {
                blockLayout.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * With block true, the overlay and text are shown but the background color is not set, so the
     * overlay keeps its last color: black_transparent from setupProgress, or whatever
     * showProgress(int) last applied.
     */
    protected void showProgress(boolean block) {


        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        if (block) {
            if (blockLayout != null) {
                blockLayout.setVisibility(View.VISIBLE);
                loading.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads EXIF from the URI's path, so it works for file URIs such as the camera file in
     * camera(). It maps the orientation tag to 90, 180 or 270 degrees; other tags, including
     * flipped ones, and read errors give 0.
     */
    private static int getExifRotationFromUri(Context context, Uri selectedImageUri){
        try {
            new ExifInterface(selectedImageUri.getPath());
            ExifInterface exif = new ExifInterface(selectedImageUri.getPath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default:break;
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same mapping as getExifRotationFromUri but reads the stream, which consumes it; this is why
     * getCorrectlyOrientedImage reopens the URI before decoding pixels.
     */
    private static int getExifRotationFromStream(InputStream is){
        try {
            ExifInterface exif = new ExifInterface(is);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
                default:break;
            }
        }catch (IOException e){
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * When it rotates, the input bitmap is recycled, so callers must use only the returned bitmap;
     * when the rotation is 0, the input is returned as it is.
     */
    private static Bitmap applyExifRotation(Context context, Bitmap bitmap, Uri selectedImageUri){
        int rotation = getExifRotationFromUri(context, selectedImageUri);
        if(rotation != 0){
            Matrix matrix = new Matrix();
            matrix.postRotate(rotation);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            return rotated;
        }
        return bitmap;
    }

    /**
     * Largest upright width or height, in pixels, that getCorrectlyOrientedImage decodes without
     * downsampling.
     */
    private static final int MAX_IMAGE_DIMENSION = 2000;
}
