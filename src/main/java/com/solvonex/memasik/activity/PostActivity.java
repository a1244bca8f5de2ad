/*
 * Runs the screen for writing a post or reply. It collects one media source, a caption and an
 * optional giveaway, then uploads the source and submits the result. The media source can be an
 * editor image link, a bitmap, a GIF or video file, or a link found in the caption. Intent extras,
 * activity results and the caption watcher fill the media fields, and resetMediaPreview clears
 * them all before each new source is stored. On submit, submitPostWithAuth checks sign-in and mute
 * state, uploads the chosen source and hands the link to createGiveawayPost or submitPost, whose
 * replies go to PostResponseListener.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.flexbox.FlexboxLayout;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.request.GiveawayConditions;
import com.solvonex.memasik.api.request.GiveawayPrize;
import com.solvonex.memasik.api.request.GiveawayRequestBody;
import com.solvonex.memasik.api.request.PostRequest;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.PostNRequest;
import com.solvonex.memasik.api.response.PostNRequestAttachments;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.fragment.CreateGiveawayBottomSheet;

import kotlin.Pair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solvonex.memasik.images.ImageLoader;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ImageStore;
import app.api.mapper.MediaScanCallback;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;

import com.bumptech.glide.request.target.Target;

import com.google.android.exoplayer2.util.Util;

import com.bumptech.glide.load.DataSource;

public class PostActivity extends BaseActivity {
    /**
     * Package-private because PreviewLoadListener and PreviewPostRunnable reach it directly.
     * Whether its drawable is null decides if a container tap opens the gallery or the full-size
     * view.
     */
    ImageView previewImage;

    private ImageView exportView;
    /**
     * Remote image link from the editor result or the intent. When set, it wins over every other
     * source at submit time, and it stops the caption watcher from loading link previews.
     */
    private String imageUrl;
    /**
     * Paired with markUrl; when both are given, isBaseFeatureEnabled picks which one becomes
     * imageUrl.
     */
    private String originalUrl;
    private AutoCompleteTextView captionInput;
    private String replyTo;
    /**
     * Read from the intent and only forwarded in LoginData.
     */
    private int postId;
    /**
     * Link taken from the caption, either the first link or a YouTube thumbnail. It is submitted
     * as is, without upload, when no other source is set.
     */
    String previewUrl;
    /**
     * GIF or video file. It is uploaded to gifs/ or videos/ depending on isVideo.
     */
    File localFile;
    /**
     * Decoded or captured image, uploaded to made-by-users/ when imageUrl is null.
     */
    Bitmap bitmap;
    private TextView languageText;
    /**
     * 0 sends a post through createPost; any other value takes the Comment branch of submitPost,
     * and 1 also changes the title and button text.
     */
    private int postType;
    private StyledPlayerView playerView;
    private ImageView fullSizeImage;
    private View fullSizeRoot;
    private View container;
    private FlexboxLayout flexLayout;
    private TextView titleText;
    /**
     * Set once a gallery save has reported back. It keeps the save callback from running twice and
     * stops saveImageAndNotify from saving again.
     */
    boolean responded;
    /**
     * Words sent with the editor image as the attachment's text on image.
     */
    private String textOnImage;
    /**
     * Coin amount from the last hourly limit error. PostResponseListener uses it as the cost of a
     * paid retry and as the shop's need extra.
     */
    int neededCoins;
    private View createGiveawayView;
    private ImageView giveawayChangeButton;
    private TextView giveawayPrice;
    private View giveawayLayout;
    private TextView giveawayTime;
    /**
     * 0 means no giveaway; any other value routes submission to createGiveawayPost.
     */
    private int giveawayAmount;
    /**
     * ISO end time computed when a prize is picked, reset to an empty string when the giveaway is
     * removed.
     */
    private String giveawayDate;

    private boolean isVideo = false;

    private boolean isBusy = false;

    private boolean isFromGallery = false;

    private boolean hasTextOverlay = false;
    private boolean hasMedia = false;
    /**
     * Selects the content_type reported after a successful post: editor when true, gallery
     * otherwise.
     */
    boolean isEditorContent = false;

    private boolean isPreviewEnabled = true;

    private com.google.android.exoplayer2.upstream.DataSource.Factory dataSourceFactory;
    private SimpleExoPlayer player;

    /**
     * Names from the post_nicknames extra, used as caption autocomplete and forwarded in
     * LoginData.
     */
    private ArrayList nicknames;
    private String markUrl;

    // Keeps the switch in line with the stored preference, whatever the user taps
    CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            if (prefs.isBaseFeatureEnabled()) {
                button.setChecked(true);
            } else {
                button.setChecked(false);
            }
        }
    };

    /**
     * Tries the first link in the text as an image. PreviewLoadListener then records the link on
     * success or restores the placeholder on failure. Text with no valid first link leaves the
     * preview unchanged.
     */
    private void loadPreviewFromText(String orig) {
        if (orig != null && !orig.isEmpty()) {
            final ArrayList<String> urls = MemeUtils.extractLinks(orig);
            if (urls != null && urls.size() > 0) {
                if (URLUtil.isValidUrl(urls.get(0))) {
                    previewImage.setVisibility(View.VISIBLE);
                    Glide.with(this)
                            .load(urls.get(0))
                            .listener(new PreviewLoadListener(this, urls))
                            .into(previewImage);
                }
            }
        }
    }

    // Returns the thumbnail of the last YouTube link found in the text
    private String extractYoutubeThumbnail(String orig) {
        String thumbnail = null;
        if (orig != null && !orig.isEmpty()) {
            final ArrayList<String> urls = MemeUtils.extractLinks(orig);
            // Every link is checked, so a later match overwrites an earlier one. The lookbehind
            // takes the id after watch?v=, /videos/, /embed/ or youtu.be/ and stops at &, # or ?;
            // for a link ending in watch?v=abc123&t=5 the id is abc123.
            for (String url : urls) {
                if (url.contains("youtube.com") || url.contains("youtu.be")) {
                    String pattern = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
                    Pattern compiledPattern = Pattern.compile(pattern);
                    Matcher matcher = compiledPattern.matcher(url);
                    if (matcher.find()) {
                        thumbnail = "https://img.youtube.com/vi/" + matcher.group() + "/0.jpg";
                    }
                }
            }
        }

        return thumbnail;
    }

    /**
     * Drops every media source so that whatever the caller assigns next is the only one, then lays
     * out the views. isVideoPlayerHidden cancels any pending Glide load into previewImage,
     * isVideoPlayerShowing swaps the player view in for the image, and isPlaceHolderVisible shows
     * the upload placeholder with its gray background. The placeholder step runs last, so it hides
     * previewImage even if the player step showed it. The remove button ends hidden in both
     * branches, so callers that want it must show it afterwards.
     */
    final void resetMediaPreview(boolean isVideoPlayerHidden, boolean isLocalFileActive, boolean isPlaceHolderVisible, boolean isVideoPlayerShowing) {
        previewUrl = null;
        bitmap = null;
        imageUrl = null;
        originalUrl = null;
        markUrl = null;
        localFile = null;
        isVideo = false;
        hasMedia = false;
        isEditorContent = false;

        if (isVideoPlayerHidden) {
            // Clearing stops an earlier load that is still running from painting over the new
            // state.
            Glide
                    .with(this)
                    .clear(previewImage);
        }
        previewImage.setImageDrawable(null);
        if (player != null) {
            player.stop();
        }
        if (playerView != null) {
            if (!isVideoPlayerShowing) {
                playerView.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            } else {
                playerView.setVisibility(View.VISIBLE);
                previewImage.setVisibility(View.GONE);
            }
        }

        // Example: resetPreview passes (true, false, true, false). The load is cleared and the
        // player hidden, then this branch hides the image and shows the placeholder.
        if (isPlaceHolderVisible) {
            exportView.setVisibility(View.VISIBLE);
            previewImage.setVisibility(View.GONE);
            container.setBackgroundResource(R.drawable.btn_rounded_gray_upload);
            removeButton.setVisibility(View.GONE);
        } else {
            exportView.setVisibility(View.GONE);
            previewImage.setVisibility(View.VISIBLE);
            container.setBackground(null);

            removeButton.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the uploaded link as a giveaway: one image attachment, a memecoins prize of
     * giveawayAmount, and giveawayDate as the end time. submitPostWithAuth already showed
     * progress, so the error path and the empty-link path both hide it. isRetry is passed through
     * unchanged, and the only caller passes false.
     */
    private void createGiveawayPost(String url, boolean isRetry) {
          if (url  != null && !url.isEmpty()) {
               showProgress(1);

              PostNRequestAttachments attachment = new PostNRequestAttachments(
                      "image", url, null, null);

              GiveawayPrize prize = new GiveawayPrize("memecoins", giveawayAmount);

              List<PostNRequestAttachments> attachments = new ArrayList<>();
              attachments.add(attachment);
              GiveawayConditions conditions = new GiveawayConditions(null, giveawayDate, prize);

              GiveawayRequestBody post = new GiveawayRequestBody("giveaway",
                      prefs.getPostLocale().getLanguage(), attachments, conditions, captionInput.getText().toString());

              com.google.gson.Gson gson = new com.google.gson.Gson();

              gson.toJson(post);

              getRequestManager()
                      .createGiveaway(prefs.getAccount().getToken(), post, isRetry,
                              new LogListener<String>(String.class) {
                                  @Override
                                  public void  error(VolleyError error, String info) {
                                     hideProgress();

                                      NetworkErrorHandler.showErrorToast(PostActivity.this, error);
                                  }

                                  @Override
                                  public void  response(String response) {
                                      Log.d("GIVEAWAYSUCCESS", response);

                                      // The same editor or gallery split is logged by
                                      // PostResponseListener for plain posts.
                                      if (isEditorContent) {
                                          AnalyticsLogger.logEventWithParams(PostActivity.this, "POST_ON_THE_WALL_SUCCESS",
                                                  "content_type", "editor");
                                      } else {
                                          AnalyticsLogger.logEventWithParams(PostActivity.this, "POST_ON_THE_WALL_SUCCESS",
                                                  "content_type", "gallery");
                                      }
                                      // The giveaway_create action differs from the post_create
                                      // action set by PostResponseListener.
                                      setResult(RESULT_OK, new Intent("giveaway_create"));
                                      finish();
                                  }
                              });
          } else {
              hideProgress();
              toast(getString(R.string.The_canvas_is_empty));
          }
    }

    /**
     * For post type 0, builds and sends a post with the link; other types build a Comment. pay is
     * the cost of this attempt: -1 on the normal path, or neededCoins when PostResponseListener
     * retries after payment, which is also the only call with isRetry true. The listener gets url
     * and pay so it can resubmit the same link.
     */
    final void submitPost(String url, boolean isRetry, final int pay) {

        if (postType == 0) {

            if (url != null && !url.isEmpty() ) {

                showProgress(1);

                PostRequest post = new PostRequest();

                // Example: a link ending in clip.png matches and becomes the image link, while
                // clip.mp4 does not and becomes the video link. Only all-lower or all-upper
                // extensions match, so Clip.Png goes down the video path.
                Pattern pattern =
                        Pattern.compile("(.*/)*.+\\.(png|jpg|jpeg|gif|PNG|JPG|JPEG|GIF)$");

                Matcher matcher = pattern.matcher(url);
                if (!matcher.matches()) {
                    post.setVideoLink(url);
                } else {
                    post.setImageLink(url);
                }
                // Country is only set when a non-empty value is stored.
                if (prefs.getUserCountry() != null && !prefs.getUserCountry().isEmpty()) {
                    post.setCountry(prefs.getUserCountry());
                }

                post.setTextOnImage(textOnImage);
                post.setDescription(captionInput.getText().toString());


                    post.setLanguage(prefs.getPostLocale().getLanguage());

                // Asset ids come straight from the launching intent and travel in the attachment
                // next to the text on image.
                if (getIntent().getStringArrayExtra("assets_id") != null) {
                    post.setAssetsId(Arrays.asList(getIntent().getStringArrayExtra("assets_id")));
                }

                // The PostRequest only stages the values. They are copied into PostNRequest, which
                // is what the request sends, with the link as one image attachment of kind meme.
                PostNRequest post2 = new PostNRequest();
                PostNRequestAttachments attachment = new PostNRequestAttachments(
                        "image", url, post.getAssetsId(), post.getTextOnImage());
                post2.setAttachments(new ArrayList<>(Collections.singletonList(attachment)));
                post2.setKind("meme");
                post2.setCountry(post.getCountry());
                post2.setLanguage(post.getLanguage());
                post2.setText(post.getDescription());
                post2.setTags(post.getTags());

                getRequestManager()
                        .createPost(prefs.getAccount().getToken(), post2, isRetry,
                                new PostResponseListener(this, String.class, url, pay));
            } else {
                hideProgress();
                toast(getString(R.string.The_canvas_is_empty));
            }
        } else {
            String imageUrl = null;
            if (url != null) {
                imageUrl = url;
            }
            // Here a null link is accepted as long as the trimmed caption is non-empty; if both
            // are empty, the empty-comment toast is shown.
            if (imageUrl == null &&
                    captionInput.getText().toString().trim().isEmpty()) {
                toast(getString(R.string.The_comment_is_empty));
                hideProgress();
            } else {

                showProgress(1);

                final Comment comment = new Comment(captionInput.getText().toString().trim());

                comment.setImageLink(imageUrl);
            }
        }
    }


    /**
     * The pair holds the prize amount and a duration in milliseconds, and the end time is now plus
     * that duration. Example: (100, 3600000) sets giveawayAmount to 100 with an end one hour from
     * now, shows the giveaway row and switches the button icon to remove.
     */
    private void applyGiveawayPrize(Pair<Integer, Long> item) {
        giveawayAmount = item.getFirst();
        giveawayDate = MemeUtils.formatIsoDate(System.currentTimeMillis() + item.getSecond());
        giveawayLayout.setVisibility(View.VISIBLE);
        giveawayChangeButton.setImageResource(R.drawable.ic_remove);
        giveawayPrice.setText(String.valueOf(giveawayAmount));
        giveawayTime.setText(MemeUtils.formatHours(this, item.getSecond()));
    }

    /**
     * Same effect as applyGiveawayPrize, but fed by the sheet opened from the change button.
     */
    private void applyGiveawayPrizeChange(Pair<Integer, Long> item) {
        giveawayAmount = item.getFirst();
        giveawayDate = MemeUtils.formatIsoDate(System.currentTimeMillis() + item.getSecond());
        giveawayLayout.setVisibility(View.VISIBLE);
        giveawayChangeButton.setImageResource(R.drawable.ic_remove);
        giveawayPrice.setText(String.valueOf(giveawayAmount));
        giveawayTime.setText(MemeUtils.formatHours(this, item.getSecond()));
    }

    /**
     * Used on the MediaStore path. It sets the flag and calls back without checking whether a
     * response already happened.
     */
    private void markResponded(final ResponseCallback callback) {
        responded = true;
        callback.onResponse(true);
    }

    /**
     * Called by MediaScanCallback. The path is not used; only the first of this method and
     * respondOnce reaches the callback.
     */
    private void respondWithMessage(final ResponseCallback callback, String path) {
        if (!responded) {
            responded = true;
            callback.onResponse(true);
        }
    }

    /**
     * Fallback that fires 2 seconds after the scan broadcast, so the callback still runs if the
     * scanner never reports.
     */
    private void respondOnce(final ResponseCallback callback) {
        if (!responded) {
            responded = true;
            callback.onResponse(true);
        }
    }

    /**
     * Save path for Android versions before Q. It broadcasts a scan request for the file, then
     * lets MediaScanCallback race a 2000 ms timer, and the responded flag lets only the first one
     * call back. It runs through scanFileOnUiThread, so new Handler() binds to the main looper.
     */
    private void scanFileAndRespond(File file, final ResponseCallback callback) {
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        scanIntent.setData(Uri.fromFile(file));
        sendBroadcast(scanIntent);

        new MediaScanCallback(this, file, result -> respondWithMessage(callback, (String) result));

        new Handler().postDelayed(() -> respondOnce(callback), 2000L);
    }

    /**
     * Entry point for submitting. checkSignedIn receives the screen state in LoginData, and
     * nothing else happens unless it returns true. If the mute end time is later than now, the
     * muted dialog shows and submission stops. Otherwise the source is picked in a fixed order
     * (imageUrl, bitmap, localFile, then previewUrl); the first three are uploaded and the
     * resulting link is passed on, while previewUrl is sent as is. giveawayAmount decides whether
     * the link goes to createGiveawayPost or submitPost.
     */
    private void submitPostWithAuth() {
        LoginData loginData = new LoginData();
        loginData.typeExport = postType;
        loginData.replyExport = replyTo;
        if (nicknames != null) {
            loginData.nicknamesExport = new HashSet<>(nicknames);
        }

        loginData.postIdExport = postId;

        if (checkSignedIn(prefs, 4334, loginData)) {
            if (prefs.getAccount().getMuteUntil() != null && MemeUtils.parseIsoDate(
                    prefs.getAccount().getMuteUntil()) > System.currentTimeMillis()) {
                Dialogs.showMutedDialog(this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean response) {
                    }
                }, false);
            } else if (giveawayAmount != 0) {

                showProgress(1);

                if (imageUrl != null) {
                    uploadImage(imageUrl, "made-by-users/", result -> createGiveawayPostUploaded((String) result));
                } else if (bitmap != null) {
                    showProgress(1);
                    uploadImage(bitmap, "made-by-users/", result -> createGiveawayPostUploaded((String) result));
                } else if (localFile != null) {
                    // isVideo is only set by the video branches of loadMediaFromUri and
                    // selectedFile; any other local file is uploaded to gifs/.
                    if (isVideo) {
                        uploadFile(localFile, "videos/", result -> createGiveawayPostUploaded((String) result));
                    } else {
                        uploadFile(localFile, "gifs/", result -> createGiveawayPostUploaded((String) result));
                    }
                } else {
                    // Example: after a YouTube thumbnail loads, only previewUrl is set, so its
                    // link is sent without upload. If previewUrl is null as well,
                    // createGiveawayPost shows the empty-canvas toast.
                    createGiveawayPostUploaded(previewUrl);
                }
            } else {

                showProgress(1);

                if (imageUrl != null) {
                    uploadImage(imageUrl, "made-by-users/", result -> submitPostDefault((String) result));
                } else if (bitmap != null) {
                    showProgress(1);
                    uploadImage(bitmap, "made-by-users/", result -> submitPostDefault((String) result));
                } else if (localFile != null) {
                    if (isVideo) {
                        uploadFile(localFile, "videos/", result -> submitPostDefault((String) result));
                    } else {
                        uploadFile(localFile, "gifs/", result -> submitPostDefault((String) result));
                    }
                } else {
                    // With no source at all, a type 0 post ends at the empty-canvas toast; other
                    // types go on to the Comment branch with a null link.
                    submitPostDefault(previewUrl);
                }
            }
        }
    }

    /**
     * Writes bitmap to the device gallery, then calls back. Android Q and later save through
     * MediaStore; older versions save a file and then scan it. Both results pass through
     * runOnUiThread before the callback runs.
     */
    final void saveImageToGallery(final ResponseCallback callback) {
        showProgress();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ImageStore.saveBitmapToMediaStore(this, bitmap, result -> markRespondedOnUiThread(callback, (Uri) result));
        } else {
            ImageStore.saveBitmapAsync(bitmap, result -> scanFileOnUiThread(callback, (File) result));
        }
    }

    /**
     * Package-private so PreviewPostRunnable can hide it. It is shown after a gallery pick or an
     * editor image and hidden by every resetMediaPreview call.
     */
    ImageView removeButton;

    private void resetPreview() {
        // Shows the empty upload placeholder and leaves no source to submit.
        resetMediaPreview(true, false, true, false);
    }

    private void onSubmitClicked(View view) {
        submitPostWithAuth();
    }

    /**
     * Replaces any source with this bitmap, which submitPostWithAuth later uploads to
     * made-by-users/. The reset must run first because it nulls bitmap.
     */
    @Override
    public void capturedBitmap(Bitmap bmp) {
        resetMediaPreview(true, false, false, false);

        bitmap = bmp;
        ImageLoader.with(previewImage)
                .load(bmp)
                .centerCrop()
                .dontAnimate()
                .into(previewImage);

        AnalyticsLogger.logSimpleEvent(this, "write_post_add_from_gallery");
    }

    /**
     * Turns a file path or content URI into one media source. The literal string null opens the
     * camera instead, while a null reference or a file that does not exist leaves everything
     * unchanged. GIFs are tested before the wider image pattern, which also lists gif, so they
     * stay files uploaded to gifs/ instead of being decoded into a single Bitmap.
     */
    public void loadMediaFromUri(String uri) {

        if (uri != null && !uri.equals("null")) {
            File file = null;
            try {
                // Content URIs are copied to the cache to get a real file. If that throws
                // an exception, file stays null and nothing changes.
                if (uri.startsWith("content:/")) {
                    file = ImageStore.copyUriToCache(this, Uri.parse(uri));
                } else {
                    file = new File(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (file != null && file.exists()) {

                Pattern pattern =
                        Pattern.compile("(.*/)*.+\\.(gif|GIF)$");

                Matcher matcher = pattern.matcher(file.getPath());
                if (matcher.matches()) {
                    resetMediaPreview(true, false, false, false);

                    localFile = file;
                    ImageLoader.with(previewImage)
                            .load(file)
                            .centerCrop()
                            .dontAnimate()
                            .into(previewImage);
                } else {

                    pattern =
                            Pattern.compile("(.*/)*.+\\.(png|jpg|jpeg|gif|PNG|JPG|JPEG|GIF)$");

                    matcher = pattern.matcher(file.getPath());
                    // An image extension still counts as video when the URI contains /video/media.
                    // Example: photo.jpg is decoded into bitmap, while clip.mp4 becomes localFile
                    // with isVideo true.
                    if (matcher.matches() && !uri.contains("/video/media")) {
                        resetMediaPreview(true, false, false, false);

                        ImageLoader.with(previewImage)
                                .load(file)
                                .centerCrop()
                                .dontAnimate()
                                .into(previewImage);

                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    } else {
                        // The last flag shows the player view in place of the image.
                        resetMediaPreview(true, false, false, true);

                        localFile = file;
                        isVideo = true;

                        ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                                .Factory(dataSourceFactory)
                                .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));

                        // player and dataSourceFactory are built in onCreate before the intent's
                        // uri is handled, and this branch needs both.
                        player.prepare(mediaSource);
                    }
                }
            }
        } else if (uri != null && uri.equals("null")){
            camera();
        }
    }

    /**
     * Acts only on RESULT_OK; cancelled results change nothing. The editor result (1231) and the
     * gallery result (356) replace the media source, 4234 changes the post language, and 1277
     * reads a preference again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("sssss", "inside");

        if (resultCode == RESULT_OK) {
            if (requestCode == 1231) {
                AnalyticsLogger.logSimpleEvent(this, "write_post_add_from_drawer");

                // Reset first, since it nulls imageUrl, which is set from the result just below.
                resetMediaPreview(true, true, false, false);

                imageUrl = data.getStringExtra("image");
                textOnImage = data.getStringExtra("words");

                hasTextOverlay = false;
                isFromGallery = false;
                hasMedia = true;
                isEditorContent = true;

                // The placeholder drawable shows while the image loads. On failure the placeholder
                // layout comes back, and that reset also nulls imageUrl, so a broken image is
                // never submitted.
                ImageLoader.with(this)
                        .asBitmap()
                        .load(MemeUtils.toDisplayUri(imageUrl))
                        .placeholder(R.drawable.btn_rounded_transparent)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(
                                    GlideException e,
                                    Object model,
                                    Target<Bitmap> target,
                                    boolean isFirstResource) {
                                resetMediaPreview(false, false, true, false);
                                return false;
                            }

                            // Not an override; onResourceReady below delegates here. Returning
                            // false lets Glide still put the bitmap into the target.
                            public boolean onBitmapReady(
                                    Bitmap resource,
                                    Object model,
                                    Target<Bitmap> target,
                                    DataSource dataSource,
                                    boolean isFirstResource) {
                                previewImage.setImageBitmap(resource);
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(
                                    Bitmap resource,
                                    Object model,
                                    Target<Bitmap> target,
                                    DataSource dataSource,
                                    boolean isFirstResource) {
                                return onBitmapReady(resource, model, target, dataSource, isFirstResource);
                            }
                        }).into(previewImage);

            } else if (requestCode == 4234) {
                Locale locale = (Locale) data.getSerializableExtra("locale");
                prefs.setPostLocale(locale);

                // Label example: a plain en locale has an empty display variant and shows EN,
                // while a locale with a variant shows that variant in upper case.
                languageText.setText(prefs.getPostLocale()
                        .getDisplayVariant().isEmpty() ?
                        prefs.getPostLocale().getLanguage().toUpperCase() :
                        prefs.getPostLocale().getVariant().toUpperCase());
            } else if (requestCode == 1277) {
                checkSettings();
            } else if (requestCode == 356) {
                if (data != null) {
                    String path = data.getStringExtra("uri");

                    loadMediaFromUri(path);

                    // Shown after loading because the resetMediaPreview inside loadMediaFromUri
                    // hides it.
                    removeButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void checkSettings() {
        prefs.isBaseFeatureEnabled();
    }

    /**
     * Reads the launch extras, binds views and click handlers, builds the player, then applies any
     * media passed in. The player and data source factory must exist before the uri extra is
     * loaded, because the video branch prepares the player.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);

        postType = getIntent().getIntExtra("type", 0);
        imageUrl = getIntent().getStringExtra("image");
        originalUrl = getIntent().getStringExtra("original");
        markUrl = getIntent().getStringExtra("mark");
        replyTo = getIntent().getStringExtra("post_reply");
        if (getIntent().getSerializableExtra("post_nicknames") != null) {
            // The extra is read as a HashSet and copied into a list so it can back the
            // autocomplete adapter.
            nicknames = new ArrayList<>((HashSet) getIntent().getSerializableExtra("post_nicknames"));
        }
        postId = getIntent().getIntExtra("post_id", 0);

        flexLayout = ( FlexboxLayout )findViewById(R.id.flex_layout);
        container = ( View )findViewById(R.id.container);
        languageText = (TextView)findViewById(R.id.export_language);
        titleText = (TextView)findViewById(R.id.title);
        captionInput = (AutoCompleteTextView)findViewById(R.id.tv_caption);
        TextView submitButton = (TextView)findViewById(R.id.tv_post);
        exportView = (ImageView)findViewById(R.id.iv_export);
        previewImage = (ImageView)findViewById(R.id.iv_export_image);
        removeButton = (ImageView)findViewById(R.id.iv_remove);
        fullSizeImage = (ImageView)findViewById(R.id.iv_full_size_image);
        fullSizeRoot = findViewById(R.id.root_full_size);
        createGiveawayView = findViewById(R.id.tv_create_giveaway);
        giveawayLayout = findViewById(R.id.cl_giveaway_create);
        giveawayChangeButton = findViewById(R.id.iv_changeGiveaway);
        giveawayPrice = findViewById(R.id.tv_giveaway_price);
        giveawayTime = findViewById(R.id.tv_giveaway_time);

        ImageView backButton = (ImageView)findViewById(R.id.export_back);
        backButton.setOnClickListener(v -> {
            AnalyticsLogger.logSimpleEvent(this, "post_back");
            finish();
        });
        container.setOnClickListener(v -> {
            // With no image shown, a tap opens the gallery (result 356). With an image but no
            // local file, it opens the full-size overlay. GIF and video files get no action.
            if (!restrictDoubleTap()) {
                if (previewImage.getDrawable() == null) {
                    Intent intent = new Intent(this, GalleryActivity.class);

                    startActivityForResult(intent, 356);
                } else if (localFile == null) {

                    fullSizeImage.setVisibility(View.VISIBLE);
                    fullSizeRoot.setVisibility(View.VISIBLE);
                    fullSizeImage.setImageDrawable(previewImage.getDrawable());
                }
            }
        });

        // Tapping the image or its backdrop closes the overlay and drops the drawable reference.
        fullSizeImage.setOnClickListener(v -> {
            fullSizeRoot.setVisibility(View.GONE);
            fullSizeImage.setImageDrawable(null);
            fullSizeImage.setVisibility(View.GONE);
        });

        fullSizeRoot.setOnClickListener(v -> {
            fullSizeRoot.setVisibility(View.GONE);
            fullSizeImage.setImageDrawable(null);
            fullSizeImage.setVisibility(View.GONE);
        });

        // Opens the prize sheet only while no giveaway is set; the chosen pair goes to
        // applyGiveawayPrize.
        createGiveawayView.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                if (giveawayAmount == 0) {

                    CreateGiveawayBottomSheet f = new CreateGiveawayBottomSheet();

                    f.show(getSupportFragmentManager(), CreateGiveawayBottomSheet.class.getSimpleName());

                    f.setListener(item -> applyGiveawayPrize(item));
                }
            }
        });

        // Works as a toggle. With a giveaway set, it zeroes the amount, empties the date and hides
        // the row, so the next submit is a plain post; otherwise it opens the sheet.
        giveawayChangeButton.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                if (giveawayAmount != 0) {

                    giveawayAmount = 0;
                    giveawayDate = "";
                    giveawayLayout.setVisibility(View.GONE);
                    giveawayChangeButton.setImageResource(R.drawable.ic_plus);
                } else {

                    CreateGiveawayBottomSheet f = new CreateGiveawayBottomSheet();

                    f.show(getSupportFragmentManager(), CreateGiveawayBottomSheet.class.getSimpleName());

                    f.setListener(item -> applyGiveawayPrizeChange(item));
                }
            }
        });

        removeButton.setOnClickListener(v -> {
           AnalyticsLogger.logSimpleEvent(this, "export_image_remove_click");
           resetPreview();
        });

        // Type 1 changes the button and title texts; every other type gets the post title.
        if (postType == 1) {
            submitButton.setText(R.string.SEND_str);
            titleText.setText(R.string.write_comment);
        } else {
            titleText.setText(R.string.post);
        }

        playerView = (StyledPlayerView)findViewById(R.id.video_view);
        // Built before any media is loaded and released in onDestroy.
        player = new SimpleExoPlayer.Builder(this).build();
        if (playerView != null) {
            playerView.setPlayer(player);
        }
        dataSourceFactory = new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(
                this, Util.getUserAgent(this,
                getString(R.string.app_name)));

        // Handled after the player and data source factory exist, because a video path prepares
        // the player.
        if (getIntent().getStringExtra("uri") !=  null) {
            loadMediaFromUri(getIntent().getStringExtra("uri"));
        }

        if (getIntent().getParcelableExtra("bitmap") !=  null) {
            capturedBitmap(getIntent().getParcelableExtra("bitmap"));
        }

        captionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Caption links only drive the preview while no editor image is set, and a YouTube
                // link takes precedence over a plain first link.
                if (imageUrl == null || imageUrl.isEmpty()) {
                    String youtubePath = extractYoutubeThumbnail(s.toString());
                    if (youtubePath != null) {
                        previewImage.setVisibility(View.VISIBLE);

                        // Cleared before the load so that a failed or pending thumbnail leaves no
                        // old link to submit.
                        previewUrl = null;

                        ImageLoader.with(PostActivity.this)
                                .load(youtubePath)
                                .error(R.color.transparent)
                                .centerCrop()
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(
                                            GlideException e,
                                            Object model,
                                            Target<Drawable> target,
                                            boolean isFirstResource) {
                                        resetMediaPreview(false, false, true, false);
                                        return false;
                                    }

                                    public boolean onDrawableReady(
                                            Drawable resource,
                                            Object model,
                                            Target<Drawable> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        // On success the thumbnail link becomes the only source:
                                        // every other field is nulled and the player stopped, so
                                        // submitPostWithAuth sends previewUrl without upload.
                                        previewUrl = youtubePath;

                                        localFile = null;
                                        isVideo = false;
                                        originalUrl = null;
                                        markUrl = null;
                                        imageUrl = null;
                                        bitmap = null;

                                        if (playerView != null) {
                                            playerView.setVisibility(View.GONE);
                                        }
                                        if (player != null) {
                                            player.stop();
                                        }
                                        container.setBackground(null);

                                        removeButton.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(
                                            Drawable resource,
                                            Object model,
                                            Target<Drawable> target,
                                            DataSource dataSource,
                                            boolean isFirstResource) {
                                        return onDrawableReady(resource, model, target, dataSource, isFirstResource);
                                    }
                                }).into(previewImage);
                    } else {
                        loadPreviewFromText(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        if (nicknames != null && nicknames.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.item_text, nicknames);
            // Suggestions appear after the first typed character.
            captionInput.setThreshold(1);
            captionInput.setAdapter(adapter);
        }

        if (replyTo != null && !replyTo.isEmpty()) {
            // Replies start with @ followed by the target name.
            captionInput.setText(String.format("@%s", replyTo));
        }

        submitButton.setOnClickListener(this::onSubmitClicked);

        // When both original and marked links are given, isBaseFeatureEnabled picks the original,
        // otherwise the marked one. Either way imageUrl is set, which submit uploads first and
        // which blocks caption link previews.
        if (originalUrl != null && !originalUrl.isEmpty() && markUrl != null && !markUrl.isEmpty()) {
            hasMedia = true;
            isEditorContent = true;
            removeButton.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.ic_export_close);
            isPreviewEnabled = false;

            previewImage.setVisibility(View.VISIBLE);

            textOnImage = getIntent().getStringExtra("words");

            if (prefs.isBaseFeatureEnabled()) {
                this.imageUrl = originalUrl;
            } else {
                this.imageUrl = markUrl;
            }

            ImageLoader.with(this)
                    .asBitmap()
                    .load(MemeUtils.toDisplayUri(this.imageUrl))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(
                                GlideException e,
                                Object model,
                                Target<Bitmap> target,
                                boolean isFirstResource) {
                            return false;
                        }

                        public boolean onBitmapReady(
                                Bitmap resource,
                                Object model,
                                Target<Bitmap> target,
                                DataSource dataSource,
                                boolean isFirstResource) {
                            container.setBackground(null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                Bitmap resource,
                                Object model,
                                Target<Bitmap> target,
                                DataSource dataSource,
                                boolean isFirstResource) {
                            return onBitmapReady(resource, model, target, dataSource, isFirstResource);
                        }
                    }).into(previewImage);
        } else if (this.imageUrl != null) {
            hasMedia = true;
            isEditorContent = true;
            removeButton.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.ic_export_close);
            isPreviewEnabled = false;

            previewImage.setVisibility(View.VISIBLE);

            textOnImage = getIntent().getStringExtra("words");

            ImageLoader.with(this)
                    .asBitmap()
                    .load(MemeUtils.toDisplayUri(this.imageUrl))
                    .listener(new RequestListener<Bitmap>() {
                        @Override
                        public boolean onLoadFailed(
                                GlideException e,
                                Object model,
                                Target<Bitmap> target,
                                boolean isFirstResource) {
                            return false;
                        }

                        public boolean onBitmapReady(
                                Bitmap resource,
                                Object model,
                                Target<Bitmap> target,
                                DataSource dataSource,
                                boolean isFirstResource) {
                            bitmap = resource;

                            container.setBackground(null);
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(
                                Bitmap resource,
                                Object model,
                                Target<Bitmap> target,
                                DataSource dataSource,
                                boolean isFirstResource) {
                            return onBitmapReady(resource, model, target, dataSource, isFirstResource);
                        }
                    }).into(previewImage);
        }

        setupProgress((RelativeLayout) findViewById(R.id.content_frame));
    }

    @Override
    protected void onDestroy() {
        // Releases the player built in onCreate.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Only request 4434 is handled, and a grant just logs an event.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 4434:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    AnalyticsLogger.logSimpleEvent(PostActivity.this, "show_post_in_country");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same GIF or video split as loadMediaFromUri, but based on the text after the last dot of the
     * absolute path. Example: a.GIF gives .gif and counts as a GIF, while a path with no dot or
     * any other extension, jpg included, is treated as video. The dot search covers the whole
     * path, so dir.gif/clip also counts as a GIF.
     */
    @Override
    public void selectedFile(File file) {

        if (file.exists()) {

            boolean gif = file.getAbsolutePath().lastIndexOf(".") >= 0 && file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")).toLowerCase(Locale.ROOT).contains("gif");
            if (gif) {
                resetMediaPreview(true, false, false, false);

                localFile = file;
                ImageLoader.with(previewImage)
                        .load(file)
                        .centerCrop()
                        .dontAnimate()
                        .into(previewImage);
            } else {
                resetMediaPreview(true, false, false, true);

                localFile = file;

                isVideo = true;

                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource
                        .Factory(dataSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));

                player.prepare(mediaSource);
            }
        }
    }

    /**
     * Upload callback for giveaways, always sent with isRetry false.
     */
    private void createGiveawayPostUploaded(String link) {
        createGiveawayPost(link, false);
    }

    /**
     * Upload callback for plain posts.
     */
    private void submitPostDefault(String link){
        submitPostNoCost(link, false);
    }

    /**
     * pay -1 marks an unpaid attempt, which PostResponseListener does not log as a failed payment.
     */
    private void submitPostNoCost(String link, boolean isRetryPost) {
        submitPost(link, isRetryPost, -1);
    }

    /**
     * The saved Uri is not used; only the switch to the UI thread matters.
     */
    private void markRespondedOnUiThread(final ResponseCallback callback, Uri uri) {
        runOnUiThread(() -> markResponded(callback));
    }

    /**
     * Moves the scan and its timer onto the UI thread.
     */
    private void scanFileOnUiThread(final ResponseCallback callback, File file) {
        runOnUiThread(() -> scanFileAndRespond(file, callback));
    }
}
