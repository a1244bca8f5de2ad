/*
 * Composes either a wall post (type 0) or a comment on a post (type 1), with optional media. Media
 * can come from a gallery bitmap (capturedBitmap), a picked file (selectedFile), the drawing
 * screen's result (request 1231), an "image" extra, or a link typed into the text that resolves to
 * a YouTube thumbnail or a page image preview. These paths write the shared fields bitmap, file,
 * isVideo and imageUrl. submit reads those fields to choose what to upload, and publish sends the
 * resulting link through the request manager. A posting-limit error can retry publish with the
 * same link and pay with memecoins, without uploading again.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.load.engine.GlideException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.images.ImageLoader;
import app.api.mapper.AnalyticsLogger;
import com.solvonex.memasik.util.DialogHelper;
import app.api.mapper.DisplayUtils;
import com.solvonex.memasik.util.UrlUtils;
import com.solvonex.memasik.util.ErrorHandler;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WritePostActivity extends BaseActivity {

    /**
     * The picked file. submit uploads it only when bitmap is null.
     */
    File file;
    /**
     * Takes precedence over file and imageUrl in submit. It is set by the gallery path, or once a
     * drawn or passed-in image has finished loading.
     */
    Bitmap bitmap;
    ImageView imageView;
    AutoCompleteTextView editText;
    private int postId;
    private int type;
    /**
     * imageLink is the "image" extra; while it is non-empty, typed links are not previewed.
     * imageUrl is set only after a typed link's image has loaded, so a link that fails to load is
     * never published. textOnImage is sent with a post.
     */
    private String imageLink, textOnImage, imageUrl;
    private String postReply;
    private DataSource.Factory mediaSourceFactory;
    private PlayerView playerView;
    private FrameLayout fullscreenButton;
    private SimpleExoPlayer player;
    /**
     * Autocomplete suggestions for the text field, copied from the "post_nicknames" extra.
     */
    private ArrayList<String> nicknames;

    @Override
    public void capturedBitmap(Bitmap bitmap) {
        if (player != null) player.stop();
        isVideo = false;
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        playerView.setVisibility(View.GONE);
        imageView.setVisibility(View.VISIBLE);
        AnalyticsLogger.logEvent(this, "write_post_add_from_gallery");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Drawing result: the "image" extra goes through UrlUtils.toImageSource. bitmap is
            // assigned only when the load succeeds, so a submit made before then falls through to
            // file or imageUrl.
            if (requestCode == 1231) {
                AnalyticsLogger.logEvent(this, "write_post_add_from_drawer");
                isVideo = false;
                imageView.setVisibility(View.VISIBLE);
                String image = data.getStringExtra("image");
                textOnImage = data.getStringExtra("words");
                ImageLoader.with(this)
                        .asBitmap()
                        .load(UrlUtils.toImageSource(image))
                        .listener(new RequestListener<Bitmap>() {

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                bitmap = resource;
                                return false;
                            }

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                return false;
                            }
                        })
                        .into(imageView);
            } else if (requestCode == 4234) {
                prefs.setPostLocale((Locale) data.getSerializableExtra("locale"));
                languageView.setText(prefs.getPostLocale().getDisplayLanguage());
            }
        }
    }

    /**
     * Decides both the upload folder in submit and whether publish calls setVideoLink or
     * setImageLink.
     */
    private boolean isVideo = false;

    @Override
    public void selectedFile(File file) {
        // A file that does not exist is ignored, and the previous media stays in place.
        if (file.exists()) {
            // Clearing bitmap is required for submit to upload this file instead of an earlier
            // bitmap.
            bitmap = null;
            this.file = file;
            // Any extension containing "gif", in any case, is shown as an image. Every other file is treated as
            // video, which selects the videos/ folder and setVideoLink.
            if (file.getAbsolutePath().lastIndexOf(".") >= 0 && file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".")).toLowerCase(Locale.ROOT).contains("gif")) {
                // For example, "clip.GIF" gives ".gif" and is shown as an image, while "clip.mp4"
                // or a name without a dot is played as video.
                isVideo = false;
                ImageLoader.with(imageView)
                        .load(file)
                        .centerCrop()
                        .into(imageView);
                if (player != null) player.stop();
                playerView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            } else {
                isVideo = true;
                playerView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(mediaSourceFactory)
                        .createMediaSource(MediaItem.fromUri(Uri.fromFile(file)));

                // This only prepares the source; nothing here sets playWhenReady.
                player.prepare(mediaSource);
            }
        }
    }

    private View languageLayout;
    private TextView languageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_post);
        imageView = (ImageView) findViewById(R.id.write_post_image);
        editText = (AutoCompleteTextView) findViewById(R.id.write_post_edit_text);
        View publish = findViewById(R.id.write_post_done);
        View chooseImage = findViewById(R.id.write_post_gallery);
        View drawMeme = findViewById(R.id.write_post_draw);
        languageView = (TextView) findViewById(R.id.write_post_language);
        TextView title = (TextView) findViewById(R.id.write_post_title);
        languageLayout = findViewById(R.id.write_post_change_language_layout);
        // 0 means post and 1 means comment. Any other value leaves the title and language row as
        // the layout defines them.
        type = getIntent().getIntExtra("type", 0);
        imageLink = getIntent().getStringExtra("image");
        postReply = getIntent().getStringExtra("post_reply");
        // The extra must be a HashSet<String>; it is copied into a list so the ArrayAdapter can
        // index it.
        if (getIntent().getSerializableExtra("post_nicknames") != null) {
            nicknames = new ArrayList<>(((HashSet<String>) getIntent().getSerializableExtra("post_nicknames")));
        }
        // The post being commented on, used only in the comment branch of publish. It defaults to
        // 0.
        postId = getIntent().getIntExtra("post_id", 0);
        switch (type) {
            case 0:
                title.setText(R.string.Write_your_post);
                languageLayout.setVisibility(View.VISIBLE);
                break;
            case 1:
                title.setText(R.string.Write_your_comment);
                languageLayout.setVisibility(View.GONE);
                break;
        }
        languageView.setText(prefs.getPostLocale().getDisplayLanguage());
        findViewById(R.id.write_post_back).setOnClickListener(v -> onBackPressed());

        playerView = ((PlayerView) findViewById(R.id.video_view));
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_button);
        // The fullscreen control is hidden, so the preview stays inside this screen.
        fullscreenButton.setVisibility(View.GONE);
        // A single player is built per activity. selectedFile reuses it and onDestroy releases it.
        player = new SimpleExoPlayer.Builder(this)
                .build();
        playerView.setPlayer(player);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) playerView.getLayoutParams();
        // Gives the player half the screen height; e.g. on a 2000 px screen the preview is 1000 px
        // tall.
        layoutParams.height = (int) (DisplayUtils.getScreenHeight() / 2.0F);
        playerView.setLayoutParams(layoutParams);
        // Used by selectedFile to turn a local file URI into a progressive media source.
        mediaSourceFactory =
                new com.google.android.exoplayer2.upstream.DefaultDataSourceFactory(this, Util.getUserAgent(this, getString(R.string.app_name)));
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Link previews run only when no image came in the intent. A YouTube thumbnail
                // takes priority; otherwise the first URL in the text is tried as a page image.
                if (imageLink == null || imageLink.isEmpty()) {
                    String link = findYoutubeThumbnail(s.toString());
                    Log.d("sss", "onTextChanged: " + link);
                    if (link != null) {
                        Log.d("sss", "onTextChanged: not null " + link);
                        imageView.setVisibility(View.VISIBLE);
                        if (player != null) player.stop();
                        // The thumbnail replaces any video or GIF file. bitmap is left as it is,
                        // and submit still prefers it.
                        file = null;
                        isVideo = false;
                        playerView.setVisibility(View.GONE);
                        // Reset before loading, so imageUrl is only non-null once this link's
                        // thumbnail has actually loaded.
                        imageUrl = null;
                        ImageLoader.with(WritePostActivity.this)
                                .load(link)
                                .centerCrop()
                                .listener(new RequestListener<Drawable>() {

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                                        imageUrl = link;
                                        return false;
                                    }

                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // On failure the preview is hidden and nothing from this
                                        // link will be published.
                                        imageUrl = null;
                                        imageView.setImageDrawable(null);
                                        imageView.setVisibility(View.GONE);
                                        imageLink = null;
                                        return false;
                                    }
                                })
                                .into(imageView);
                    } else {
                        Log.d("sss", "onTextChanged: null " + link);
                        showLinkPreview(s.toString());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        if (nicknames != null && nicknames.size() > 0) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.text_item, nicknames);
            // A threshold of 1 shows nickname suggestions from the first typed character.
            editText.setThreshold(1);
            editText.setAdapter(adapter);
        }

        if (postReply != null && !postReply.isEmpty()) {
            // For example, a reply to "user1" starts the text as "@user1". Since the watcher is
            // already attached, this text also passes through the link preview logic.
            editText.setText(String.format("@%s", postReply));
        }
        chooseImage.setOnClickListener(v -> {
            // restrictDoubleTap blocks a second tap from opening the picker twice.
            if (!restrictDoubleTap()) {
                if (imageView != null)
                    com.bumptech.glide.Glide.with(this).clear(imageView);
                selectImage(false, prefs.getAccount().getRank(), true);
            }
        });
        drawMeme.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                if (imageView != null)
                    com.bumptech.glide.Glide.with(this).clear(imageView);
                // The flag asks DrawActivity to return its image, which onActivityResult handles
                // under request 1231.
                startActivityForResult(
                        new Intent(this, com.solvonex.memasik.activity.DrawActivity.class)
                                .putExtra("activity_result", true),
                        1231
                );
            }
        });
        publish.setOnClickListener(v -> submit());
        languageView.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                openLanguagePicker();
            }
        });

        // A passed-in image is loaded the same way as a drawing result: bitmap is filled only when
        // loading succeeds.
        if (imageLink != null) {
            imageView.setVisibility(View.VISIBLE);
            textOnImage = getIntent().getStringExtra("words");
            ImageLoader.with(this)
                    .asBitmap()
                    .load(UrlUtils.toImageSource(imageLink))
                    .listener(new RequestListener<Bitmap>() {

                        @Override
                        public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                            bitmap = resource;
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(imageView);
        }

        // Prepares the progress UI used by showProgress and hideProgress in submit and publish.
        setupProgress();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player frees its decoder and media resources when the screen closes.
        if (player != null) player.release();
        super.onDestroy();
    }

    private void showLinkPreview(String content) {
        // Only the first extracted URL is considered, and only if URLUtil.isValidUrl accepts it.
        if (content == null || content.isEmpty()) return;
        ArrayList<String> links = UrlUtils.extractUrls(content);
        if (links == null || links.size() == 0 || !URLUtil.isValidUrl(links.get(0))) return;
        imageView.setVisibility(View.VISIBLE);
        com.bumptech.glide.Glide.with(this)
                .load(links.get(0))
                .listener(new RequestListener<Drawable>() {

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        // The link becomes the publishable imageUrl only after Glide has loaded it
                        // into the view.
                        imageUrl = links.get(0);
                        return false;
                    }

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        imageUrl = null;
                        imageView.setImageDrawable(null);
                        imageView.setVisibility(View.GONE);
                        imageLink = null;
                        return false;
                    }
                })
                .into(imageView);

    }

    private String findYoutubeThumbnail(String content) {
        // Every extracted URL is checked, and the last YouTube URL with a matching ID wins. A
        // YouTube URL without a match leaves any earlier result in place.
        if (content == null || content.isEmpty()) return null;
        ArrayList<String> links = UrlUtils.extractUrls(content);
        String link = null;
        for (String url : links
        ) {
            if (url.contains("youtube.com") || url.contains("youtu.be")) {
                String id = null;
                // The lookbehind takes the characters after "watch?v=", "/videos/", "/embed/" or
                // "youtu.be/" up to the first &, # or ?. For example, "youtu.be/abc123?t=5" gives
                // "abc123".
                String pattern = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
                Pattern compiledPattern = Pattern.compile(pattern);
                Matcher matcher = compiledPattern.matcher(url);

                if (matcher.find()) {
                    id = matcher.group();
                    // The ID is placed into the YouTube thumbnail image path.
                    link = "https://img.youtube.com/vi/" + id + "/0.jpg";
                }
            }
        }
        return link;
    }

    private void submit() {
        // A user who is not signed in is sent to sign in under request 4334, and nothing is
        // uploaded.
        if (!checkSignedIn(prefs, 4334)) {
            return;
        }
        showProgress(1);
        // The order is bitmap, then file, then imageUrl. A bitmap goes to "made-by-users/", a
        // video file to "videos/", and any other file to "gifs/". Each callback passes the
        // uploaded link to publish.
        if (bitmap != null) {
            uploadImage(bitmap, "made-by-users/", (url) -> publishUploaded(url));
        } else if (file != null) {
            if (isVideo) {
                uploadFile(file, "videos/", (url) -> publishUploaded(url));
            } else {
                uploadFile(file, "gifs/", (url) -> publishUploaded(url));
            }
        } else {
            // With no local media, imageUrl is passed as it is, and it may be null. publish then
            // decides whether the post or comment is allowed without media.
            publishUploaded(imageUrl);
        }

    }

    /**
     * Passes the device's default locale as "current_language". The chosen locale comes back under
     * request 4234.
     */
    private void openLanguagePicker() {
        startActivityForResult(
                new Intent(this, LanguageActivity.class)
                        .putExtra("current_language", Locale.getDefault()),
                4234
        );
    }

    private void publishUploaded(String link) {
        // The first attempt never pays; paying happens only through the retry in the posting-limit
        // dialog.
        publish(link, false);
    }

    private void publish(String link, boolean payForMemecoins) {
        // A post needs media. A null or empty link hides the progress and shows the empty-canvas
        // message.
        if (type == 0) {
            if (link == null || link.isEmpty()) {
                hideProgress();
                toast(getString(R.string.The_canvas_is_empty));
                return;
            }
            // Called again here because the paid retry reaches publish after error had already
            // hidden the progress.
            showProgress(1);
            Post post = new Post();
            if (isVideo) {
                post.setVideoLink(link);
            } else {
                post.setImageLink(link);
            }
            post.setTextOnImage(textOnImage);
            post.setDescription(editText.getText().toString());
            post.setLanguage(prefs.getPostLocale().getLanguage());
            getRequestManager().createPost(prefs.getAccount().getToken(), post, payForMemecoins, new LogListener<String>(String.class) {
                @Override
                public void response(String message) {
                    AnalyticsLogger.logEvent(WritePostActivity.this, "POST_ON_THE_WALL_SUCCESS");
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void error(VolleyError error, String errorCode) {
                    hideProgress();
                    // errorCode selects the handling. "hourly_posting_limit" reads "need" from the
                    // error and substitutes it for %n, e.g. need 3 replaces %n with "3".
                    // Confirming calls publish again with the same link and payForMemecoins set to
                    // true, so nothing is uploaded again.
                    switch (errorCode) {
                        case "hourly_posting_limit":
                            int need = getErrorInt(error, "need");
                            AnalyticsLogger.logEvent(WritePostActivity.this, "show_dialog_limit_exceeded_dialog");
                            DialogHelper.showConfirmDialog(WritePostActivity.this,
                                    getString(R.string.You_exceeded).replace("%n", need + ""),
                                    getString(R.string.Pay_str),
                                    b -> {
                                        AnalyticsLogger.logEvent(WritePostActivity.this, "pay_for_publishing_post");
                                        publish(link, true);
                                    },
                                    b -> {
                                    });
                            break;
                        case "not_enough_memecoins":
                            toast(getString(R.string.not_enough_memecoins));
                            break;
                        default:
                            ErrorHandler.handleError(WritePostActivity.this, error);
                            break;
                    }
                }

            });
        } else {
            // A comment needs either a non-null link or non-blank text. The text is sent trimmed.
            if (link == null && editText.getText().toString().trim().isEmpty()) {
                toast(getString(R.string.The_comment_is_empty));
                hideProgress();
                return;
            }
            showProgress(1);
            Comment comment = new Comment(editText.getText().toString().trim());
            comment.setImageLink(link);
            getRequestManager().comment(prefs.getAccount().getToken(), comment, postId, new LogListener<Post>(Post.class) {
                @Override
                public void response(Post post) {
                    AnalyticsLogger.logEvent(WritePostActivity.this, "COMMENT");
                    setResult(RESULT_OK);
                    finish();
                }

                @Override
                public void error(VolleyError error, String s) {
                    hideProgress();
                    // Only the "blocked user" code gets its own message; every other failure goes
                    // to noInternet.
                    if (("blocked user").equals(getErrorCode(error))) {
                        toast(getString(R.string.The_user_blocked_you));
                    } else {
                        noInternet();
                    }
                }
            });
        }
    }
}
