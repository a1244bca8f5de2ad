/*
 * Shows the signed-in user's conversation list. It loads dialogs from the server ten at a time,
 * hides dialogs the user archived unless a newer message has arrived, and marks muted ones from
 * stored preferences. Paging runs through the adapter listener: binding the last row sends a null
 * item, which calls getDialogs with an offset of shown plus hidden rows, and each response is
 * appended only if it matches that offset. A full copy of the loaded dialogs backs a delayed
 * nickname search. Taps, long-press menus, swipes, local broadcasts and results from the
 * conversation screen update, reorder or reload the list and the navigation badge.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.activity.MessagesActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.request.UserMessage;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.DialogResponse;
import com.solvonex.memasik.api.response.DialogsMuted;
import com.solvonex.memasik.api.response.WrappedResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;

public class MessagesFragment extends ImagePickerFragment {

    /**
     * Request code for the conversation screen; onActivityResult acts only on results that carry
     * it.
     */
    public static final int MESSAGE_REQUEST_CODE = 737;

    private final String TAG = MessagesFragment.class.getSimpleName();

    /**
     * Page size sent to the server. A page whose shown plus hidden count falls below it marks the
     * end of the list.
     */
    private static final int LIMIT = 10;

    /**
     * Delays the search filter. Every edit clears this handler's pending callbacks before posting
     * the next filter run.
     */
    private Handler handler;
    /**
     * Every dialog loaded since the last reload, kept unfiltered so that search can rebuild the
     * adapter list from it and an empty query can restore it.
     */
    private List<DialogResponse> dialogsResponse;

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Package-private because the swipe callback and the archive listener read and change it. It
     * is created only while null, so it outlives a recreated view.
     */
    BindAdapter adapter;

    /**
     * Also read by the swipe callback for the account token.
     */
    AppPreferences prefs;
    private TextView noMessages;
    private TextInputEditText etSearch;
    /**
     * Set once a page returns fewer than LIMIT dialogs in total; it stops further page requests
     * until reload clears it.
     */
    private boolean noMoreDialogs = false;
    /**
     * Running count of dialogs the server returned but the list hid as archived. It is added to
     * the shown count to form the next skip offset.
     */
    private int hideCount = 0;
    /**
     * hideCount as it stood after the last handled response. It is used to check that an incoming
     * page matches the offset it was requested for.
     */
    private int prevHideCount = 0;
    /**
     * updatedAt of the newest dialog from the last first page; it is saved as the last seen
     * message date when the badge is cleared.
     */
    private String lastDate;

    private TextInputLayout filterLayout;
    private ImageView closeBanner;
    private View limitedBanner;
    /**
     * Runs the delayed banner hide; its callbacks are dropped in onDestroy.
     */
    private Handler mHandler = new Handler();
    /**
     * Action the receiver listens for on the local broadcast manager.
     */
    private IntentFilter intentFilter = new IntentFilter("IntentMessage");


    /**
     * Logs an incoming message as media when the intent has a non-empty link extra, and as text
     * otherwise, then reloads the whole list. A null intent only re-sorts the rows already shown.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getStringExtra("link") != null && !intent.getStringExtra("link").isEmpty()) {
                    AnalyticsLogger.logFragmentEventWithParams(MessagesFragment.this, "receive_message", "content_type", "media");
                } else {
                    AnalyticsLogger.logFragmentEventWithParams(MessagesFragment.this, "receive_message", "content_type", "text");
                }
                reload();
            } else {
                sort();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_messages, null);

        prefs = new AppPreferences(getActivity());

        swipeRefresh = rootView.findViewById(R.id.messages_refresh);
        noMessages = rootView.findViewById(R.id.no_messages);
        etSearch = rootView.findViewById(R.id.search_text);
        handler = new Handler();
        // Recreated with each view and refilled by the reload further down.
        dialogsResponse = new ArrayList<>();

        setupProgress(rootView);

        closeBanner = rootView.findViewById(R.id.iv_close);
        limitedBanner = rootView.findViewById(R.id.limited_banner);

        recyclerView = rootView.findViewById(R.id.messages_recycler_view);
        filterLayout = rootView.findViewById(R.id.filter_layout);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter survives view recreation, so the DialogResponse binder and the data it later
        // reads with getData are set up only the first time.
        if (adapter == null) {

            adapter = new BindAdapter() {

                @Override
                public ArrayList<Binder> map(ArrayList<Binder> binders) {
                    binders.add(new Binder(DialogResponse.class, DialogViewHolder.class, R.layout.item_dialog_message));
                    return binders;
                }
            };
            // Stores prefs for DialogViewHolder.bind, which fetches them with
            // getData(AppPreferences.class).
            adapter.setData(prefs, getActivity(), firebaseAnalytics);
        }

        recyclerView.setAdapter(adapter);

        // One listener serves three cases. A null object is the load-more signal sent by bind for
        // the last row. Index -1 is a tap that opens the conversation. Any other index is a long
        // press whose menu acts on the row at that position.
        adapter.setListener((object, index) -> {

            // Skip counts hidden dialogs too, because the server still counts them: 7 shown and 3
            // hidden give skip 10.
            if (object == null && !noMoreDialogs) {
                getDialogs(adapter.getList().size() + hideCount);

            } else if (object instanceof DialogResponse && object != null) {

                if (index == -1) {
                    DialogResponse dialog = (DialogResponse) object;
                    AccountResponse anotherPerson = null;

                    // The other participant is account_2 unless that is the signed-in user;
                    // otherwise account_1 is used.
                    if (dialog.getAccount_2() != null && dialog.getAccount_2().getId() != prefs.getAccount().getId()) {
                        anotherPerson = dialog.getAccount_2();

                    } else if (dialog.getAccount_1() != null) {
                        anotherPerson = dialog.getAccount_1();
                    }
                    if (anotherPerson != null && getActivity() != null) {
                        AnalyticsLogger.logEvent(getActivity(), "conversation_dialog");
                        // Comes back through onActivityResult with MESSAGE_REQUEST_CODE, where the
                        // result can archive the dialog or replace its latest message.
                        startActivityForResult(
                                new Intent(getActivity(), MessagesActivity.class)
                                        .putExtra("account", anotherPerson)
                                        .putExtra("dialog_id", dialog.getId()),
                                MESSAGE_REQUEST_CODE
                        );
                    }

                } else {
                    DialogResponse dialogResponse = (DialogResponse) object;
                    // index is the row position at bind time; the menu actions below write back to
                    // that position.
                    AccountResponse accountInDialog = dialogResponse.getAnotherPersonAccount(prefs.getAccount().getId());
                    // The third menu entry toggles: muted dialogs offer unmute and others offer
                    // mute. The chosen string is matched against the same resources below.
                    String muteDialogText = getMuteString(dialogResponse.isMuted());
                    Dialogs.showBottomMessageMenu(getBaseActivity(),
                            getString(R.string.Report_str),
                            getString(R.string.delete),
                            muteDialogText,
                            object1 -> {
                                String str = (String) object1;
                                if (str.equals(getString(R.string.Report_str))) {
                                    // The report carries the other participant's id. When it
                                    // completes, a user not yet blocked is offered a block, and an
                                    // already blocked one only gets a confirmation toast.
                                    Dialogs.showReportDialog(getBaseActivity(), prefs.getAccount().getToken(), accountInDialog.getId(), 3,
                                            object12 -> {
                                                if (accountInDialog != null && !accountInDialog.isBlockedByYou()) {
                                                    Dialogs.showTitleDialog(getBaseActivity(),
                                                            getString(R.string.user_report_sent),
                                                            getString(R.string.want_block_user),
                                                            getString(R.string.they_wont_be_able),
                                                            getString(R.string.yes_block),
                                                            getString(R.string.no),
                                                            object13 -> blockUser(dialogResponse, index),
                                                            object13 -> {
                                                            });
                                                } else {
                                                    toast(getString(R.string.user_report_sent));
                                                }
                                            });
                                } else if (str.equals(getString(R.string.delete))) {
                                    // Only the confirm button archives the dialog through
                                    // deleteDialog; cancel does nothing.
                                    Dialogs.showYesCancelRedDialog(getBaseActivity(), getString(R.string.Delete_dialog),
                                            getString(R.string.sure_delete_dialog), getString(R.string.yes_delete), getString(R.string.Cancel_str), "", false,
                                            object13 -> deleteDialog(dialogResponse, index),
                                            object13 -> {
                                            });
                                } else if (str.equals(getString(R.string.mute_str))) {
                                    // Muting is stored by the other participant's account id, not
                                    // the dialog id, which is how setMutedDialogs matches dialogs
                                    // on later loads. A missing set is created on first use.
                                    if (prefs.getMutedDialogs() != null) {
                                        DialogsMuted mutedDialogs = prefs.getMutedDialogs();
                                        Set<Integer> mutedDialogsSet = mutedDialogs.getDialogsIds();
                                        mutedDialogsSet.add(dialogResponse.getAnotherPersonAccount(prefs.getAccount().getId()).getId());
                                        mutedDialogs.setDialogsIds(mutedDialogsSet);
                                        prefs.setMutedDialogs(mutedDialogs);
                                    } else {
                                        DialogsMuted mutedDialogs = new DialogsMuted();
                                        Set<Integer> mutedDialogsSet = new HashSet<>();
                                        mutedDialogsSet.add(dialogResponse.getAnotherPersonAccount(prefs.getAccount().getId()).getId());
                                        mutedDialogs.setDialogsIds(mutedDialogsSet);
                                        prefs.setMutedDialogs(mutedDialogs);
                                    }
                                    // The flag is also set on the object in memory, so the row
                                    // shows the mute icon at once without a reload.
                                    dialogResponse.setMuted(true);
                                    adapter.getList().set(index, dialogResponse);
                                    adapter.notifyItemChanged(index);

                                } else if (str.equals(getString(R.string.unmute_str))) {
                                    // With no stored set there is nothing to remove, but the
                                    // in-memory flag is still cleared below.
                                    if (prefs.getMutedDialogs() != null) {

                                        DialogsMuted mutedDialogs = prefs.getMutedDialogs();
                                        Set<Integer> mutedDialogsSet = mutedDialogs.getDialogsIds();

                                        mutedDialogsSet.remove(dialogResponse.getAnotherPersonAccount(prefs.getAccount().getId()).getId());
                                        mutedDialogs.setDialogsIds(mutedDialogsSet);
                                        prefs.setMutedDialogs(mutedDialogs);
                                    }
                                    dialogResponse.setMuted(false);
                                    adapter.getList().set(index, dialogResponse);
                                    adapter.notifyItemChanged(index);
                                }
                            });

                }
            }
        });

        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit cancels the pending filter and empties the list. The filter runs 500
                // ms after the last edit, so typing abc quickly filters once, for abc.
                if (!s.toString().isEmpty()) {
                    handler.removeCallbacksAndMessages(null);
                    adapter.clearList();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (DialogResponse dialogResponse : dialogsResponse) {
                                if (getDialogNickname(dialogResponse, s.toString()))
                                    adapter.getList().add(dialogResponse);
                            }
                            adapter.notifyDataSetChanged();
                        }
                    }, 500);
                } else {
                    // An empty query cancels any pending filter and restores every loaded dialog.
                    handler.removeCallbacksAndMessages(null);
                    adapter.clearList();
                    adapter.getList().addAll(dialogsResponse);
                    adapter.notifyDataSetChanged();
                }
            }
        });


        // Swipe handling, the first load and receiver registration run on every view creation; the
        // receiver is unregistered in onDestroyView.
        setUpItemTouchHelper();
        showProgress();
        reload();
        if (getActivity() != null && !getActivity().isFinishing()) {
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, intentFilter);
        }

        // Pull to refresh drops everything loaded and starts again from the first page.
        swipeRefresh.setOnRefreshListener(() -> {
            showProgress();
            reload();
        });

        // Records in preferences that the banner was shown and sends close_banner through the base
        // activity; onMessage hides the banner on that message.
        closeBanner.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                prefs.setLimitOfferBannerShown(true);
                getBaseActivity().sendMessage("close_banner");
            }
        });

        limitedBanner.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                // The result comes back to onActivityResult, which acts only on
                // MESSAGE_REQUEST_CODE itself.
                startActivityForResult(new Intent(requireContext(), LimitedOfferActivity.class), 12);
            }
        });

        return rootView;
    }

    /**
     * Requests one page of LIMIT dialogs starting at skip. It filters out archived dialogs,
     * updates the badge on the first page, and appends the rest only if the list still sits at
     * that offset. It does nothing when no request manager is available.
     */
    private void getDialogs(int skip) {
        if (getRequestManager() != null) {
            getRequestManager().getDialogs(prefs.getAccount().getToken(), "", LIMIT, skip, new LogListener<String>(String.class){
                @Override
                public void response(String response) {
                    // The body is parsed as a plain JSON array of dialogs, and muted flags are
                    // then applied from preferences.
                    DialogResponse[] tmpDialogs = new Gson().fromJson(response, DialogResponse[].class);

                    tmpDialogs = setMutedDialogs(tmpDialogs);

                    List<DialogResponse> dialogs = new ArrayList<>();
                    int hidden = 0;
                    if (tmpDialogs != null) {
                        for (int i = 0; i < tmpDialogs.length; i++) {
                            // Each side has its own archive time: archived_1_at applies when the
                            // user is account_1, and archived_2_at otherwise. An archived dialog
                            // is shown again only if its first message was created after that
                            // time; otherwise it is counted as hidden.
                            if (tmpDialogs[i].getAccount_1().getId() == prefs.getAccount().getId()) {
                                if (tmpDialogs[i].getArchived_1_at() != null) {
                                    if (tmpDialogs[i].getMessages() != null && !tmpDialogs[i].getMessages().isEmpty() && MemeUtils.parseIsoDate(tmpDialogs[i].getMessages().get(0).getCreatedAt()) > MemeUtils.parseIsoDate(tmpDialogs[i].getArchived_1_at())) {
                                        dialogs.add(tmpDialogs[i]);
                                    } else {
                                        hidden++;
                                    }
                                } else {
                                    dialogs.add(tmpDialogs[i]);
                                }
                            } else {
                                if (tmpDialogs[i].getArchived_2_at() != null) {
                                    if (tmpDialogs[i].getMessages() != null && !tmpDialogs[i].getMessages().isEmpty() && MemeUtils.parseIsoDate(tmpDialogs[i].getMessages().get(0).getCreatedAt()) > MemeUtils.parseIsoDate(tmpDialogs[i].getArchived_2_at())) {
                                        dialogs.add(tmpDialogs[i]);
                                    } else {
                                        hidden++;
                                    }
                                } else {
                                    dialogs.add(tmpDialogs[i]);
                                }
                            }
                        }
                    }
                    //update the messages badge only for the first page
                    if (skip == 0 && getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                        // lastDate is taken before the checks so that it can be stored either here
                        // or later by update_message_badge.
                        if (dialogs.size() > 0) {
                            lastDate = dialogs.get(0).getUpdatedAt();
                            // The badge is considered only when the navigation's current page is
                            // not 2 and the newest dialog's account_1 is someone else. Otherwise
                            // the newest date is saved as already seen.
                            if (((NewNavigationActivity) getActivity()).getCurrentPage() != 2 && dialogs.get(0).getAccount_1().getId() != prefs.getAccount().getId()) {
                                String prefDate = prefs.getLastMessageDate();
                                // Without a stored date, the badge shows unless a message was
                                // marked seen. With a stored date, the badge shows and the seen
                                // flag is cleared only when the newest dialog was updated later.
                                if (prefDate == null || prefDate.isEmpty()) {
                                    if (!prefs.isMessageSeen()) {
                                        ((NewNavigationActivity) getActivity()).setBadgeVisible(2, true);
                                    }
                                } else if (MemeUtils.parseIsoDate(prefDate) < MemeUtils.parseIsoDate(dialogs.get(0).getUpdatedAt())) {
                                    ((NewNavigationActivity) getActivity()).setBadgeVisible(2, true);
                                    prefs.setMessageSeen(false);
                                }
                            } else {
                                prefs.setLastMessageDate(lastDate);
                            }
                        }
                    }

                    //if we hide some dialogs that has no new unanswered message, we shouldn't show loading progress!
                    if (dialogs.size() + hidden < LIMIT) {
                        noMoreDialogs = true;
                    }

                    // A first page replaces everything shown, and the hide counters with it.
                    if (skip == 0) {
                        adapter.clearList();
                        hideCount = prevHideCount = 0;
                    }


                    //this check make sure if our messages are loaded to the adapter
                    if (adapter.getList().size() + prevHideCount == skip) {
                        // Here, for example, 7 shown rows and prevHideCount 3 have met a request
                        // for skip 10. A later response for the same skip sees 7 plus the new rows
                        // and is dropped.
                        adapter.getList().addAll(adapter.getList().size(), dialogs);
                        dialogsResponse.addAll(dialogs);
                        adapter.notifyDataSetChanged();
                        hideCount += hidden;
                        // If every dialog so far was hidden, no row exists to trigger load-more
                        // from bind, so the next page is fetched directly.
                        if (adapter.getList().isEmpty() && !noMoreDialogs) {
                            getDialogs(adapter.getList().size() + hideCount);
                        }
                    }

                    // Updated even when the page was dropped, so the next offset check uses the
                    // hidden count of pages actually appended.
                    prevHideCount = hideCount;

                    if (noMoreDialogs) {
                        adapter.notifyDataSetChanged();
                    }

                    // The search box shows only while rows exist; otherwise the empty-state text
                    // takes its place.
                    if (adapter.getList().size() > 0) {
                        noMessages.setVisibility(View.GONE);
                        filterLayout.setVisibility(View.VISIBLE);
                    } else {
                        noMessages.setVisibility(View.VISIBLE);
                        filterLayout.setVisibility(View.GONE);
                    }
                    hideProgress();
                    swipeRefresh.setRefreshing(false);
                }

                @Override
                public void error(VolleyError volleyError, String errorMessage) {
                    // View updates are skipped once the activity is gone or finishing.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        adapter.notifyDataSetChanged();
                        hideProgress();
                        swipeRefresh.setRefreshing(false);

                        // Account-state errors show the empty state without a toast. Any other
                        // failure keeps search visible and shows a network error toast.
                        if (errorMessage != null &&
                                (errorMessage.equals("account_nickname_required") ||
                                        errorMessage.equals("account_not_activated"))) {
                            noMessages.setVisibility(View.VISIBLE);
                            filterLayout.setVisibility(View.GONE);
                        } else {
                            filterLayout.setVisibility(View.VISIBLE);
                            NetworkErrorHandler.showErrorToast(getActivity(), volleyError);
                        }
                    }
                }
            });
        }
    }

    /**
     * Blocks the other participant. On success it copies the returned blocked flag into the
     * dialog's matching account slot, redraws the row at position and confirms with a dialog.
     * Errors are ignored.
     */
    private void blockUser(DialogResponse dialogResponse, int position) {
        AccountResponse ar = dialogResponse.getAnotherPersonAccount(prefs.getAccount().getId());
        getRequestManager().blockUser(prefs.getAccount().getToken(), ar.getId(), new LogListener<AccountResponse>(AccountResponse.class) {
            @Override
            public void response(AccountResponse account2Response) {
                if (ar != null && account2Response != null) {
                    ar.setIsBlockedByYou(account2Response.isBlockedByYou());
                    // isAccount1Another decides which slot holds the other participant, so the
                    // updated account replaces the right one.
                    if (dialogResponse.isAccount1Another(prefs.getAccount().getId())) {
                        dialogResponse.setAccount_1(ar);
                    } else {
                        dialogResponse.setAccount_2(ar);
                    }
                    adapter.getList().set(position, dialogResponse);
                    adapter.notifyDataSetChanged();

                    // The confirmation dialog's callback does nothing; the dialog only informs.
                    Dialogs.createComboDialog(getBaseActivity(),
                            getString(R.string.user_blocked),
                            getString(R.string.you_can_unblock_user_in_settings),
                            getString(R.string.OK),
                            "no",
                            new ResponseCallback<Pair<String, String>>() {
                                @Override
                                public void onResponse(Pair<String, String> object) {
                                }
                            },
                            null, null);
                }
            }

            @Override
            public void error(VolleyError volleyError, String error) {

            }
        });
    }

    /**
     * Marks each dialog muted when the other participant's account id is in the stored muted set.
     * It returns the same array, unchanged when nothing is stored or the input is null.
     */
    private DialogResponse[] setMutedDialogs(DialogResponse[] dialogResponses) {
        if (prefs.getMutedDialogs() == null || dialogResponses == null) {
            return dialogResponses;
        }
        DialogsMuted mutedDialogs = prefs.getMutedDialogs();
        for (DialogResponse response : dialogResponses) {
            if (mutedDialogs.getDialogsIds().contains(response.getAnotherPersonAccount(prefs.getAccount().getId()).getId())) {
                response.setMuted(true);
            }
        }
        return dialogResponses;
    }

    private String getMuteString(boolean isMuted) {

        if (isMuted) {
            return getString(R.string.unmute_str);
        }
        return getString(R.string.mute_str);
    }

    /**
     * Full reset before fetching page 0. It clears shown rows, the search copy, the end flag and
     * both hidden counters, so the next offset check starts from 0 + 0 == 0. It does nothing
     * before the adapter exists.
     */
    private void reload() {
        if (adapter != null) {
            adapter.clearList();
            dialogsResponse.clear();
            noMoreDialogs = false;
            hideCount = 0;
            prevHideCount = 0;
            getDialogs(0);
        }
    }

    /**
     * Search match: true when a participant other than the signed-in user has a nickname
     * containing text, compared case-sensitively. It is false if either participant's nickname is
     * null.
     */
    private boolean getDialogNickname(DialogResponse dialogResponse, String text) {

        if (dialogResponse != null && text != null && dialogResponse.getAccount_1().getNickname() != null && dialogResponse.getAccount_2().getNickname() != null) {
            return (dialogResponse.getAccount_1().getNickname().contains(text) && dialogResponse.getAccount_1().getId() != prefs.getAccount().getId())
                    || (dialogResponse.getAccount_2().getNickname().contains(text) && dialogResponse.getAccount_2().getId() != prefs.getAccount().getId());
        }
        return false;
    }

    /**
     * Allows left swipes only and no dragging. The callback gets the fragment to reach its
     * adapter, prefs and progress.
     */
    private void setUpItemTouchHelper() {

        SwipeDeleteCallback swipeDeleteCallback = new SwipeDeleteCallback(this, 0, ItemTouchHelper.LEFT);

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeDeleteCallback);
        if (recyclerView != null) {
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

    }

    /**
     * Orders rows newest first by comparing the first message's updatedAt strings in reverse. Rows
     * without messages compare equal to any other row, leaving their place to the sort.
     */
    private void sort(){
        if (adapter != null && adapter.getList() != null ) {
            Collections.sort(adapter.getList(), new Comparator<Object>() {
                @Override
                public int compare(Object o1, Object o2) {
                    DialogResponse lhs = (DialogResponse) o1;
                    DialogResponse rhs = (DialogResponse) o2;
                    if (lhs != null && rhs != null && lhs.getMessages() != null &&
                            rhs.getMessages() != null && lhs.getMessages().size() > 0 &&
                            rhs.getMessages().size() > 0) {
                        return rhs.getMessages().get(0).getUpdatedAt().compareTo(lhs.getMessages().get(0).getUpdatedAt());
                    } else {
                        return 0;
                    }
                }
            });
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Archives the dialog on the server. On success it removes the dialog from the search copy by
     * object and from the adapter by position, so position must still match that row when the
     * reply arrives. Ids below 0 are never sent, and progress is hidden on either outcome.
     */
    public void deleteDialog(DialogResponse dialogResponse, final int position) {
        if (dialogResponse.getId() >= 0) {
            showProgress();
            if (getRequestManager() != null) {

                getRequestManager().archiveDialog(prefs.getAccount().getToken(), dialogResponse.getId(), new LogListener<WrappedResponse>(WrappedResponse.class) {
                    @Override
                    public void response(WrappedResponse wrappedResponse) {
                        dialogsResponse.remove(dialogResponse);
                        adapter.getList().remove(position);
                        adapter.notifyDataSetChanged();
                        hideProgress();
                    }

                    @Override
                    public void error(VolleyError volleyError, String error) {
                        hideProgress();
                    }
                });
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from the conversation screen with RESULT_OK are handled. sort runs after
        // either kind of update, except when an archived dialog was found and removed, which
        // returns early.
        if (requestCode == MESSAGE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // An archive result removes the dialog with the returned id from both lists
                    // and switches between the search box and the empty text. If no row has that
                    // id, the whole list is reloaded.
                    if (data.getBooleanExtra("archive", false)) {
                        long dialogId = data.getLongExtra("id", -1);
                        if (dialogId > 0) {
                            for (int i = 0; i < adapter.getList().size(); i++) {
                                DialogResponse dialogResponse = (DialogResponse) adapter.getList().get(i);
                                if (dialogResponse != null && dialogId == dialogResponse.getId()) {
                                    dialogsResponse.remove(dialogResponse);
                                    adapter.getList().remove(i);
                                    adapter.notifyDataSetChanged();
                                    if (adapter.getList().size() > 0) {
                                        noMessages.setVisibility(View.GONE);
                                        etSearch.setVisibility(View.VISIBLE);
                                    } else {
                                        etSearch.setVisibility(View.GONE);
                                        noMessages.setVisibility(View.VISIBLE);
                                    }
                                    return;
                                }
                            }
                            reload();
                        }
                    } else if (data.getSerializableExtra("last_message") != null) {
                        // A last_message result replaces the preview of the dialog whose id
                        // matches, or adds it when that dialog had no messages. The loop keeps the
                        // last matching index, and no match only refreshes.
                        UserMessage userMessage = (UserMessage) data.getSerializableExtra("last_message");
                        if (adapter != null && adapter.getList() != null) {
                            int index = -1;
                            for (int i = 0; i < adapter.getList().size(); i++) {
                                if (((DialogResponse) adapter.getList().get(i)).getId() == userMessage.getDialog_id()) {
                                    index = i;
                                }
                            }
                            if (index >= 0) {
                                DialogResponse dialog = (DialogResponse) adapter.getList().get(index);
                                if (dialog.getMessages() != null) {
                                    if (dialog.getMessages().isEmpty()) {
                                        dialog.getMessages().add(userMessage);
                                    } else {
                                        dialog.getMessages().set(0, userMessage);
                                    }
                                }
                            }

                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                sort();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView, so broadcasts stop reaching a fragment
        // without a view.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Cancels a pending banner hide so it does not run after destruction.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onMessage(String message, Object data) {
        // Messages that match no case are ignored.
        switch (message) {
            case "show_banner":
                // The banner shows only while the base feature is off. With the offer expiring
                // 60000 ms from now, the hide runs after 60000 ms; an already expired offer
                // schedules no hide.
                if (prefs != null && !prefs.isBaseFeatureEnabled()) {
                    limitedBanner.setVisibility(View.VISIBLE);
                    if (prefs.getLimitOfferExpireTime() > System.currentTimeMillis()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                limitedBanner.setVisibility(View.GONE);
                            }
                        }, prefs.getLimitOfferExpireTime() - System.currentTimeMillis());
                    }
                }
                break;
            case "close_banner":
                limitedBanner.setVisibility(View.GONE);
                break;
            case "update_message_badge":
                // Clearing the badge saves the newest dialog date as seen, so the first-page check
                // in getDialogs shows the badge again only for a later update.
                if (lastDate != null && !lastDate.isEmpty())
                    prefs.setLastMessageDate(lastDate);
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                    prefs.setMessageSeen(true);
                    ((NewNavigationActivity) getActivity()).setBadgeVisible(2, false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Re-sorts each time the fragment resumes, so rows follow their latest message.
        sort();
        super.onResume();
    }

    /**
     * Row for one dialog. It shows the other participant's nickname and avatar, the first message
     * as a one-line preview with its relative date, and a mute icon.
     */
    public static class DialogViewHolder extends BindAdapter.BindViewHolder<DialogResponse> {

        ImageView profileImage;
        TextView nickname;
        TextView message;
        TextView date;
        ImageView muteImage;
        View root;

        public DialogViewHolder(View v) {
            super(v);
            profileImage = v.findViewById(R.id.dialog_profile_image);
            nickname = v.findViewById(R.id.dialog_nickname);
            message = v.findViewById(R.id.dialog_text);
            muteImage = v.findViewById(R.id.iv_mute);
            date = v.findViewById(R.id.dialog_date);
            root = v;
        }

        @Override
        public void bind(final DialogResponse dialog, int i, final ItemClickListener clickListener, BindAdapter adapter) {

            // Preferences come from the adapter data set in onCreateView; they identify the
            // signed-in user.
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            AccountResponse anotherPerson = null;

            // reaching the last item asks the listener to load the next page
            if (clickListener != null && i == adapter.getList().size() - 1) {
                clickListener.onItemClick(null, i);
            }


            // Same participant choice as the tap handler: account_2 unless it is the signed-in
            // user, then account_1.
            if (dialog.getAccount_2() != null && dialog.getAccount_2().getId() != prefs.getAccount().getId()) {
                anotherPerson = dialog.getAccount_2();

            } else if (dialog.getAccount_1() != null) {
                anotherPerson = dialog.getAccount_1();
            }

            if (anotherPerson != null) {
                // A null nickname shows the deleted-profile text.
                if (anotherPerson.getNickname() != null) {
                    nickname.setText(anotherPerson.getNickname());
                    nickname.setVisibility(View.VISIBLE);
                } else {
                    if (anotherPerson.isDeleted()) {
                        nickname.setText(R.string.Deleted_profile);
                    }
                    nickname.setText(R.string.Deleted_profile);
                }

                // Avatars load circle-cropped; without an image the default profile drawable is
                // shown.
                if (anotherPerson.getProfileImage() != null) {
                    ImageLoader.with(profileImage).load(anotherPerson.getProfileImage()).centerCrop().apply(RequestOptions.circleCropTransform()).into(profileImage);
                } else {
                    profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
                }
            }
            // The message at index 0 is treated as the latest. Newlines become spaces for a
            // one-line preview, and a message with a non-empty link shows the Image label instead
            // of its text.
            if (dialog.getMessages() != null && dialog.getMessages().size() > 0) {
                message.setText(dialog.getMessages().get(0).getText().replace("\n", " "));
                if (context != null)
                    date.setText(MemeUtils.formatRelativeDate(context, MemeUtils.parseIsoDate(dialog.getMessages().get(0).getCreatedAt())));
                String link = dialog.getMessages().get(0).getLink();
                if (link != null && !link.isEmpty()) {
                    message.setText(R.string.Image);
                }
                message.setVisibility(View.VISIBLE);
                date.setVisibility(View.VISIBLE);
            } else {
                message.setVisibility(View.GONE);
                date.setVisibility(View.GONE);
            }

            if (dialog.isMuted()) {
                muteImage.setVisibility(View.VISIBLE);
            } else {
                muteImage.setVisibility(View.GONE);
            }

            // A long press passes the bound position, which opens the report, delete and mute
            // menu. Returning true consumes the press.
            root.setOnLongClickListener(v -> {
                if (clickListener != null) {
                    clickListener.onItemClick(dialog, i);
                }
                return true;
            });

            // A tap passes -1 as the index, which the fragment's listener treats as opening the
            // conversation.
            root.setOnClickListener(v -> onClick(dialog, -1, clickListener));
        }

    }

}
