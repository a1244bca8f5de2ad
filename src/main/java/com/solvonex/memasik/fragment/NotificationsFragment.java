/*
 * Shows the user's notifications as a paged list loaded from the server, ten at a time, and
 * renders each one as styled text beside an avatar or coin icon. onCreateView wires the list,
 * pull-to-refresh and the offer banner, then loads the first page through request(0). Later pages
 * load when the view holder reports that the last row was bound, using the current list size as
 * the offset. The newest date on the first page is kept in lastDate and compared with a stored
 * seen date to drive a badge in NewNavigationActivity. onMessage reacts to messages from the
 * hosting activity by reloading, refreshing the balance, toggling the banner or clearing the
 * badge.
 */
package com.solvonex.memasik.fragment;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PostDetailsActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Notification;
import com.solvonex.memasik.api.response.NotificationsResponse;

import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import app.api.mapper.AnalyticsLogger;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.StyledTypefaceSpan;

import java.util.ArrayList;

public class NotificationsFragment extends ImagePickerFragment {

    RecyclerView recyclerView;
    BindAdapter adapter;
    AppPreferences prefs;
    TextView memecoinsAmount;
    private View limitedBanner;
    private ImageView closeBanner;

    /**
     * Codes compared with notification.getType() in the view holder's switch. YOU_ARE_NOW_PREMIUM
     * has no case there, so a notification of that type takes the default branch and its row
     * collapses to zero height.
     */
    public static final int LIKE = 0, COMMENT = 1, COINS_FOR_REGISTRATION = 2, COINS_FOR_RECEIVED_LIKES = 3, COINS_FOR_DAILY_LIKES = 4;
    public static final int YOU_ARE_NOW_PREMIUM = 5;
    public static final int MENTION_IN_COMMENT = 6;
    public static final int DAILY_REWARD = 7;
    public static final int SEND_COINS = 8;
    public static final int COINS_FOR_LIKES_IN_COMMENT = 9;
    public static final int REWARD_FOR_POSTING = 10;
    public static final int REWARD_FOR_COMMENTING = 11;
    public static final int REWARD_FOR_VOTING = 12;


    /**
     * Passed as the page size. Later pages use the current list length as their offset, not a page
     * number, so with 20 rows loaded the next call is request(20).
     */
    private static final int LIMIT = 10;
    private static final int NO_ADS = 0, AD_READY = 1, AD_IS_SHOWING = 2;
    /**
     * updatedAt of the first entry from the most recent first-page load. The
     * "update_notification_badge" message stores it as the seen date.
     */
    private String lastDate;
    private int adState = NO_ADS;
    private Notification rewardNotification = null;
    /**
     * Set when a page comes back empty and cleared by every first-page load. While it is set,
     * binding the last row does not request more.
     */
    private boolean noMoreNotifications = false;

    SwipeRefreshLayout swipeRefresh;

    /**
     * Holds the delayed task that hides the banner when the offer expires. onDestroy clears it.
     */
    private Handler mHandler = new Handler();

    private View noNotifications;


    /**
     * An offset of 0 means a fresh load that replaces the list, and any other offset appends a
     * page. The request sends the stored account's token and is skipped entirely when no request
     * manager is available.
     */
    private void request(int offset) {
        if (getRequestManager() != null) {
            getRequestManager().getNotifications(prefs.getAccount().getToken(), LIMIT, offset, new LogListener<NotificationsResponse>(NotificationsResponse.class) {
                @Override
                public void response(NotificationsResponse notificationsResponse) {

                    // Runs on every reply, so the pull-to-refresh spinner stops whether or not a
                    // swipe started this load.
                    swipeRefresh.setRefreshing(false);

                    // Badge handling runs only for first-page replies and only when the host is
                    // NewNavigationActivity, because it needs getCurrentPage and setBadgeVisible.
                    if (offset == 0 && getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                        if (notificationsResponse.getNotifications().size() > 0) {
                            // The entry at index 0 is taken as the newest, so its updatedAt is
                            // what gets compared and later saved.
                            lastDate = notificationsResponse.getNotifications().get(0).getUpdatedAt();
                            // When the notifications page (1) is showing, the newest date counts
                            // as seen right away. On any other page the badge is shown if that
                            // date is later than the stored seen date, or if nothing is stored.
                            if (((NewNavigationActivity) getActivity()).getCurrentPage() == 1) {
                                prefs.setLastNotificationDate(lastDate);
                            } else {
                                String lastNotificationSeenDate = prefs.getLastNotificationDate();
                                if (lastNotificationSeenDate != null && !lastNotificationSeenDate.isEmpty()) {
                                    // Both ISO dates are parsed to numbers and compared. For
                                    // example, a stored seen date one hour earlier than the newest
                                    // entry's date gives a smaller value, so the badge is shown.
                                    if (MemeUtils.parseIsoDate(lastNotificationSeenDate) < MemeUtils.parseIsoDate(notificationsResponse.getNotifications().get(0).getUpdatedAt())) {
                                        ((NewNavigationActivity) getActivity()).setBadgeVisible(3, true);
                                    }
                                } else {
                                    ((NewNavigationActivity) getActivity()).setBadgeVisible(3, true);
                                }
                            }

                        }
                    }

                    // A fresh load empties the list and re-enables paging, so scrolling to the end
                    // can fetch more again after a refresh.
                    if (offset == 0) {
                        adapter.setList(new ArrayList<Object>());
                        noMoreNotifications = false;
                    }
                    // A page is appended only when its offset still matches the list length.
                    // Binding the last row twice can send two request(10) calls. The first reply
                    // grows the list to 20, and the second is dropped because 10 no longer equals
                    // 20, so no duplicate rows appear.
                    if (offset == adapter.getList().size()) {
                        adapter.add(notificationsResponse.getNotifications());
                    }

                    // Only an empty page ends paging. If the final page has 5 items, binding its
                    // last row sends one more request, and that request returns nothing and sets
                    // the flag.
                    if (notificationsResponse.getNotifications().size() == 0)
                        noMoreNotifications = true;

                    hideProgress();

                    // The empty-state view depends on the list after this reply has been applied,
                    // not on the size of this page alone.
                    if (adapter.getList().size() == 0) {
                        noNotifications.setVisibility(View.VISIBLE);
                    } else {
                        noNotifications.setVisibility(View.GONE);
                    }
                }

                @Override
                public void error(VolleyError volleyError, String message) {
                    // The spinner always stops. The progress view and the no-connection screen are
                    // touched only while the fragment is still attached to an activity.
                    swipeRefresh.setRefreshing(false);
                    if (getActivity() != null) {
                        hideProgress();
                        noInternet();
                    }
                }

            });
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.activity_notifications, null);

        setupProgress(layout);

        // prefs must exist before updateBalance and request run below, because both read it.
        prefs = new AppPreferences(getActivity());

        firebaseAnalytics.logEvent("view_notifications", new Bundle());

        recyclerView = layout.findViewById(R.id.notifications_recycler_view);
        swipeRefresh = layout.findViewById(R.id.notifications_swipe_to_refresh);
        memecoinsAmount = layout.findViewById(R.id.notifications_balance);

        noNotifications = layout.findViewById(R.id.no_notifications_yet);

        closeBanner = layout.findViewById(R.id.iv_close);
        limitedBanner = layout.findViewById(R.id.limited_banner);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter has a single binder that maps Notification items to NotificationsViewHolder
        // using the item_notification layout.
        recyclerView.setAdapter(adapter = new BindAdapter() {

            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binders) {
                binders.add(new Binder(Notification.class, NotificationsViewHolder.class, R.layout.item_notification));
                return binders;
            }
        });

        // The view holder later reads these values back from the adapter by class inside bind,
        // both for click analytics and for saving the selected tab.
        adapter.setData(getBaseActivity(), prefs);
        // Only the -1 signal sent by the view holder when the last row binds is handled here. The
        // next offset equals the number of rows already loaded.
        adapter.setListener((item, position) -> {
            // position -1 means the last item was bound, so the next page may be loaded
            if (position == -1) {
                // if has more data to show
                if (!noMoreNotifications)
                    request(adapter.getList().size());
            }
        });

        // The banner is not hidden here directly. It is hidden when the "close_banner" message
        // reaches onMessage, and the saved flag records that the user dismissed it.
        closeBanner.setOnClickListener(v -> {
            if (!restrictDoubleTap()) {
                prefs.setLimitOfferBannerShown(true);
                getBaseActivity().sendMessage("close_banner");
            }
        });

        // restrictDoubleTap guards against a quick second tap opening the offer screen twice.
        limitedBanner.setOnClickListener(v -> {
            if (!restrictDoubleTap())
                startActivityForResult(new Intent(requireContext(), LimitedOfferActivity.class), 12);
        });

        // A swipe reloads from offset 0, which replaces the list and resets paging.
        swipeRefresh.setOnRefreshListener(() -> {
            request(0);
        });

        // Order matters: the balance is filled in, the progress view is shown, and then the first
        // page is requested. The request's reply or error path hides the progress view again.
        updateBalance();
        showProgress();
        request(0);

        return layout;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending banner-hide task so it cannot touch the view after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }



    @Override
    protected void onMessage(String message, Object object) {
        // Unknown messages fall to default and are ignored. "update_ui" and "reload" both refresh
        // the balance and reload the first page.
        switch (message) {
            case "update_ui":
                updateBalance();
                request(0);
                break;
            case "show_banner":
                // The banner appears only while the base feature is off. If the offer expires
                // 60000 ms from now, a task hides the banner after 60 seconds. If the expiry time
                // has already passed, no task is posted and the banner stays visible.
                if (prefs != null && !prefs.isBaseFeatureEnabled()) {
                    limitedBanner.setVisibility(View.VISIBLE);
                    if (prefs.getLimitOfferExpireTime() > System.currentTimeMillis())
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                limitedBanner.setVisibility(View.GONE);
                            }
                        }, prefs.getLimitOfferExpireTime() - System.currentTimeMillis());
                }
                break;
            case "close_banner":
                limitedBanner.setVisibility(View.GONE);
                break;
            case "reload":
                updateBalance();
                request(0);
                break;

            case "update_notification_badge":
                // Marks the newest loaded date as seen, so the next first-page load on another
                // page does not show the badge again for the same notifications. The badge is then
                // hidden.
                if (lastDate != null && !lastDate.isEmpty())
                    prefs.setLastNotificationDate(lastDate);
                if (getActivity() != null && getActivity() instanceof NewNavigationActivity)
                    ((NewNavigationActivity) getActivity()).setBadgeVisible(3, false);
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        // The balance is refreshed on every resume, because coin totals can change on other
        // screens.
        updateBalance();
        super.onResume();
    }

    private void updateBalance() {
        memecoinsAmount.setText(prefs.getCashText());
    }

    /**
     * Turns one Notification into a SpannableString, picks the icon, and sets the click targets.
     * It also tells the fragment when the last row is bound.
     */
    public static class NotificationsViewHolder extends BindAdapter.BindViewHolder<Notification> {

        TextView text;
        ImageView image;

        /**
         * Resolves only the source "memecoin", to the coin drawable at its intrinsic size. Any
         * other source returns null.
         */
        Html.ImageGetter imageGetter;

        /**
         * The medium typeface is loaded from assets once per view holder and is used to bold the
         * names and coin amounts.
         */
        Typeface bold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");


        public NotificationsViewHolder(View view) {
            super(view);
            text = (TextView) view.findViewById(R.id.notification_text);
            image = (ImageView) view.findViewById(R.id.notification_image);

            imageGetter = source -> {

                if (source.equals("memecoin")) {
                    Drawable d = ContextCompat.getDrawable(context, R.drawable.memecoin);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                    return d;
                }

                return null;
            };

        }

        @Override
        public void bind(final Notification notification, int position, ItemClickListener itemClickListener, BindAdapter adapter) {
            // These values come from adapter.setData in the fragment and are looked up by their
            // class.
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            Boolean isOwn = adapter.getData(Boolean.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);

            // Falls back to "noname" when the notification has no sender or the sender has no
            // nickname, so the name-based span indexes below always have a string to measure.
            String name = notification.getFromAccount() != null ? notification.getFromAccount().getNickname() : null;

            if (name == null)
                name = "noname";

            SpannableString spannableString = null;
            switch (notification.getType()) {
                case LIKE:
                    // The spans cover only the name. For the name "bob" they cover 0 to 3,
                    // stopping before the space that follows.
                    spannableString = new SpannableString(name + " " + getString(R.string.likes_your_post));
                    int index = name.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, index, 0);
                    if (notification.getFromAccount() != null && notification.getFromAccount().getProfileImage() != null) {
                        // A sender with a profile image gets it circle-cropped. Otherwise the
                        // default profile drawable is shown.
                        ImageLoader.with(image)
                                .load(notification.getFromAccount().getProfileImage())
                                .centerCrop()
                                .apply(RequestOptions.circleCropTransform())
                                .into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));

                    }
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), 0, index, 18);

                    break;
                case COMMENT:
                    spannableString = new SpannableString(name + " " + getString(R.string.commented_your_post));

                    int j = name.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, j, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), 0, j, 18);

                    if (notification.getFromAccount() != null && notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.with(image)
                                .load(notification.getFromAccount().getProfileImage())
                                .centerCrop()
                                .apply(RequestOptions.circleCropTransform())
                                .into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }

                    break;
                case SEND_COINS: {
                    // The text is built as the sender name, a phrase, the coin count and the coin
                    // word, joined by single spaces.
                    spannableString = new SpannableString(name + " " + getString(R.string.sent_you) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str));

                    int index1 = name.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, index1, 0);

                    // The span starts at the last occurrence of the coin word, minus the coin text
                    // and one space. For example, "bob sent you 25 Memecoins" gives lastIndexOf =
                    // 16, and 16 - 2 - 1 = 13, which is where "25" starts. The span then runs to
                    // the end of the text.
                    int startIndex = spannableString.toString().lastIndexOf(getString(R.string.Memecoins_str)) - notification.getDisplayCoins().length() - 1;
                    int endIndex = spannableString.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), startIndex, endIndex, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), startIndex, endIndex, 18);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), 0, name.length(), 18);

                    if (notification.getFromAccount() != null && notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.with(image)
                                .load(notification.getFromAccount().getProfileImage())
                                .centerCrop()
                                .apply(RequestOptions.circleCropTransform())
                                .into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));
                    }

                    break;
                }
                case COINS_FOR_REGISTRATION:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_creating_account));

                    // Both the start and end offsets assume that the prefix, count and coin word
                    // are joined by single spaces. With a 12-character prefix, start is 13. With
                    // the count "25", end is 13 + 2 + 9 + 1 = 25, so the span covers "25
                    // Memecoins".
                    int start = getString(R.string.You_received).length() + 1;
                    int end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);


                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case COINS_FOR_RECEIVED_LIKES:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_having) + " " + notification.getLikes() + " " + getString(R.string.likes_in_your_post));
                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case COINS_FOR_DAILY_LIKES:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_reaching) + " " + notification.getLikes() + " " + getString(R.string.daily_likes));

                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case MENTION_IN_COMMENT:
                    spannableString = new SpannableString(name + " " + getString(R.string.mentioned_you_in_a_comment));

                    j = name.length();
                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.text)), 0, j, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), 0, j, 18);

                    if (notification.getFromAccount() != null && notification.getFromAccount().getProfileImage() != null) {
                        ImageLoader.with(image)
                                .load(notification.getFromAccount().getProfileImage())
                                .centerCrop()
                                .apply(RequestOptions.circleCropTransform())
                                .into(image);
                    } else {
                        image.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.profile_default));

                    }
                    break;

                case DAILY_REWARD:
                    // Uses the same arithmetic as the other coin rewards but measures the
                    // Youve_got prefix instead.
                    spannableString = new SpannableString(getString(R.string.Youve_got) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str));

                    start = getString(R.string.Youve_got).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case REWARD_FOR_COMMENTING:
                    // The reward label is lowercased because it continues the sentence after the
                    // coin amount.
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_commenting).toLowerCase());

                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case REWARD_FOR_POSTING:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_posting).toLowerCase());

                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case REWARD_FOR_VOTING:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.Reward_for_voting).toLowerCase());

                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;

                case COINS_FOR_LIKES_IN_COMMENT:
                    spannableString = new SpannableString(getString(R.string.You_received) + " " + notification.getDisplayCoins() + " " + getString(R.string.Memecoins_str) + " " + getString(R.string.for_a_good_comment));

                    start = getString(R.string.You_received).length() + 1;
                    end = (notification.getDisplayCoins().length() + start + getString(R.string.Memecoins_str).length() + 1);

                    spannableString.setSpan(new ForegroundColorSpan(getColor(R.color.number_memcoin)), start, end, 0);
                    spannableString.setSpan(new StyledTypefaceSpan("", bold), start, end, 18);

                    image.setImageDrawable(getDrawable(R.drawable.memcoin_medium));
                    break;


                default:
                    spannableString = null;
                    break;
            }

            // A null string, which comes from an unhandled type, collapses the row to zero height
            // instead of removing it, so positions still line up with the adapter list.
            if (spannableString != null) {
                // The height is reset to wrap content because a recycled row may have been
                // collapsed by an earlier unknown notification.
                root.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                text.setText(spannableString);
            } else {
                root.getLayoutParams().height = 0;
            }

            // Only notifications tied to a post, meaning a non-zero postId, open post details. The
            // selected tab is stored first. Coin rewards without a post do nothing when tapped.
            root.setOnClickListener(v -> {
                if (notification.getPostId() != 0) {
                    AnalyticsLogger.logSimpleEvent(activity, "follow_notification");
                    prefs.setSelectedTab("notification");
                    context.startActivity(new Intent(context, PostDetailsActivity.class).putExtra("post_id", notification.getPostId()));
                }
            });

            // The avatar opens the sender's profile only when there is a sender with a non-zero
            // id, so taps on coin icons do nothing.
            image.setOnClickListener(v -> {
                if (notification.getFromAccount() != null && notification.getFromAccount().getId() != 0) {
                    AnalyticsLogger.logSimpleEvent(activity, "follow_notification");
                    context.startActivity(new Intent(context, ProfileFragmentActivity.class).putExtra("account", notification.getFromAccount()));
                }
            });

            // Fires each time the last row is bound, including rebinds. The offset check in
            // request drops the repeated pages this can cause.
            if (position == adapter.getList().size() - 1)
                itemClickListener.onItemClick(null, -1);

        }

    }


}
