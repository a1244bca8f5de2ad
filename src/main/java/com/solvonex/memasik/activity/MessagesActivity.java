/*
 * Shows a chat with one other account. Messages are loaded page by page into a reversed
 * RecyclerView, with the newest at list index 0 and drawn at the bottom. Text or image messages
 * can be sent, and the user's own messages can be edited. The screen also blocks, unblocks,
 * reports and archives the dialog, and inserts messages arriving through a local "IntentMessage"
 * broadcast. MessageViewHolder renders each row and asks for the next page when the oldest row
 * binds. It sends row actions back through the adapter listener, which branches on the data type
 * and a code: null loads the next page, Boolean blocks, -10 edits, -405 opens the image viewer and
 * a String shows the empty prompt. The click handlers and network callbacks share state in the
 * fields: the adapter list, the end-of-paging flag, the edit-mode pair and the pending image.
 */
package com.solvonex.memasik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.request.UserMessage;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.MessagesDialogResponse;
import com.solvonex.memasik.api.response.MessagesResponse;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.view.FlexboxLayout;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import app.api.mapper.ImageStore;
import app.api.mapper.ItemClickListener;
import app.api.mapper.LinkTouchMovementMethod;
import app.api.mapper.MediaScanCallback;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;
import app.notification.ImageOverlayView;
import storage.AppPreferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MessagesActivity extends BaseActivity implements BaseActivity.CaptureListener {
    /**
     * Request code used to start DrawActivity; onActivityResult accepts an image result only under
     * this code.
     */
    private static final int CREATE_MEME_MESSAGE = 1829;
    private SwipeRefreshLayout swipeRefresh;
    private TextView tvName;
    private EditText etMessage;
    private ImageView ivProfile, ivDots, ivSend, ivRemove, ivGallery, ivImage;
    private AppPreferences prefs;
    private BindAdapter adapter;
    /**
     * Page size for getMessages. A page that yields fewer than this many visible messages marks
     * the end of the history.
     */
    private int limit = 20;
    /**
     * Stays -1 until it is given in the intent or read from the first loaded dialog. deleteDialog
     * does nothing while it is negative.
     */
    private long dialogId = -1;
    private AccountResponse accountResponse;
    private View replyView;
    private ImageView ivReplyClose;
    /**
     * JPEG bytes produced by compress for the image being prepared.
     */
    private byte[] data;
    /**
     * Image waiting to be sent. While it is non-null, the send button uploads it instead of
     * sending text.
     */
    private Bitmap bitmap;
    private ProgressBar progressBar;
    private RelativeLayout rlImage;
    /**
     * Time at which the signed-in user archived this dialog. Messages created at or before it are
     * filtered out, and null means nothing is filtered.
     */
    private String archive = null;
    /**
     * Set once a short page arrives, so binding the oldest row stops requesting more pages; reload
     * clears it.
     */
    private boolean noMoreDialogs = false;
    /**
     * True when a dialog_id came with the intent. It picks the analytics event for sending and
     * adds Report to the dots menu.
     */
    private boolean fromDialogs = false;
    private View firstMessageView;
    /**
     * Message being edited. It is used only while editMessage is true and is cleared after a
     * successful update.
     */
    private UserMessage editableMessage;
    /**
     * While true, the send button saves an edit to editableMessage instead of sending a new
     * message.
     */
    private boolean editMessage = false;

    /**
     * Receives pushed messages. A message is added only when it comes from the account this chat
     * is open with, and only after the adapter exists.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final long accountId = Long.valueOf(intent.getStringExtra("account_id"));

                if (accountResponse != null && accountResponse.getId() == accountId && adapter != null) {
                    // A non-empty link counts as a media message for analytics; anything else
                    // counts as text.
                    if (intent.getStringExtra("link") != null && !intent.getStringExtra("link").isEmpty()) {
                        AnalyticsLogger.logEventWithParams(MessagesActivity.this, "receive_message", "content_type", "media");
                    } else {
                        AnalyticsLogger.logEventWithParams(MessagesActivity.this, "receive_message", "content_type", "text");
                    }
                    // The message is inserted at index 0 because the layout is reversed, so index
                    // 0 is the newest message at the bottom of the screen.
                    adapter.getList().add(0,
                            new UserMessage(
                                    accountId,
                                    intent.getStringExtra("text"),
                                    intent.getStringExtra("link"),
                                    intent.getStringExtra("createdAt")));

                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Report type for a single message; the same value is passed literally to showReportDialog
     * when reporting a message.
     */
    public static final int REPORT_MESSAGE = 3;

    /**
     * Compresses to JPEG at quality 100 first. While the result is over 150 KiB (153600 bytes),
     * each pass multiplies quality by 0.9 and truncates it, scales both sides to 80%, and
     * compresses again. For example, quality goes 100 → 90 → 81 and a 1000x800 image goes 800x640
     * → 640x512. The final bytes are decoded again, so the preview and the bitmap that gets sent
     * both show the compressed image.
     */
    private void compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        data = out.toByteArray();

        if (data.length > 1024 * 150) {

            while (data.length > 1024 * 150) {
                final int height = bitmap.getHeight();
                final int width = bitmap.getWidth();

                quality = (int) (quality * 0.9);

                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The new scaled bitmap replaces only the local parameter; the field bitmap is set
                // later by showImage.
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (width * 0.80f), (int) (height * 0.80f), false);

                out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);

                data = out.toByteArray();
            }

        }

        showImage(BitmapFactory.decodeByteArray(data, 0, data.length));

    }

    /**
     * Resets paging and loads page 0 again. getMessages clears the list once more when offset 0
     * returns, which also drops anything inserted meanwhile.
     */
    private void reload() {
        adapter.clearList();
        noMoreDialogs = false;
        getMessages(0);
    }

    /**
     * Drops the pending image and brings back the text input. It runs after a successful send and
     * when the remove icon is tapped.
     */
    private void removeImage() {
        data = null;
        bitmap = null;
        ivImage.setImageDrawable(null);
        rlImage.setVisibility(View.GONE);
        etMessage.setVisibility(View.VISIBLE);
    }

    /**
     * A null bitmap, such as one that failed to decode, is ignored. Otherwise it becomes the
     * pending image and replaces the text input, because a message carries either text or an
     * image.
     */
    private void showImage(Bitmap bitmap) {
        if (bitmap != null) {
            this.bitmap = bitmap;
            progressBar.setVisibility(View.GONE);
            etMessage.setVisibility(View.GONE);
            rlImage.setVisibility(View.VISIBLE);
            ivImage.setImageBitmap(bitmap);

            hideKeyboardFrom(MessagesActivity.this, etMessage);
        }
    }

    /**
     * Informs the user after a block triggered from a report dialog. The only button is OK and it
     * does nothing.
     */
    private void userBlock(){
        Dialogs.showTitleDialog(
                this,
                getString(R.string.user_blocked),
                getString(R.string.you_can_unblock_user_in_settings),
                null,
                getString(R.string.OK),
                null,
                result -> {}, null);
    }

    /**
     * Archives the dialog on the server rather than deleting messages. On success it returns
     * archive=true and the dialog id to the caller and finishes. On error it only hides the
     * progress indicator.
     */
    public void deleteDialog(){

        if (dialogId < 0)
            return;

        showProgress();

        if (getRequestManager() != null && accountResponse != null)
            getRequestManager().archiveDialog(prefs.getAccount().getToken(), dialogId,
                    new LogListener<WrappedResponse>(WrappedResponse.class) {
                        @Override
                        public void response(WrappedResponse response) {
                            setResult(Activity.RESULT_OK, new Intent().putExtra("archive", true).putExtra("id", dialogId));
                            finish();
                        }

                        @Override
                        public void error(VolleyError error, String message) {
                            hideProgress();
                        }
                    }
            );
    }

    /**
     * Loads one page of up to limit messages starting at offset, where offset is the number of
     * messages already in the adapter. Without an account, it only stops the progress and refresh
     * indicators.
     */
    public void getMessages(int offset){

        if (accountResponse == null) {
            hideProgress();
            swipeRefresh.setRefreshing(false);
            return;
        }

        if (getRequestManager() != null)
            getRequestManager().getMessages( prefs.getAccount().getToken(), accountResponse.getId(), "", limit, offset,
                    new LogListener<MessagesDialogResponse>(MessagesDialogResponse.class) {

                        @Override
                        public void error(VolleyError error, String message) {
                            adapter.notifyDataSetChanged();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                            NetworkErrorHandler.showErrorToast(MessagesActivity.this, error);
                        }

                        @Override
                        public void response(MessagesDialogResponse response) {

                            if (response != null && response.getDialog() != null) {

                                MessagesResponse mdr = response.getDialog();

                                // Each side of the dialog has its own archive time, so the one for
                                // the signed-in account is chosen by checking whether it is
                                // account 1 or account 2.
                                if (mdr.getAccount_1_id() == prefs.getAccount().getId())
                                    archive = mdr.getArchived_1_at();
                                else
                                    archive = mdr.getArchived_2_at();

                                dialogId = mdr.getId();

                                List<UserMessage> messages = new ArrayList<>();

                                if (mdr.getMessages() != null) {
                                    for (UserMessage message : mdr.getMessages()) {
                                        if (archive != null) {
                                            // Only messages created strictly after the archive
                                            // time are kept.
                                            if (MemeUtils.parseIsoDate(message.getCreatedAt()) > MemeUtils.parseIsoDate(archive))
                                                messages.add(message);
                                        } else {
                                            messages.add(message);
                                        }
                                    }
                                }
                                // The count is taken after filtering, so a full page that is
                                // partly older than the archive time also ends paging. For
                                // example, with limit 20, if 20 messages come back and 5 predate
                                // the archive time, 15 are kept and noMoreDialogs becomes true.
                                if (messages.size() == 0 || messages.size() < limit) {
                                    noMoreDialogs = true;
                                    // The prompt to write a first message appears only when
                                    // nothing is loaded at all.
                                    if (adapter.getList().size() == 0 && messages.size() == 0) {
                                        firstMessageView.setVisibility(View.VISIBLE);
                                    }
                                } else
                                    firstMessageView.setVisibility(View.GONE);

                                // A page-0 load replaces the list, so a refresh shows the server's
                                // current state.
                                if (offset == 0) {
                                    adapter.clearList();
                                }

                                // The page is appended only if the list still has exactly offset
                                // items. A page requested at offset 20 is dropped if a broadcast
                                // or send has since made the list 21 long, which also keeps
                                // duplicate requests for the same offset from adding rows twice.
                                if (adapter.getList().size() == offset){
                                    adapter.getList().addAll(adapter.getList().size(), messages);
                                    adapter.notifyDataSetChanged();
                                }

                                if (noMoreDialogs) adapter.notifyDataSetChanged();

                            } else {
                                // A response without a dialog means no conversation exists yet, so
                                // the write-first-message prompt is shown.
                                firstMessageView.setVisibility(View.VISIBLE);
                            }

                            hideProgress();

                            swipeRefresh.setRefreshing(false);
                        }
                    });
    }

    /**
     * Clears focus first, then hides the soft keyboard using the view's window token. The hide
     * step is skipped if the input service is unavailable.
     */
    public void hideKeyboardFrom(Context context, View view) {
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            // DrawActivity returns a file path under the "image" extra. That file is decoded and
            // shown directly, without going through compress.
            if (requestCode == CREATE_MEME_MESSAGE && data.getStringExtra("image") != null) {

                Bitmap bitmap = BitmapFactory.decodeFile(data.getStringExtra("image"));
                this.bitmap = bitmap;

                showImage(bitmap);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (adapter != null && adapter.getList() != null && adapter.getList().size() > 0) {
            // Hands the newest message, at index 0, back to the caller as last_message so it can
            // update its preview. Nothing is set when the list is empty.
            setResult(Activity.RESULT_OK, new Intent().putExtra("last_message", (UserMessage) adapter.getList().get(0)));
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_messages);

        prefs = new AppPreferences(this);
        // Counts one more opening of a chat in preferences.
        prefs.incrementMessageOpenCount();

        if (getIntent() != null){
            // The other account comes as a serialized extra. A dialog_id extra means the screen
            // was opened from the dialog list.
            accountResponse = (AccountResponse) getIntent().getSerializableExtra("account");
            dialogId = getIntent().getLongExtra("dialog_id", -1);

            if (dialogId > -1) {
                fromDialogs = true;
            }

        }

        tvName = (TextView) findViewById(R.id.message_name);
        rlImage = (RelativeLayout) findViewById(R.id.rl_image);
        etMessage = (EditText) findViewById(R.id.message_text);
        ivSend = (ImageView) findViewById(R.id.send_message);
        ivProfile = (ImageView) findViewById(R.id.message_profile_image);
        ivDots = (ImageView) findViewById(R.id.messages_dots);
        ivGallery = (ImageView) findViewById(R.id.gallery);
        ivImage = (ImageView) findViewById(R.id.message_image);
        ivRemove = (ImageView) findViewById(R.id.iv_remove);
        progressBar = (ProgressBar) findViewById(R.id.progress_image);
        replyView = findViewById(R.id.reply_cl);
        ivReplyClose = (ImageView) findViewById(R.id.iv_reply_close);
        firstMessageView = findViewById(R.id.cl_write_first_message);

        // Registers this activity so that images captured by the camera or gallery helpers arrive
        // in onCapture.
        setCapturerListener(this);

        // Closing the reply bar also leaves edit mode and empties the input.
        ivReplyClose.setOnClickListener(view -> {
            replyView.setVisibility(View.GONE);
            editMessage = false;
            etMessage.setText("");
        });

        tvName.setOnClickListener(v -> {
            if (accountResponse != null)
                startActivity(new Intent(this,
                        ProfileFragmentActivity.class).putExtra("account", accountResponse));
        });

        ivProfile.setOnClickListener(v -> {
            if (accountResponse != null)
                startActivity(new Intent(this,
                        ProfileFragmentActivity.class).putExtra("account", accountResponse));
        });

        ivSend.setOnClickListener(v -> {

            // While the account's mute time is still in the future, only the muted dialog appears
            // and nothing is sent or edited.
            if (prefs.getAccount().getMuteUntil() != null && MemeUtils.parseIsoDate(prefs.getAccount().getMuteUntil()) > System.currentTimeMillis()){
                Dialogs.showMutedDialog(this, new ResponseCallback<Boolean>() {
                    @Override
                    public void onResponse(Boolean given) {

                    }
                }, false);
            } else if (!editMessage) {
                String eventType;
                if (bitmap != null) {
                    eventType = "media";
                } else {
                    eventType = "text";
                }
                if (fromDialogs) {

                    AnalyticsLogger.logEventWithParams(MessagesActivity.this, "Send_message", "content_type", eventType);

                } else {

                    AnalyticsLogger.logEventWithParams(MessagesActivity.this, "send_message_profile", "content_type", eventType);

                }


                // An image is uploaded first; the returned link is then sent as a message with no
                // text through createImage.
                if (bitmap != null){
                    progressBar.setVisibility(View.VISIBLE);

                    uploadImage(bitmap, "messages/", link -> createImage((String) link));
                } else {
                    sendUserMessage(etMessage.getText().toString().trim(), null);
                }
            } else {

                // The new text is written into the message object before the request, and the old
                // text is kept so editMessage can put it back if the request fails.
                String savedText = editableMessage.getText();
                editableMessage.setText(etMessage.getText().toString());
                editMessage(editableMessage, savedText);

            }
        });

        // Gallery options: no remove entry, level 0, no GIF or video entries, and the meme editor
        // shown.
        ivGallery.setOnClickListener(v -> selectImageForMessage(
                false,
                0,
                false,
                false,
                true));

        ivRemove.setOnClickListener(v -> removeImage());

        findViewById(R.id.messages_back).setOnClickListener(v -> onBackPressed());

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.messages_refresh);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.messages_recycler_view);

        LinearLayoutManager llm = new LinearLayoutManager(this);

        // Reverse layout puts list index 0 at the bottom, which matches inserting new messages at
        // index 0.
        llm.setReverseLayout(true);

        recyclerView.setLayoutManager(llm);

        // The adapter maps UserMessage items to MessageViewHolder rows. setData stores the
        // preferences, activity, analytics and account so that bind can fetch them by class.
        if (adapter == null) {
            adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {

                    binders.add(new Binder(UserMessage.class, MessageViewHolder.class, R.layout.item_message));

                    return binders;
                }
            };
            adapter.setData(prefs, this, firebaseAnalytics, accountResponse);
        }

        recyclerView.setAdapter(adapter);

        adapter.setListener((data, event) -> {

            // Null data comes from binding the oldest row and requests the next page unless the
            // end was reached.
            if(data == null && !noMoreDialogs){
                getMessages(adapter.getList().size());
            } else if (data instanceof Boolean) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "block_dialog");
                // Reached from the block offer after reporting a message. It copies the server's
                // blocked flag into the local account, then shows the blocked dialog and redraws.
                getRequestManager().blockUser(prefs.getAccount().getToken(), accountResponse.getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void response(AccountResponse response) {
                        if (accountResponse != null) {
                            if (response != null) {
                                accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                            }
                        }
                        userBlock();
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void error(VolleyError error, String message) {
                        NetworkErrorHandler.showErrorToast(MessagesActivity.this, error);
                    }
                });
            } else if(data instanceof UserMessage && event == -10) {
                UserMessage message = (UserMessage) data;
                editableMessage = message;
                replyView.setVisibility(View.VISIBLE);
                etMessage.setText(message.getText());
                etMessage.requestFocus();
                etMessage.setSelection(etMessage.length());
                editMessage = true;
            } else if(data instanceof UserMessage && event == -405 ) {
                UserMessage message = (UserMessage) data;

                ImageOverlayView overlayView = new ImageOverlayView(this);
                com.stfalcon.imageviewer.StfalconImageViewer<UserMessage> dialog = new com.stfalcon.imageviewer.StfalconImageViewer.Builder<UserMessage>(this, Arrays.asList(message),
                        (imageView, image) ->
                        com.solvonex.memasik.images.ImageLoader.with(this).load(((UserMessage)image).getLink()).centerCrop().into(imageView))
                    .withOverlayView(overlayView)
                    .build();
                // The viewer is not shown once the activity is finishing.
                if (!this.isFinishing()){
                    dialog.show();
                }
                // The overlay signals with a Boolean when the viewer should close.
                overlayView.setListener(new ResponseCallback<Object>() {
                    @Override
                    public void onResponse(Object given) {
                        if (given instanceof Boolean) {
                            dialog.dismiss();
                        }
                    }
                });
            } else if(data instanceof String){
                firstMessageView.setVisibility(View.VISIBLE);
            }
        });

        // The first load starts only when the other account is known; without it, only
        // pull-to-refresh can call getMessages, and getMessages returns at once.
        if (accountResponse != null){

            // A null nickname is shown as a deleted profile.
            if (accountResponse.getNickname() == null) {
                tvName.setText(R.string.Deleted_profile);
            } else {
                tvName.setText(accountResponse.getNickname());
            }

            // The profile image is replaced by the default for banned accounts or when none is
            // set.
            if (accountResponse != null && accountResponse.getProfileImage() != null && !accountResponse.isBanUntilNow()){
                com.solvonex.memasik.images.ImageLoader.with(ivProfile).load(accountResponse.getProfileImage()).centerCrop().apply(RequestOptions.circleCropTransform()).into(ivProfile);
            } else {
                ivProfile.setImageResource(R.drawable.profile_big_default);
            }

            showProgress();
            getMessages(0);
        }

        swipeRefresh.setOnRefreshListener(() -> {
            showProgress();
            reload();
        });

        // The menu offers Block or Unblock depending on the current blocked flag, always offers
        // Delete dialog, and adds Report only when opened from the dialog list.
        ivDots.setOnClickListener(view -> {
            List<Pair<String, Integer>> list = new ArrayList<>();
            if (!accountResponse.isBlockedByYou()) {
                list.add(new Pair<>(getString(R.string.Block_user), R.drawable.ic_block));
            } else {
                list.add(new Pair<>(getString(R.string.Unblock_user), R.drawable.ic_block));
            }

            list.add(new Pair<>(getString(R.string.Delete_dialog), R.drawable.ic_delete_trash));

            if (fromDialogs) {
                list.add(new Pair<>(getString(R.string.Report_str), R.drawable.ic_report));
            }

            Dialogs.showBottomPairMenu(this, given -> {

                String chosen = (String)given;

                // The branches compare the chosen label text with the same string resources used
                // to build the menu.
                if(chosen.equals(getString(R.string.Delete_dialog))) {
                    AnalyticsLogger.logSimpleEvent(this, "remove_dialog");
                    deleteDialog();
                } else if(chosen.equals(getString(R.string.Report_str) )){
                    if (fromDialogs) {
                        // Report type 2 is used together with the dialog id, unlike the
                        // per-message report.
                        Dialogs.showReportDialog(this, prefs.getAccount().getToken(), (int) dialogId, 2,
                                callback -> {});
                    }
                } else if(chosen.equals(getString(R.string.Block_user))) {
                    AnalyticsLogger.logSimpleEvent(this, "block_dialog");
                    // After blocking, the local blocked flag is taken from the server response, so
                    // the next menu shows Unblock.
                    getRequestManager().blockUser(prefs.getAccount().getToken(), accountResponse.getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            if (accountResponse != null) {
                                if (response != null) {
                                    accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                                }
                            }
                            toast(getString(R.string.The_user_is_blocked));
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void error(VolleyError error, String message) {
                            NetworkErrorHandler.showErrorToast(MessagesActivity.this, error);
                        }
                    });

                } else if (chosen.equals(getString(R.string.Unblock_user))) {
                    AnalyticsLogger.logSimpleEvent(this, "unblock_dialog");
                    getRequestManager().unblockUser(prefs.getAccount().getToken(), accountResponse.getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                        @Override
                        public void response(AccountResponse response) {
                            if (accountResponse != null) {
                                if (response != null) {
                                    accountResponse.setIsBlockedByYou(response.isBlockedByYou());
                                }
                            }
                            toast(getString(R.string.The_user_is_unblocked));
                            adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void error(VolleyError error, String message) {

                        }
                    });
                }
            }, list.toArray(new Pair[list.size()]));
        });

        // MemasikNotificationService sends "IntentMessage" through the LocalBroadcastManager, so
        // the receiver is registered there.
        IntentFilter filter = new IntentFilter("IntentMessage");
        // It is registered on LocalBroadcastManager here and unregistered in onDestroy, so it only
        // receives while the activity exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, filter);


    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }

    /**
     * Builds a chooser in this order: optional meme editor, camera, gallery, optional GIF and
     * video, optional remove, and Cancel. GIF is greyed out below level 7 and video below level
     * 10. They stay listed, but choosing them below those levels only shows the minimum-level
     * dialog. Video appears only when txg is set and disable_gif is not.
     */
    public void selectImageForMessage(boolean delete, int clevel_id, boolean txg, boolean disable_gif, boolean metachan){

        String meme_redactor_label_str = this.getResources().getString(R.string.meme_redactor);
        String take_photo_label_str = this.getResources().getString(R.string.Take_a_photo);
        String select_from_gallery_label_str = this.getResources().getString(R.string.Gallery_str);
        Spannable select_gif = new SpannableString(this.getResources().getString(R.string.Gif_str));
        Spannable select_video = new SpannableString(this.getResources().getString(R.string.Video_str));
        String remove_photo_label_str = this.getResources().getString(R.string.Remove_Photo);
        final String cancel_str = this.getResources().getString(R.string.Cancel_str);

        if(clevel_id < 7) {
            select_gif.setSpan(new ForegroundColorSpan(0xFF888888), 0, select_gif.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(clevel_id < 10){
            select_video.setSpan(new ForegroundColorSpan(0xFF888888), 0, select_video.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        final List<CharSequence> options = new ArrayList<> ();

        if (metachan) {
            options.add(meme_redactor_label_str);
        }
        options.add(take_photo_label_str);
        options.add(select_from_gallery_label_str);
        if (txg) {
            options.add(select_gif);

            if (!disable_gif) {
                options.add(select_video);
            }
        }

        if(delete){
            options.add(remove_photo_label_str);
            options.add(cancel_str);
        } else {
            options.add(cancel_str);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(MessagesActivity.this);
        builder.setItems(options.toArray(new CharSequence[options.size()]), (dialog, which) -> {
            // The tapped entry is matched by comparing it with the label objects that were added
            // to options.
            if(options.get(which).equals(meme_redactor_label_str)) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "export_draw_click");
                startActivityForResult(new Intent(MessagesActivity.this, DrawActivity.class)
                        .putExtra("create_meme_for_message", true), CREATE_MEME_MESSAGE);
            } else if (options.get(which).equals(take_photo_label_str)) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "base_take_photo");
                takeAPhoto();
            } else if (options.get(which).equals(select_from_gallery_label_str)) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "base_add_photo");
                takeFromGallery();
            } else if(options.get(which).equals(select_gif)) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "base_add_gif");
                if(clevel_id >= 7)
                    takeFromGallery("image/gif");
                else
                    Dialogs.showMessageDialog(
                            this,
                            this.getResources().getString(R.string.Minimal_level_requirements, 7),
                            onCancel -> {},
                            false).setCancelable(true);
            } else if(options.get(which).equals(select_video)) {
                AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "base_add_video");
                if(clevel_id >= 10)
                    takeFromGallery("video/*");
                else
                    Dialogs.showMessageDialog(
                            this,
                            this.getResources().getString(R.string.Minimal_level_requirements, 10),
                            onCancel -> {},
                            false).setCancelable(true);
            } else if(options.get(which).equals(remove_photo_label_str)) {
                // Remove hands a null capture to the base class.
                capturedBitmap(null);
            } else if(options.get(which).equals(cancel_str)) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * With a link, the text is forced empty so the message is image-only. Without one, the input
     * is cleared before sending. A message with neither text nor link is not sent.
     */
    public void sendUserMessage(String text, String link) {

        if (link != null){
            text = "";
        } else {
            etMessage.setText("");
        }

        if ((text == null || text.isEmpty()) && (link == null || link.isEmpty()))
            return;

        if (getRequestManager() != null && accountResponse != null)
            getRequestManager().sendMessage(prefs.getAccount().getToken(),
                    new UserMessage(link, accountResponse.getId(), text),
                    new LogListener<MessagesResponse>(MessagesResponse.class) {
                        @Override
                        public void error(VolleyError error, String message) {
                            hideProgress();
                            progressBar.setVisibility(View.GONE);
                            String errorCode = LogListener.getErrorCode(error);
                            // The server error code decides the toast: a block by the other user
                            // and the hourly limit have their own messages, and anything else is
                            // treated as no connection.
                            if ("blocked user".equals(errorCode)) {
                                toast(getString(R.string.The_user_blocked_you));
                            } else if ("hour_dialogs_limit_exceed".equals(errorCode)) {
                                toast(getString(R.string.Messages_limit_exeeded));
                            } else {
                                noInternet();
                            }
                        }

                        @Override
                        public void response(MessagesResponse response) {
                            progressBar.setVisibility(View.GONE);
                            // The pending image is cleared once the server accepts the message.
                            removeImage();

                            if (response != null && response.getMessages() != null){

                                if (adapter != null) {
                                    if (response.getMessages().size() > 0) {
                                        // Only the first returned message is added, at index 0 as
                                        // the newest, and the empty prompt is hidden.
                                        adapter.getList().add(0, response.getMessages().get(0));
                                        firstMessageView.setVisibility(View.GONE);
                                        adapter.notifyDataSetChanged();
                                    }
                                }

                            } else {
                                // A response without messages makes the whole chat reload from
                                // page 0.
                                reload();
                            }

                        }
                    }
            );
    }

    private void createImage(String link){
        sendUserMessage(null, link);
    }

    /**
     * Sends the already-updated message. On failure its text is put back to savedText. Edit mode
     * ends and the chat reloads only when the response body is exactly "OK".
     */
    private void editMessage(UserMessage message, String savedText){
        getRequestManager().updateMessage(prefs.getAccount().getToken(), message.getId(), message, new LogListener<String>(String.class) {
            @Override
            public void error(VolleyError error, String er) {
                message.setText(savedText);
                NetworkErrorHandler.showErrorToast(MessagesActivity.this, error);
            }

            @Override
            public void response(String response) {

                if(response.equals("OK")) {

                    AnalyticsLogger.logSimpleEvent(MessagesActivity.this, "edit_message");

                    replyView.setVisibility(View.GONE);
                    editableMessage = null;
                    editMessage = false;
                    etMessage.setText("");
                    reload();

                }
            }
        });
    }

    @Override
    public void onCapture(Bitmap bitmap) {
        // Every captured image goes through compress before it becomes the pending image.
        compress(bitmap);
    }

    @Override
    public void onSelect(File file) {

    }

    public static class MessageViewHolder extends BindAdapter.BindViewHolder<UserMessage> {
        TextView message;
        ImageView image;
        ProgressBar progressBar;
        TextView imageDate;
        TextView date;
        LinearLayout container;
        LinearLayout imageContainer;
        TextView titleDate;
        View root;
        FlexboxLayout flexboxLayout;

        public MessageViewHolder(View itemView) {
            super(itemView);
            message = (TextView) itemView.findViewById(R.id.chat_msg);
            image = (ImageView) itemView.findViewById(R.id.chat_image);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_small);
            imageDate = (TextView) itemView.findViewById(R.id.image_date);
            date = (TextView) itemView.findViewById(R.id.date_view);
            container = (LinearLayout) itemView.findViewById(R.id.container);
            imageContainer = (LinearLayout) itemView.findViewById(R.id.image_layout);
            titleDate = (TextView) itemView.findViewById(R.id.date);
            flexboxLayout = (FlexboxLayout) itemView.findViewById(R.id.msg_layout);
            root = itemView;
        }

        // Gives classes outside this holder access to the inherited context.
        static Context contextOf(MessageViewHolder holder) {
            return holder.context;
        }

        private void setTags(final BaseActivity activity, final AppPreferences prefs, TextView tv, final String s, int color) {
            SpannableString ss = new SpannableString(s);

            int startIndexOfLink = -1;
            for(int i = 0; i < s.length(); i++)
            {
                if(s.charAt(i) == '@')
                {
                    startIndexOfLink = i;
                }
                else if(s.charAt(i) == ' ' || ( i == s.length() - 1 && startIndexOfLink != -1))
                {
                    if(startIndexOfLink != -1)
                    {
                        if(i == s.length()-1)
                            i++; // case for if the tag is the last word and there is no space after it

                        final String tag = s.substring(startIndexOfLink, i);
                        ss.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View widget) {
                                // Every '@' is removed from the tag to get the nickname. The
                                // profile opens only if the lookup succeeds; errors are ignored.
                                String nickname = tag.replaceAll("@","");
                                activity.getRequestManager().getAccountNickname(nickname, prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                                    @Override
                                    public void error(VolleyError error, String message) {}

                                    @Override
                                    public void response(AccountResponse response) {
                                        activity.startActivity(new Intent(
                                                activity,
                                                ProfileFragmentActivity.class)
                                                .putExtra("account", response));

                                    }
                                });

                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                // link color
                                ds.setColor(color);
                                ds.setUnderlineText(false);
                            }
                        }, startIndexOfLink, i, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        startIndexOfLink = -1;
                    }
                }
            }

            tv.setText(ss);
            // LinkTouchMovementMethod makes the spans clickable and logs each followed link with
            // the message source.
            tv.setMovementMethod(new LinkTouchMovementMethod() {
                @Override
                public void onLinkClick(String link) {
                    AnalyticsLogger.logEvent(context, "follow_link",
                            "source", "message",
                            "url", link);
                }
            });
        }

        @Override
        public void bind(UserMessage data, int position, ItemClickListener event, BindAdapter adapter) {
            AppPreferences preferences = (AppPreferences) adapter.getData(AppPreferences.class);
            BaseActivity activity = (BaseActivity) adapter.getData(BaseActivity.class);
            AccountResponse account = (AccountResponse) adapter.getData(AccountResponse.class);

            // With the reversed layout, the last index is the oldest message at the top, so it
            // always gets a date header. Other rows get a header only when their day differs from
            // the older message at position + 1.
            if (position == adapter.getList().size() - 1) {
                //Последнее сообщение
                titleDate.setText(MemeUtils.formatDayMonth(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                titleDate.setVisibility(View.VISIBLE);
            } else if (position < adapter.getList().size() - 1) {
                UserMessage nextMessage = (UserMessage) adapter.getList().get( position + 1);
                if(MemeUtils.isDifferentDay(context, MemeUtils.parseIsoDate(data.getCreatedAt()), MemeUtils.parseIsoDate(nextMessage.getCreatedAt()))) {
                    //разные дни
                    titleDate.setText(MemeUtils.formatDayMonth(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                    titleDate.setVisibility(View.VISIBLE);
                } else {
                    //в рамках одного дня
                    titleDate.setVisibility(View.GONE);
                }
            }

            // Binding the oldest row is the paging trigger: null data tells MessagesActivity to
            // load the next page.
            if (event != null && position == adapter.getList().size() - 1){
                event.onItemClick(null, position);
            }

            int textMessageColor = ContextCompat.getColor(activity, R.color.message_out_text);
            // Own messages are aligned to the end with a 40dp left margin and the "my message"
            // background. Others' messages are aligned to the start with a 40dp right margin.
            if (preferences.getAccount() != null){
                if (preferences.getAccount().getId() == data.getAccount_id()){
                    container.setGravity(Gravity.END);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                    params.setMargins((int) DisplayUtils.dpToPixels(40.0F, context), 0 , 0, 0);
                    imageContainer.setLayoutParams(params);
                    imageContainer.setBackgroundResource(R.drawable.btn_rounded_my_message_24);
                    flexboxLayout.setBackgroundResource(R.drawable.btn_rounded_my_message_24);
                    imageDate.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    date.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    message.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    textMessageColor = ContextCompat.getColor(activity, R.color.full_black);
                } else {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
                    params.setMargins(0, 0, (int) DisplayUtils.dpToPixels(40.0F, context), 0);
                    imageContainer.setLayoutParams(params);
                    container.setGravity(Gravity.START);
                    imageContainer.setBackgroundResource(R.drawable.btn_rounded_user_message_24);
                    flexboxLayout.setBackgroundResource(R.drawable.btn_rounded_user_message_24);
                    imageDate.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    date.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    message.setTextColor(ContextCompat.getColor(activity, R.color.full_black));
                    textMessageColor = ContextCompat.getColor(activity, R.color.full_black);
                }
            }

            // A text message shows the bubble with tags and gets the long-press menu from
            // MessageActionHandler.
            if (data.getText() != null) {
                imageContainer.setVisibility(View.GONE);
                flexboxLayout.setVisibility(View.VISIBLE);
                setTags(activity, preferences, this.message, data.getText(), textMessageColor);

                image.setVisibility(View.GONE);
                this.message.setVisibility(View.VISIBLE);
                flexboxLayout.setOnLongClickListener(new MessageActionHandler(this, preferences, data, activity, account, event, adapter, position));
            }

            // This runs after the text block, so a message that has both text and a non-empty link
            // is shown as an image.
            if (data.getLink() != null && !data.getLink().isEmpty()) {
                imageContainer.setVisibility(View.VISIBLE);
                flexboxLayout.setVisibility(View.GONE);
                this.message.setVisibility(View.GONE);
                image.setVisibility(View.VISIBLE);
                // listener on tap
                new com.ablanco.zoomy.Zoomy.Builder(activity)
                        .animateZooming(false)
                        .enableImmersiveMode(false)
                        .target(image)
                        .tapListener(new com.ablanco.zoomy.TapListener() {
                            @Override
                            public void onTap(View view) {
                                // A tap asks MessagesActivity, through code -405, to open the
                                // full-screen viewer.
                                event.onItemClick(data, -405);
                            }
                        })
                        .register();
                // loading imageView
                com.solvonex.memasik.images.ImageLoader.with(context).load(data.getLink()).into(image);
                // long click listeners
                imageContainer.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // The image menu lists Save, delete and copy; each chosen label is then
                        // matched below.
                        Dialogs.showBottomMessageMenu(activity, getString(R.string.Save_str), getString(R.string.delete),
                                getString(R.string.copy_str), given -> {
                            String chosen = (String) given;
                            if (chosen.equals(getString(R.string.Report_str))) {
                                Dialogs.showReportDialog(activity, preferences.getAccount().getToken(), (int) data.getId(), 3, result -> {
                                    if (account != null && !account.isBlockedByYou()) {
                                        Dialogs.showTitleDialog(activity, getString(R.string.user_report_sent), getString(R.string.want_block_user),
                                                getString(R.string.they_wont_be_able),
                                                getString(R.string.yes_block),
                                                getString(R.string.no),
                                                r -> {
                                                    if (event != null) {
                                                        event.onItemClick(true, 0);
                                                    }
                                                }, r -> {});
                                    } else {
                                        activity.toast(getString(R.string.user_report_sent));
                                    }
                                });
                            } else if (chosen.equals(getString(R.string.delete))) {
                                // On success the bound message is removed from the list. An
                                // emptied list sends "first_message" so the activity shows the
                                // empty prompt.
                                if (data.getAccount_id() == preferences.getAccount().getId()) {
                                    activity.getRequestManager().deleteMessage(preferences.getAccount().getToken(), data.getId(), new LogListener<String>(String.class) {

                                        @Override
                                        public void error(VolleyError error, String message) {
                                            NetworkErrorHandler.showErrorToast(activity, error);
                                        }

                                        @Override
                                        public void response(String response) {
                                            // The message itself is removed, so rows inserted
                                            // since bind time do not shift the target.
                                            adapter.getList().remove(data);
                                            if (adapter.getList().size() == 0) {
                                                event.onItemClick("first_message", position);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                } else {
                                    activity.getRequestManager().deleteMessage(preferences.getAccount().getToken(), data.getId(), new LogListener<String>(String.class) {

                                        @Override
                                        public void error(VolleyError error, String message) {
                                            NetworkErrorHandler.showErrorToast(activity, error);
                                        }

                                        @Override
                                        public void response(String response) {
                                            adapter.getList().remove(data);
                                            if (adapter.getList().size() == 0) {
                                                event.onItemClick("first_message", position);
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
                                }
                            } else if (chosen.equals(getString(R.string.copy_str))) {
                                // For an image, copy puts its link on the clipboard.
                                MemeUtils.copyToClipboard(context, data.getLink());
                            } else if (chosen.equals(getString(R.string.Save_str))) {
                                // Loads the full image as a bitmap and saves it to the device,
                                // showing the small progress bar until the save finishes.
                                progressBar.setVisibility(View.VISIBLE);
                                com.solvonex.memasik.images.ImageLoader.with(context)
                                        .asBitmap()
                                        .load(data.getLink())
                                        .into(new com.bumptech.glide.request.target.CustomTarget() {
                                            @Override
                                            public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                                Bitmap bitmap = (Bitmap) resource;
                                                // On Android 10 and later the image goes through
                                                // MediaStore. Older versions write a file and then
                                                // trigger a media scan so the gallery can find it.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                                    ImageStore.saveBitmapToMediaStore(activity, bitmap, uri -> {
                                                        activity.runOnUiThread(() -> {
                                                            AnalyticsLogger.logSimpleEvent(activity, "private_message_image_saved");
                                                            Toast.makeText(context, context.getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
                                                            progressBar.setVisibility(View.GONE);
                                                        });
                                                    });
                                                } else {
                                                    ImageStore.saveBitmapAsync(bitmap, result -> {
                                                        activity.runOnUiThread(() -> {
                                                            File file = (File) result;
                                                            AnalyticsLogger.logSimpleEvent(activity, "private_message_image_saved");
                                                            Toast.makeText(context, context.getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
                                                            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                            Uri contentUri = Uri.fromFile(file);
                                                            mediaScanIntent.setData(contentUri);
                                                            context.sendBroadcast(mediaScanIntent);

                                                            // The progress bar is hidden either by the scan
                                                            // callback or, failing that, by the delayed hide two
                                                            // seconds later.
                                                            new MediaScanCallback(context, file, result1 -> progressBar.setVisibility(View.GONE));

                                                            new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 2000);
                                                        });
                                                    });
                                                }
                                            }

                                            @Override
                                            public void onLoadCleared(Drawable placeholder) {
                                                // Clearing the load target also hides the progress
                                                // bar.
                                                progressBar.setVisibility(View.GONE);
                                            }
                                        });
                            }
                        });
                        return false;
                    }
                });
                // A long press on the image itself saves it at once, with no menu, using the same
                // save path as the menu's Save.
                image.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);

                        com.solvonex.memasik.images.ImageLoader.with(context)
                                .asBitmap()
                                .load(data.getLink())
                                .into(new com.bumptech.glide.request.target.CustomTarget() {
                                    @Override
                                    public void onResourceReady(Object resource, com.bumptech.glide.request.transition.Transition transition) {
                                        Bitmap bitmap = (Bitmap) resource;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                            ImageStore.saveBitmapToMediaStore(activity, bitmap, uri -> {
                                                activity.runOnUiThread(() -> {
                                                    AnalyticsLogger.logSimpleEvent(activity, "private_message_image_saved");
                                                    Toast.makeText(context, context.getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
                                                    progressBar.setVisibility(View.GONE);
                                                });
                                            });
                                        } else {
                                            ImageStore.saveBitmapAsync(bitmap, result -> {
                                                activity.runOnUiThread(() -> {
                                                    File file = (File) result;
                                                    AnalyticsLogger.logSimpleEvent(activity, "private_message_image_saved");
                                                    Toast.makeText(context, context.getResources().getString(R.string.Image_saved), Toast.LENGTH_LONG).show();
                                                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                                    Uri contentUri = Uri.fromFile(file);
                                                    mediaScanIntent.setData(contentUri);
                                                    context.sendBroadcast(mediaScanIntent);

                                                    new MediaScanCallback(context, file, result1 -> progressBar.setVisibility(View.GONE));

                                                    new Handler().postDelayed(() -> progressBar.setVisibility(View.GONE), 2000);
                                                });
                                            });
                                        }
                                    }

                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                });

                        return false;
                    }
                });
            }
            if (data.getCreatedAt() != null) {
                // When updatedAt differs from createdAt, the time is prefixed with the edited
                // label; the time shown is still the creation time.
                if (data.getCreatedAt().equals(data.getUpdatedAt())){
                    date.setText(MemeUtils.formatTime(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                    imageDate.setText(MemeUtils.formatTime(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                } else {
                    date.setText(getString(R.string.edited) + " " + MemeUtils.formatTime(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                    imageDate.setText(getString(R.string.edited) + " " + MemeUtils.formatTime(context, MemeUtils.parseIsoDate(data.getCreatedAt())));
                }
            }

            // A plain tap forwards the message with code -1 through the base holder's onClick.
            root.setOnClickListener(v -> this.onClick(data, -1, event));
        }
    }
}
