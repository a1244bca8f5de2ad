/*
 * Shows one tab of a post feed in a RecyclerView and pages it from the server. It picks the feed,
 * best, giveaway or new request from the "page_num" argument, shifted when the user is signed out.
 * The adapter list always has the same shape: the "new_post" String header first, a Boolean
 * spinner last (true while more may load, false once loading stops), and posts, giveaways or
 * banners between them. Row holders report taps and the load-more signal through one listener set
 * in onCreateView, which acts on the object's type and position. Activity results, broadcasts and
 * onMessage tags replace, remove or reload rows, and a view session opened by "wall_open" is
 * logged to analytics on pause or when another tab opens.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import viewer.ImageViewer;
import viewer.OnTapListener;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.EditTagsActivity;
import com.solvonex.memasik.activity.LikesListActivity;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PostActivity;
import com.solvonex.memasik.activity.PostDetailsActivity;
import com.solvonex.memasik.activity.PremiumsActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.activity.PromoteActivity;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.adapter.FollowersAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.IgnoredData;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.api.response.PostsResponse;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.api.response.WrappedPost;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.BannerData;
import com.solvonex.memasik.data.CountryData;
import com.solvonex.memasik.data.Extra;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.data.GiveawayResponse;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.data.ViewEvent;
import com.solvonex.memasik.viewholder.GiveawayEvent;
import com.solvonex.memasik.viewholder.GiveawayViewHolder;

import app.notification.ReadMoreOption;

import com.solvonex.memasik.images.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.mapper.ItemClickListener;
import app.api.mapper.Dialogs;
import app.api.mapper.DisplayUtils;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import mapper.PostResponseParser;
import app.api.mapper.ShareUtils;
import app.api.mapper.AnalyticsLogger;

import storage.AppPreferences;

/**
 * getRequestManager, checkSignedIn, getBaseActivity, setupProgress, unregisterReceiver and
 * firebaseAnalytics are inherited, not defined in this class.
 */
public class MemePostsFragment extends ImagePickerFragment {
    private static final String TAG = MemePostsFragment.class.getSimpleName();
    /**
     * Shared by every LimitedOfferBannerViewHolder to strike through the old price; each bind
     * attaches it to a new SpannableString.
     */
    private static final StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
    SwipeRefreshLayout refreshLayout;
    TextView emptyView;
    RecyclerView recyclerView;
    View countryEmptyLayout;
    TextView countryEmptyText;
    AppPreferences session;
    BindAdapter adapter;
    /**
     * Rows asked for per request. A response with fewer rows than this ends paging, or for
     * giveaways ends the ongoing stage.
     */
    private int pageSize = 10;
    /**
     * While true, load-more signals are ignored. Pull-to-refresh and a null "reload" reset it.
     */
    private boolean endReached = false;
    /**
     * Sent with feed, best and new requests. It changes only on pull-to-refresh and on an OK 2770
     * result, so every later page of one load sends the same value.
     */
    private long requestTime = System.currentTimeMillis();
    /**
     * Set when PostActivity is launched and cleared 2000 ms later, so repeated taps in that window
     * open it once.
     */
    private boolean postInProgress = false;
    /**
     * Becomes true when any page response arrives or on a null "reload"; wall_open starts a load
     * only while it is false.
     */
    private boolean loadedOnce = false;
    /**
     * The row last reported as viewed. The same row is reported again only after another row has
     * been first fully visible.
     */
    private int lastVisiblePosition = 0;
    private List extraIds = new ArrayList();
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Read from remote config, falls back to 10 when not positive, and is read again after a
     * successful fetch.
     */
    private long bannerFrequency;
    /**
     * Author ids from the ignored-accounts reply (its by and i lists), fetched again before each
     * page. Both are null until the first reply, and filterBlocked passes posts through unfiltered
     * while either is null.
     */
    private List blockedByIds;
    private List blockedIds;
    /**
     * Start of the open view session in ms. The default 0 means no session, so
     * sendPostViewAnalytics sends nothing before the first matching wall_open.
     */
    private long viewStartTime;
    /**
     * Highest 1-based adapter position bound during the session; header and spinner positions
     * count too.
     */
    private int viewDepth;
    /**
     * Giveaway paging stage, used as the sort and tab query values. It starts at ongoing and
     * prize, becomes finished and date when the ongoing list runs short, and reloadFromFirstStage
     * sets it back.
     */
    private String giveawaySort = "ongoing";
    private String giveawayTab = "prize";
    /**
     * Ongoing giveaway rows above the finished ones; a finished page's offset counts only its own
     * stage's rows.
     */
    private int ongoingRows;
    /**
     * Kept so scroll_to_first_post can read the first visible position.
     */
    private LinearLayoutManager layoutManager;
    /**
     * Created in onResume for the giveaway tab only and cancelled in onPause.
     */
    private CountDownTimer tickTimer;
    /**
     * Tab name stored by the last analytics flush. It is set to "profile" if a post is opened
     * before any flush, and it feeds both the view-event source and the details intent's source
     * extra.
     */
    private String feedSource;
    /**
     * Registered in onResume and unregistered in onPause, so post and giveaway updates arrive only
     * while the fragment is resumed.
     */
    private BroadcastReceiver updateReceiver;

    public MemePostsFragment() {
    }

    /**
     * Builds the list, its scroll and click listeners, and the refresh handler. It also starts a
     * remote-config fetch and a blocked-accounts fetch, and seeds the list with the header and a
     * loading spinner. No page is requested here: the first load comes from wall_open, a "reload"
     * message or pull-to-refresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        setupAnalytics();

        session = new AppPreferences(getActivity());

        RelativeLayout view = (RelativeLayout)
                inflater.inflate(R.layout.meme_posts, null);

        recyclerView = view.findViewById(R.id.meme_posts_recycler_view);
        refreshLayout = view.findViewById(R.id.memes_wall_swipe_refresh);
        emptyView = view.findViewById(R.id.tv_empty);
        countryEmptyLayout = view.findViewById(R.id.ll_country_empty);
        countryEmptyText = view.findViewById(R.id.tv_country_empty_wall);
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        // The fetch is asynchronous, so the getLong below sees defaults or earlier activated
        // values. onRemoteConfigFetched reads the value again if the fetch succeeds.
        remoteConfig.fetchAndActivate().addOnCompleteListener(task -> onRemoteConfigFetched(task));
        getBlocked();

        bannerFrequency = remoteConfig.getLong("banner_frequency");
        // A missing, zero or negative remote value falls back to 10.
        if (bannerFrequency <= 0) bannerFrequency = 10;
        setupProgress(view);
        // The adapter is created only once per fragment instance and reused if the view is created
        // again.
        if (adapter == null) {
            adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(String.class, NewPostHolder.class, R.layout.new_post));
                    list.add(new Binder(CountryData.class, CountryHolder.class, R.layout.item_country_permission));
                    list.add(new Binder(Post.class, PostViewHolder.class, R.layout.item_post));
                    list.add(new Binder(GiveawayData.class, GiveawayViewHolder.class, R.layout.item_giveaway));
                    list.add(new Binder(BannerData.class, LimitedOfferBannerViewHolder.class, R.layout.item_limited_offer));
                    list.add(new Binder(Boolean.class, FollowersAdapter.SpinnerViewHolder.class, R.layout.spinner_view));
                    return list;
                }

                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
                    this.onBindViewHolder((BindViewHolder) viewHolder, i);
                }

                @Override
                public void onBindViewHolder(BindViewHolder holder, int position) {
                    super.onBindViewHolder(holder, position);
                    // Positions are 0-based: binding position 5 records depth 6. Depth only grows
                    // until a new session or a flush resets it.
                    int dep = position + 1;
                    if (dep > viewDepth) viewDepth = dep;
                }
            };
        }
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Index 0 is always the header. The paging maths subtracts it together with the trailing
        // spinner.
        adapter.getList().add("new_post");
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int newPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                            .findFirstCompletelyVisibleItemPosition();
                    if (newPosition != RecyclerView.NO_POSITION && newPosition != 0) {
                        if (lastVisiblePosition != newPosition) {
                            lastVisiblePosition = newPosition;
                            if (adapter.getList().get(lastVisiblePosition) instanceof Post) {

                                Post post = ((Post) adapter.getList().get(lastVisiblePosition));
                                sendViewEvent(String.valueOf(post.getAccount().getId()),
                                        String.valueOf(post.getId()));
                                addPostView(post.getId());
                            } else if (adapter.getList().get(lastVisiblePosition) instanceof GiveawayData) {
                                GiveawayData post = ((GiveawayData) adapter.getList().get(lastVisiblePosition));
                                sendViewEvent(String.valueOf(post.getIdOld()),
                                        String.valueOf(post.getId()));
                                addPostView(post.getIdOld());
                            }
                        }
                    }
                }
            }
        });
        // The trailing spinner. getPosts swaps it to false when paging ends or a request fails,
        // and resetList puts back true.
        adapter.getList().add(true);
        // The single handler for everything holders report; the object's type and the position
        // together pick the action. Example: header, 10 posts and spinner give size 12, so the
        // load-more signal asks for page 10. Positions -1 and -2 are tap codes, not list indexes.
        adapter.setListener((object, position) -> {
            // A null object is the load-more signal from the last content row. Size minus 2 is the
            // number of content rows; less the ongoing giveaways above them, it becomes the page
            // value. Once endReached is set the signal is ignored until pull-to-refresh or a null
            // "reload" clears it.
            if (object == null && !endReached) getPosts(adapter.getList().size() - 2 - ongoingRows);
            else if (object != null) {
                // A WrappedResponse carries a post the server updated. It replaces the row at the
                // reported position, a like_post event is logged, and when the fragment was
                // created with show_likes the navigation activity is told the account changed.
                if (object instanceof WrappedResponse) {
                    adapter.getList().set(position, ((WrappedResponse) object).getPost());
                    if (getActivity() != null) {
                        AnalyticsLogger.logEventWithParams(getBaseActivity(), "like_post",
                                "tab_name", session.getSelectedTab(),
                                "post_id", String.valueOf(((WrappedResponse) object).getPost().getId()),
                                "account_id", String.valueOf(session.getAccount().getId())
                        );
                        if (getArguments() != null) {
                            boolean showLikes = getArguments().getBoolean("show_likes", false);
                            if (showLikes) {
                                ((NewNavigationActivity) getActivity()).onAccountUpdated();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if (object instanceof PostN) {
                    Post post = new PostResponseParser(session.getAccount().getId())
                            .toPostForAuthor((PostN) object);
                    adapter.getList().set(position, post);
                    if (getActivity() != null) {
                        AnalyticsLogger.logEventWithParams(getBaseActivity(), "like_post",
                                "tab_name", session.getSelectedTab(),
                                "post_id", String.valueOf(post.getId()),
                                "account_id", String.valueOf(session.getAccount().getId())
                        );
                        if (getArguments() != null) {
                            boolean showLikes = getArguments().getBoolean("show_likes", false);
                            if (showLikes) {
                                ((NewNavigationActivity) getActivity()).onAccountUpdated();
                            }
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else if (object instanceof GiveawayData) {
                    // Giveaways open in the details screen with request code 323, which
                    // onActivityResult handles as IMAGE_CODE.
                    startActivityForResult(new Intent(getActivity(), PostDetailsActivity.class)
                            .putExtra("giveaway_id", ((GiveawayData) object).getIdOld()), 323);
                } else if ((position == -1 || position == -2) && object instanceof Post) {
                    if (getActivity() != null) {
                        // The tab index is shifted by one for signed-out users. The switch stores
                        // a tab name, and the selected tab is then set to profile before the
                        // details screen starts.
                        int type = getArguments().getInt("page_num");
                        if (!isUserSignedIn()) type++;
                        switch (type) {
                            case 0:
                                session.setSelectedTab("subs");
                                break;
                            case 1:
                                session.setSelectedTab("top");
                                break;
                            case 2:
                                session.setSelectedTab("country");
                                break;
                            case 3:
                                session.setSelectedTab("new");
                                break;
                        }
                        // feedSource is null until the first analytics flush; profile is used then
                        // and stays until a flush overwrites it.
                        if (feedSource == null) {
                            feedSource = "profile";
                        }
                        session.setSelectedTab("profile");
                        Intent postIntent = new Intent(getActivity(), PostDetailsActivity.class);
                        Post post = (Post) object;
                        // Code 323 brings an updated or removed post back to onActivityResult.
                        startActivityForResult(postIntent
                                .putExtra("post_id", post.getId())
                                .putExtra("comments_count", post.getCommentsCount())
                                .putExtra("source", "post__feed_" + feedSource), 323);
                    }
                } else if (object instanceof String) {
                    if (session.getAccount().isSignedIn()) {
                        if (getActivity() != null && !postInProgress) {
                            AnalyticsLogger.logFragmentEvent(this, "WRITE_POST_CLICK");
                            postInProgress = true;
                            // This is started from the activity, so the 434 result goes to the
                            // activity's onActivityResult, not this fragment's.
                            getActivity().startActivityForResult(new Intent(getActivity(), PostActivity.class)
                                    .putExtra("type", 0), 434);
                            // Clears the guard after 2000 ms whether or not PostActivity has
                            // closed.
                            new Handler().postDelayed(() -> clearPostingFlag(), 2000);
                        }
                    } else {
                        checkSignedIn(session, 23432);
                    }
                } else if (object instanceof WrappedPost) {
                    if (getActivity() != null) {
                    }
                } else if (object instanceof GiveawayEvent) {
                    GiveawayEvent event = (GiveawayEvent) object;
                    if (event.getEventName().equals("update_giveaway")) {
                        String id = (String) event.getValue();
                        getRequestManager().getGiveawayPost(session.getAccount()
                                .getToken(), id, new LogListener<GiveawayData>(GiveawayData.class) {
                            @Override
                            public void response(GiveawayData response) {
                                response.map();
                                adapter.getList().set(position, response);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void error(VolleyError error, String response) {

                            }
                        });
                    }
                } else if (object instanceof BannerData) {
                    if (getActivity() != null) {
                        // The banner type picks the action: 4 review flow, 2 invite share, 1
                        // premium screen, 3 new post with the same 2000 ms guard as the header, 5
                        // limited offer. Type 5 is started from this fragment, so its 2770 result
                        // reloads here; type 1 is started from the activity, so its result goes
                        // there.
                        switch (((BannerData) object).getType()) {
                            case 4:
                                AnalyticsLogger.logFragmentEvent(this, "banner_rate");
                                if (getActivity() != null &&
                                        getActivity() instanceof NewNavigationActivity)
                                    ((NewNavigationActivity) getActivity()).launchReviewFlow();
                                break;
                            case 2:
                                AnalyticsLogger.logFragmentEvent(this, "banner_invite_friend");
                                shareInvite();
                                break;
                            case 1:
                                AnalyticsLogger.logFragmentEvent(this, "banner_premium");
                                getActivity().startActivityForResult(new Intent
                                        (getActivity(), PremiumsActivity.class), 2770);
                                break;
                            case 3:
                                AnalyticsLogger.logFragmentEvent(this, "banner_post");
                                if (session.getAccount().isSignedIn()) {
                                    if (!postInProgress) {
                                        postInProgress = true;
                                        getActivity().startActivityForResult(new Intent
                                                (getActivity(), PostActivity.class)
                                                .putExtra("type", 0), 434);
                                        new Handler().postDelayed(() -> postInProgress = false, 2000);
                                    }
                                } else {
                                    checkSignedIn(session, 23432);
                                }
                                break;
                            case 5:
                                AnalyticsLogger.logFragmentEvent(this,
                                        "premium_limited_offer_wall");
                                startActivityForResult(new Intent(getActivity(),
                                        LimitedOfferActivity.class)
                                        .putExtra("start_point", 1), 2770);
                                break;
                        }
                    }
                }
            }
        });
        // Holders look these values up by class with adapter.getData.
        adapter.setData(session, getActivity(), firebaseAnalytics);
        // Pull-to-refresh takes a new requestTime and loads again from the first stage.
        refreshLayout.setOnRefreshListener(() -> {
            requestTime = System.currentTimeMillis();
            Log.d(TAG, "page_num " + getArguments().getInt("page_num"));
            Log.d(TAG, "getReal " + getRealPageNum());
            reloadFromFirstStage();
        });
        return view;
    }

    /**
     * Resets giveaway paging to its first stage and clears the end flag, then clears the list and
     * loads page 0.
     */
    private void reloadFromFirstStage() {
        giveawayTab = "prize";
        giveawaySort = "ongoing";
        endReached = false;
        resetList();
        getPosts(0);
    }

    /**
     * Restores the list's fixed shape, header then a loading spinner. It also clears the
     * ongoing-giveaway count, so the next page value starts from zero content rows.
     */
    private void resetList() {
        adapter.clearList();
        ongoingRows = 0;
        adapter.getList().add("new_post");
        adapter.getList().add(true);
    }

    /**
     * False when there is no account object, as well as when the account is signed out.
     */
    private boolean isUserSignedIn() {
        return session.getAccount() != null && session.getAccount().isSignedIn();
    }

    /**
     * Keeps only posts whose author id is in neither blocked list, casting every element to Post.
     * If either list has not arrived yet, or both are empty, the same list object is returned.
     */
    private List filterBlocked(List posts) {
        if (blockedByIds == null || blockedIds == null || (blockedByIds.size() == 0 && blockedIds.size() == 0))
            return posts;
        List<Post> filtered = new ArrayList<>();
        for (Post p : ((List<Post>) posts)) {
            if (!blockedByIds.contains(p.getAccount().getId()) && !blockedIds.contains(p.getAccount().getId())) {
                filtered.add(p);
            }
        }
        return filtered;
    }

    /**
     * Only adds one for signed-out users. getPosts and onResume map page_num 1 to 3 instead, so
     * this value is used just in the refresh log.
     */
    private int getRealPageNum() {
        int page = getArguments().getInt("page_num");
        if (!isUserSignedIn()) {
            page++;
        }
        return page;
    }

    /**
     * Opens the system share chooser with the invite text as plain text.
     */
    private void shareInvite() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invite_friends));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_friends)));
    }

    /**
     * Forwards a tap on the access button as a click carrying the CountryData and its position.
     */
    public static class CountryHolder extends BindAdapter.BindViewHolder<CountryData> {
        TextView btnAccess;

        public CountryHolder(View itemView) {
            super(itemView);
            btnAccess = itemView.findViewById(R.id.tv_access);
        }

        @Override
        public void bind(CountryData object, int position, ItemClickListener listener, BindAdapter adapter) {
            btnAccess.setOnClickListener(v -> {
                onClick(object, position, listener);
            });
        }
    }

    /**
     * Header row. It is hidden when preferences hold no account; otherwise it shows the account's
     * avatar cropped to a circle, or the default picture, and any tap sends the "new_post" string.
     */
    public static class NewPostHolder extends BindAdapter.BindViewHolder<String> {
        ImageView profileImage;

        public NewPostHolder(View itemView) {
            super(itemView);
            profileImage = itemView.findViewById(R.id.new_post_profile_image);
        }

        AppPreferences prefs;

        @Override
        public void bind(String object, int position, ItemClickListener listener, BindAdapter adapter) {
            prefs = adapter.getData(AppPreferences.class);
            if (prefs.getAccount() != null) {
                root.setVisibility(View.VISIBLE);
                if (prefs.getAccount().getProfileImage() != null) {
                    ImageLoader.fromContext(context).load(prefs.getAccount().getProfileImage()).centerCrop()
                            .apply(RequestOptions.circleCropTransform()).into(profileImage);
                } else {
                    profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
                }
            } else {
                root.setVisibility(View.GONE);
            }
            root.setOnClickListener(v -> {
                onClick(object, position, listener);
            });
        }
    }

    /**
     * Renders one post and wires its like, share, profile, menu and gift actions. Taps that need
     * the owning screen go back through the listener with the post and a code.
     */
    public static class PostViewHolder extends BindAdapter.BindViewHolder<Post> {
        ImageView image;
        TextView text;
        ImageView like;
        protected TextView likeCount;
        ImageView share;
        ImageView profileImage;
        TextView nickname;
        TextView date;
        View dots;
        protected TextView commentsCount;
        TextView likesList;
        View vip;
        TextView gift;
        /**
         * Listener code for a gift tap; this fragment handles it like -1 and opens the post
         * details.
         */
        public static final int GIFT_CLICK = -2;
        View root;

        public PostViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.post_image);
            text = itemView.findViewById(R.id.post_text);
            like = itemView.findViewById(R.id.post_like);
            likeCount = itemView.findViewById(R.id.post_like_count);
            share = itemView.findViewById(R.id.post_share);
            profileImage = itemView.findViewById(R.id.post_profile_image);
            nickname = itemView.findViewById(R.id.post_profile_nickname);
            date = itemView.findViewById(R.id.post_date);
            dots = itemView.findViewById(R.id.post_dots);
            commentsCount = itemView.findViewById(R.id.post_comment_count);
            likesList = itemView.findViewById(R.id.liked_list_text);
            vip = itemView.findViewById(R.id.post_vip);
            gift = itemView.findViewById(R.id.post_donat_count);
            // The image is fixed at half the screen height with a 16 dp top margin, set once per
            // holder rather than per bind.
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) image.getLayoutParams();
            layoutParams.height = (int) (DisplayUtils.getScreenHeight() / 2f);
            layoutParams.setMargins(0, DisplayUtils.dpToPixelsInt(16f), 0, 0);
            image.setLayoutParams(layoutParams);
            root = itemView;
        }

        /**
         * Allows one like request at a time for this holder; handleLike sets it and clears it on
         * reply or error.
         */
        boolean loading = false;

        public void openProfile(AccountResponse response) {

            context.startActivity(new Intent(context, ProfileFragmentActivity.class)
                    .putExtra("account", response));
        }

        public ArrayList<String> pullLinks(String text) {
            ArrayList<String> links = new ArrayList<String>();

            String regex = "\\(?\\b(https?://|www[.]|ftp://)[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";
            Matcher m = Pattern.compile(regex).matcher(text);
            while (m.find()) {
                String urlStr = m.group();
                if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
                links.add(urlStr);
            }
            return links;
        }

        /**
         * Binds one post. dotsView and isPostDetails are null-checked: without them the row keeps
         * its own menu view and image taps report -1.
         */
        @Override
        public void bind(Post post,
                         int position,
                         ItemClickListener listener,
                         BindAdapter adapter) {
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            View dotsView = adapter.getData(View.class);
            LoginData loginData = adapter.getData(LoginData.class);
            Boolean isPostDetails = adapter.getData(Boolean.class);

            // The last content row, just above the spinner, sends null to ask for the next page.
            // Example: with size 12 the row at position 10 sends it. It fires on every bind of
            // that row, and the owner decides whether to load.
            if (listener != null && position == adapter.getList().size() - 2) {
                listener.onItemClick(null, position);
            }
            // A menu view supplied through the adapter replaces the row's own dots from this bind
            // on.
            if (dotsView != null) dots = dotsView;
            String imageLink = post.getImageLink();
            String videoLink = post.getVideoLink();
            String postText = post.getDescription();
            ArrayList<String> images = new ArrayList<>();
            // The tap viewer is attached only when there is an image link. It reports -405 in
            // post-details mode and -1 otherwise.
            if (post.getImageLink() != null) {
                new ImageViewer.Builder(activity)
                        .allowZooming(false)
                        .allowSwipeToDismiss(false)
                        .setTargetView(image)
                        .setOnTapListener(new OnTapListener() {
                            @Override
                            public void onTap(View view) {
                                if (isPostDetails != null && isPostDetails) {
                                    listener.onItemClick(post, -405);
                                } else listener.onItemClick(post, -1);
                            }
                        })
                        .build();
            }
            // Video id taken from links in the description. It stays empty when there is no
            // description or no matching link.
            String id = "";

            if (post.getDescription() != null && !post.getDescription().isEmpty()) {
                text.setVisibility(View.VISIBLE);
                // Collapsible description. A mention tap removes every @ and looks the account up
                // by nickname; it opens that profile on success and does nothing on error.
                ReadMoreOption readMore = new ReadMoreOption.Builder(context)
                        .textLength(3, 1)
                        .moreLabel(getString(R.string.read_more))
                        .lessLabel(getString(R.string.collapse))
                        .moreLabelColor(ContextCompat.getColor(context, R.color.full_gray))
                        .lessLabelColor(ContextCompat.getColor(context, R.color.full_gray))
                        .labelUnderLine(false)
                        .expandAnimation(false)
                        .source("post")
                        .mentionClickListener(s -> {
                            String nick = s.replaceAll("@", "");
                            activity.getRequestManager().getAccountNickname(nick, prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                                @Override
                                public void response(AccountResponse response) {
                                    activity.startActivity(new Intent(activity,
                                            ProfileFragmentActivity.class)
                                            .putExtra("account", response));
                                }

                                @Override
                                public void error(VolleyError error, String response) {

                                }
                            });
                        })
                        .build();
                // Posted to the view's queue, so the text is applied after the current bind
                // returns.
                text.post(() -> readMore.addReadMoreTo(text, postText));

                ArrayList<String> links = pullLinks(postText);
                for (String link : links) {
                    // Only video-site links are examined. The lookbehind keeps the text after
                    // watch?v=, /videos/, /embed/ or the short-link host, up to the next &, # or
                    // ?: watch?v=abc12&t=5 gives abc12. A later matching link overwrites an
                    // earlier one.
                    if (link.contains("youtube.com") ||
                            link.contains("youtu.be")) {
                        Pattern p = Pattern.compile("(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*");
                        Matcher m = p.matcher(link);
                        if (m.find())
                            id = m.group();
                    }
                }
                // A long press copies the full description; returning false leaves the event
                // unconsumed.
                text.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        MemeUtils.copyToClipboard(context, post.getDescription());


                        return false;
                    }
                });
            } else {
                text.setVisibility(View.GONE);
            }
            // Image source order: a video frame first (Glide's frame option is in microseconds, so
            // 1000 is one millisecond in). Next, when there is no image link, a thumbnail built
            // from the video id. Otherwise the image link.
            if (videoLink != null && !videoLink.isEmpty()) {
                RequestOptions requestOptions = new RequestOptions()
                        .frame(1000L);
                ImageLoader.fromView(image).asBitmap()
                        .load(videoLink).apply(requestOptions).centerCrop().into(image);
            } else if (!id.isEmpty() && (imageLink == null || imageLink.isEmpty())) {
                ImageLoader.fromView(image).load("https://img.youtube.com/vi/" + id + "/0.jpg").centerCrop().into(image);
            } else {
                ImageLoader.fromView(image).load(imageLink).centerCrop().into(image);
            }

            // Either an active VIP subscription or the account's vip flag shows the badge.
            if (post.getAccount().getVipSubscription().isActive() || post.getAccount().isVip()) {
                vip.setVisibility(View.VISIBLE);
            } else {
                vip.setVisibility(View.GONE);
            }
            // Banned accounts and accounts without a picture get the default avatar.
            if (post.getAccount() != null && post.getAccount().getProfileImage() != null
                    && !post.getAccount().isBanUntilNow()) {
                ImageLoader.fromContext(context).load(post.getAccount().getProfileImage()).centerCrop()
                        .apply(RequestOptions.circleCropTransform()).into(profileImage);
            } else {
                profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
            }
            if (post.getAccount() != null && post.getAccount().getNickname() != null)
                nickname.setText(post.getAccount().getNickname());
            else
                nickname.setText(context.getResources().getString(R.string.No_Name));

            // createdAt is parsed as an ISO date and shown relative to now.
            date.setText(MemeUtils.formatRelativeDate(context,
                    MemeUtils.parseIsoDate(post.getCreatedAt())));

            likeCount.setText(post.getUpvotesCount() + "");
            if (post.isUpvotedByOwn())
                like.setImageResource(R.drawable.ic_like_filled);
            else
                like.setImageResource(R.drawable.ic_like);
            // A zero gift count hides the view; a later bind with a non-zero count shows it again.
            if (post.getGiftsCount() == 0) {
                gift.setVisibility(View.GONE);
            } else {
                gift.setVisibility(View.VISIBLE);
                gift.setText(String.valueOf(post.getGiftsCount()));
            }


            // Built from this holder, the post and the values shared through the adapter, so a
            // like can update the row and report back through the listener.
            PostClickListener likeClick = new PostClickListener(this, loginData, post,
                    activity, prefs, adapter, listener, position);

            like.setOnClickListener(likeClick);
            SpannableString likeText = MemeUtils.buildLikedBySpannable(post, context);
            if (likeText != null && !likeText.toString().isEmpty() && likeText.length() > 0) {
                likesList.setVisibility(View.VISIBLE); // a recycled row may have hidden it
                likesList.setText(MemeUtils.buildLikedBySpannable(post, context));
            } else
                likesList.setVisibility(View.GONE);
            likesList.setOnClickListener(v -> {
                activity.startActivity(new Intent(activity, LikesListActivity.class)
                        .putExtra("post", post));
            });

            // An explicit comment count wins over the size of an attached comments list; with
            // neither, the count is hidden.
            if (post.getCommentsCount() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(String.valueOf(post.getCommentsCount()));
            } else if (post.getComments() != null) {
                commentsCount.setVisibility(View.VISIBLE);
                commentsCount.setText(post.getComments().size() + "");
            } else {
                commentsCount.setVisibility(View.GONE);
            }
            // A row tap reports -1, the same code an image tap sends outside post details.
            root.setOnClickListener(v -> {
                onClick(post, -1, listener);
            });
            // Share logs an event and sends a plain-text post link built from the post id.
            share.setOnClickListener((v) ->
            {
                AnalyticsLogger.logSimpleEvent(activity, "share_post_link");

                ShareUtils.shareText(activity, "https://app.example/p/" + post.getId());
            });
            // Avatar, nickname and date all open the author's profile.
            profileImage.setOnClickListener((v) -> {
                openProfile(post.getAccount());
            });
            nickname.setOnClickListener((v) -> {
                openProfile(post.getAccount());
            });
            date.setOnClickListener((v) -> {
                openProfile(post.getAccount());
            });

            // The menu lists Copy link, then Remove for the viewer's own post or Report and Block
            // for anyone else's, then Save to favourite. One fixed account id also gets Promote.
            // The chosen label is matched back against the same string resources.
            dots.setVisibility(View.VISIBLE);
            dots.setOnClickListener(v -> {
                List list = new ArrayList<>();

                list.add(getString(R.string.Copy_link));
                if (prefs.getAccount().getId() == post.getAccount().getId()) {
                    list.add(getString(R.string.Remove));
                } else {
                    list.add(getString(R.string.Report_str));
                    list.add(getString(R.string.Block_user));
                }
                list.add(getString(R.string.Save_to_favourite));

                if (prefs.getAccount().getId() == 2659925) {
                    list.add(getString(R.string.Promote));
                }

                String[] items = (String[]) list.toArray(new String[list.size()]);

                Dialogs.showPopupMenu(activity,
                        dotsView != null ? dots : dots,
                        id1 -> {
                            String s = (String) id1;
                            if (s.equals(getString(R.string.Remove))) {
                                // Progress shows before the confirm dialog and is hidden on No, on
                                // cancel, and when removal succeeds or fails.
                                activity.showProgress();
                                Dialogs.showYesDialog(activity, activity.getResources().getString(R.string.Are_you_sure_remove_post),
                                        (dialog) -> {
                                            activity.getRequestManager().removePost(post,
                                                    prefs.getAccount().getToken(),
                                                    new LogListener<String>(String.class) {
                                                        @Override
                                                        public void error(VolleyError error, String response) {
                                                            if (PostViewHolder.this.context != null) {
                                                                activity.hideProgress();
                                                                NetworkErrorHandler.showErrorToast(activity, error);
                                                            }
                                                        }

                                                        @Override
                                                        public void response(String response) {
                                                            activity.hideProgress();
                                                            // remove_post is the tag onMessage handles by
                                                            // dropping the row with this post's id; the listener
                                                            // then gets a MessageEvent at position 0.
                                                            activity.sendMessage("remove_post", post);
                                                            if (listener != null)
                                                                listener.onItemClick(
                                                                        new MessageEvent("remove_post"),
                                                                        0);
                                                        }
                                                    });
                                        },
                                        (dialog) -> {
                                            activity.hideProgress();
                                        }).setOnCancelListener((dialog) ->
                                        activity.hideProgress());
                            } else if (s.equals(getString(R.string.Report_str))) {
                                Dialogs.showReportDialogDefault(activity,
                                        prefs.getAccount().getToken(), post.getId(), 0);
                            } else if (s.equals(getString(R.string.Copy_link))) {
                                // Copies the post link, using the app name as the clip label.
                                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name), "https://app.example/p/" + post.getId());
                                clipboard.setPrimaryClip(clip);

                                Toast.makeText(activity, activity.getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
                            } else if (s.equals(getString(R.string.Promote))) {
                                activity.startActivity(new Intent(activity, PromoteActivity.class)
                                        .putExtra("post", new WrappedPost(post)));
                            } else if (s.equals(getString(R.string.Save_to_favourite))) {
                                // A false result from addFavoritePost shows the Already added
                                // message instead of Saved.
                                if (prefs.addFavoritePost(post))
                                    Toast.makeText(activity, activity.getResources().getString(R.string.Saved), Toast.LENGTH_LONG).show();
                                else
                                    Toast.makeText(activity, activity.getResources().getString(R.string.Already_added), Toast.LENGTH_LONG).show();
                            } else if (s.equals(getString(R.string.Edit_tags))) {
                                activity.startActivityForResult(new Intent(activity, EditTagsActivity.class)
                                        .putExtra("post", post), 532);
                            } else if (s.equals(getString(R.string.Block_user))) {
                                // Blocking only shows a toast and rebinds; no rows are removed
                                // here, and a failure is silent.
                                activity.getRequestManager().blockUser(prefs.getAccount().getToken(), post.getAccount().getId(),
                                        new LogListener<AccountResponse>(AccountResponse.class) {
                                            @Override
                                            public void response(AccountResponse object) {
                                                activity.toast(PostViewHolder.this.getString(R.string.The_user_is_blocked));
                                                adapter.notifyDataSetChanged();
                                            }

                                            @Override
                                            public void error(VolleyError error, String response) {
                                            }
                                        });
                            }
                        },
                        items);
            });
            gift.setOnClickListener(v -> {
                onClick(post, GIFT_CLICK, listener);
            });
        }

        /**
         * Applies a like or unlike on the post at once, then sends it to the server. On reply, the
         * PostN goes to the listener at the same position; on error the toggle is undone and an
         * error toast shown. The caller's LoginData, or a new one holding the post id, gets like =
         * 1 and goes to checkSignedIn. Nothing happens unless that returns true and this holder
         * has no like in flight. Liking one's own post only shows a toast.
         */
        public static void handleLike(PostViewHolder holder,
                                      LoginData loginData,
                                      Post post, BaseMediaActivity activity,
                                      AppPreferences prefs,
                                      BindAdapter adapter,
                                      ItemClickListener listener,
                                      int position,
                                      View v) {
            LoginData needLoginData = new LoginData();
            if (loginData == null) {
                needLoginData.postId = post.getId();
            } else {
                needLoginData = loginData;
            }
            needLoginData.like = 1;
            if (activity.checkSignedIn(prefs, 0, needLoginData) && !holder.loading) {
                if (prefs.getAccount().getId() != post.getAccount().getId()) {
                    Log.d("oO", "like");
                    holder.loading = true;
                    // The type comes from the state before toggling: a post the user already liked
                    // sends dislikes.
                    String type = post.isUpvotedByOwn() ? "dislikes" : "likes";
                    post.toggleLike();
                    adapter.notifyDataSetChanged();
                    activity.getRequestManager().likeUnlike(prefs.getAccount().getToken(),
                            post.getId(), type, new LogListener<PostN>(PostN.class) {
                                @Override
                                public void response(PostN obj) {
                                    Log.d("oO", "like done");
                                    AnalyticsLogger.logEventWithParams(activity, "like_post",
                                            "tab_name", prefs.getSelectedTab(),
                                            "post_id", String.valueOf(post.getId()),
                                            "account_id", String.valueOf(prefs.getAccount().getId())
                                    );
                                    holder.loading = false;
                                    if (listener != null)
                                        listener.onItemClick(obj,
                                                position);
                                }

                                @Override
                                public void error(VolleyError error, String response) {
                                    holder.loading = false;
                                    if (activity != null) {
                                        post.toggleLike();
                                        adapter.notifyDataSetChanged();
                                        NetworkErrorHandler.showErrorToast(activity, error);
                                    }
                                }
                            });
                } else {
                    Toast.makeText(activity, holder.getString(R.string.Self_like_prohibitet), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Binds an image resource and button text from BannerData and forwards taps on the button.
     */
    public static class BannerViewHolder extends BindAdapter.BindViewHolder<BannerData> {
        ImageView bannerImage;
        TextView bannerText;
        public BannerViewHolder(View itemView) {
            super(itemView);
            bannerImage = itemView.findViewById(R.id.iv_image);
            bannerText = itemView.findViewById(R.id.tv_button);
        }

        AppPreferences prefs;

        @Override
        public void bind(BannerData object, int position, ItemClickListener listener, BindAdapter adapter) {
            prefs = adapter.getData(AppPreferences.class);
            bannerImage.setImageResource(object.getImageRes());
            bannerText.setText(object.getText());
            bannerText.setOnClickListener(v -> onClick(object, position, listener));
        }
    }

    /**
     * Limited-offer banner: the saved price with its amount struck through, plus a button labelled
     * from the open string.
     */
    public static class LimitedOfferBannerViewHolder extends BindAdapter.BindViewHolder<BannerData> {
        TextView bannerText;
        TextView bannerButton;

        public LimitedOfferBannerViewHolder(View itemView) {
            super(itemView);
            bannerText = itemView.findViewById(R.id.tv_price);
            bannerButton = itemView.findViewById(R.id.tv_button);
        }

        AppPreferences prefs;

        /**
         * Strikes the price from its start up to two characters before the '/', then appends the
         * year text. Example: in "4.99 / mo" the '/' is at index 5, so characters 0 to 3 are
         * struck and the space stays plain. With no saved price the builder is empty.
         */
        private SpannableStringBuilder getDifferenceBetweenPrice() {
            if (prefs.getLimitedSubscriptionPrice() != null && !prefs.getLimitedSubscriptionPrice().isEmpty()) {
                String price = prefs.getLimitedSubscriptionPrice();
                SpannableStringBuilder builder = new SpannableStringBuilder();

                int letterIndex = price.indexOf('/');

                SpannableString firstPart = new SpannableString(price);
                firstPart.setSpan(strikethroughSpan, 0, letterIndex - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                builder.append(firstPart);
                builder.append(getString(R.string.Year_str));
                return builder;
            }
            return new SpannableStringBuilder();
        }

        @Override
        public void bind(BannerData object, int position, ItemClickListener listener, BindAdapter adapter) {
            prefs = adapter.getData(AppPreferences.class);
            String buttonText = getString(R.string.open);
            bannerText.setText(getDifferenceBetweenPrice());
            // Capitalises only the first character: a label aBC becomes Abc.
            bannerButton.setText(buttonText.substring(0, 1).toUpperCase() + buttonText.substring(1).toLowerCase());
            bannerButton.setOnClickListener(v -> onClick(object, position, listener));
        }
    }

    /**
     * Requests one page for this tab and merges it when the response arrives. page is the number
     * of content rows already shown, and 0 means a fresh load. Signed-in users use page_num as the
     * case directly; signed-out users get page_num 0 as best (1) and 1 as new (3). A response is
     * added before the spinner only while the content count still equals page, so a reply for a
     * list that has changed since is dropped.
     */
    private void getPosts(final int page) {
        // Without a request manager or session nothing is sent, and the spinner keeps its state.
        if (getRequestManager() == null || session == null) return;
        getBlocked();
        int r = getArguments()
                .getInt("page_num");
        if (!isUserSignedIn()) {
            if (r == 1) {
                r += 2;
            } else r += 1;
        }
        switch (r) {
            case 0: {
                // The subscriptions feed needs a token; without one the spinner stops and the
                // empty text shows.
                if (session.getAccount().getToken() == null) {
                    adapter.getList().set(adapter.getList().size() - 1, false);
                    emptyView.setVisibility(View.VISIBLE);
                    return;
                }
                getRequestManager().feedPosts(session.getAccount().getToken(),
                        requestTime, pageSize, page,
                        session.getPostLocale().getLanguage(),
                        new LogListener<PostsResponseN>(PostsResponseN.class) {
                            @Override
                            public void error(VolleyError error, String response) {
                                adapter.getList().set(adapter.getList().size() - 1, false);
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                                if (getActivity() != null)
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                            }

                            @Override
                            public void response(PostsResponseN n) {
                                PostResponseParser mapper = new PostResponseParser(session.getAccount().getId());
                                PostsResponse response = mapper
                                        .toPostsResponse(n);
                                // End detection uses the post count from toPostList, taken before
                                // any filtering, so filtered-out posts do not shorten the page.
                                List posts = mapper.toPostList(n);
                                loadedOnce = true;
                                refreshLayout.setRefreshing(false);
                                int responseSize = posts.size();
                                response = ProfileFragment.filterCommentsCount
                                        (blockedByIds, blockedIds, response);
                                response.setPosts(filterBlocked(response.getPosts()));
                                if (posts.size() == 0 || responseSize < pageSize)
                                    endReached = true;
                                // Page 0 replaces whatever the list held; size minus 2 is then 0,
                                // so the test below lets the rows in.
                                if (page == 0) resetList();
                                // Example: a reply for page 10 is added only while the list still
                                // holds 10 content rows (size 12).
                                if (adapter.getList().size() - 2 == page) {
                                    adapter.getList().addAll(adapter.getList().size() - 1,
                                            response.getPosts());
                                    adapter.notifyDataSetChanged();
                                }
                                if (endReached) {
                                    adapter.getList().set(adapter.getList().size() - 1, false);
                                }
                                // The empty text follows the content count after the merge.
                                if (adapter.getList().size() - 2 <= 0) {
                                    emptyView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyView.setVisibility(View.GONE);
                                }
                            }
                        });
                break;
            }
            case 1: {
                getRequestManager().bestPosts(session.getAccount().getToken(),
                        requestTime, pageSize, page, session.getPostLocale().getLanguage(),
                        new LogListener<PostsResponseN>(PostsResponseN.class) {
                            @Override
                            public void error(VolleyError error, String response) {
                                adapter.getList().set(adapter.getList().size() - 1, false);
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                                if (getActivity() != null)
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                            }

                            @Override
                            public void response(PostsResponseN n) {
                                PostsResponse response = new PostResponseParser(session.getAccount()
                                        .getId()).toPostsResponse(n);
                                loadedOnce = true;
                                refreshLayout.setRefreshing(false);
                                // The raw size is taken before blocked filtering. A short raw page
                                // ends paging, and so does a full page that filtering empties.
                                int size = response.getPosts().size();
                                response.setPosts(filterBlocked(response.getPosts()));
                                if (response.getPosts().size() == 0 || size < pageSize)
                                    endReached = true;
                                if (page == 0) resetList();
                                if (adapter.getList().size() - 2 == page) {
                                    adapter.getList().addAll(adapter.getList().size() - 1,
                                            response.getPosts());
                                    adapter.notifyDataSetChanged();
                                }
                                if (endReached) {
                                    adapter.getList().set(adapter.getList().size() - 1, false);
                                    adapter.notifyDataSetChanged();
                                }
                            }

                        });
                break;
            }
            case 2: {
                // Giveaways are paged by tab and sort rather than requestTime, and are not passed
                // through the blocked filters.
                getRequestManager().giveawayPosts(
                        session.getAccount().getToken(),
                        pageSize,
                        page,
                        session.getPostLocale().getLanguage(),
                        giveawayTab,
                        giveawaySort,
                        new LogListener<GiveawayResponse>(GiveawayResponse.class) {
                            @Override
                            public void error(VolleyError error, String response) {
                                adapter.getList().set(adapter.getList().size() - 1, false);
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                                if (getActivity() != null)
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                            }

                            @Override
                            public void response(GiveawayResponse response) {
                                // map() prepares the embedded giveaways before they are counted
                                // and added.
                                response.get_embedded().map();

                                loadedOnce = true;
                                refreshLayout.setRefreshing(false);
                                int size = response.get_embedded().getPosts().size();
                                // Ongoing giveaways exhausted: continue with finished ones
                                if (size == 0 || size < pageSize) {
                                    // The stage changes before the reset check below, and page 0
                                    // of the finished list is requested. The rows of this reply
                                    // are still added in this callback. Only a short finished page
                                    // sets endReached.
                                    if (giveawayTab.equals("prize")) {
                                        giveawayTab = "date";
                                        giveawaySort = "finished";
                                        getPosts(0);
                                    } else {

                                        endReached = true;
                                    }
                                }
                                // The list is cleared on page 0 only during the ongoing stage; on
                                // the finished stage page 0 counts the ongoing rows above it. The
                                // extra page == 0 test below lets the first finished page append.
                                if (page == 0 && !giveawayTab.equals("date")) resetList();
                                else if (page == 0) ongoingRows = adapter.getList().size() - 2;
                                // Example: a first ongoing page of 7 adds 7 rows. The finished
                                // page 0 then sets ongoingRows to 7 and adds 10, making size 19.
                                // Load-more asks for 19 - 2 - 7 = 10, which this test accepts.
                                if (adapter.getList().size() - 2 - ongoingRows == page || page == 0) {
                                    adapter.getList().addAll(adapter.getList().size() - 1,
                                            response.get_embedded().getPosts());
                                    adapter.notifyDataSetChanged();
                                }
                                if (endReached) {
                                    adapter.getList().set(adapter.getList().size() - 1, false);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                break;
            }
            case 3:
                // New posts merge the same way as best posts, with the same requestTime snapshot.
                getRequestManager().newPosts(session.getAccount().getToken(),
                        requestTime, pageSize, page, session.getPostLocale().getLanguage(),
                        new LogListener<PostsResponseN>(PostsResponseN.class) {
                            @Override
                            public void error(VolleyError error, String response) {
                                adapter.getList().set(adapter.getList().size() - 1, false);
                                adapter.notifyDataSetChanged();
                                refreshLayout.setRefreshing(false);
                                if (getActivity() != null)
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                            }

                            @Override
                            public void response(PostsResponseN n) {
                                PostsResponse response = new PostResponseParser(session.getAccount()
                                        .getId()).toPostsResponse(n);
                                loadedOnce = true;
                                refreshLayout.setRefreshing(false);
                                int size = response.getPosts().size();
                                response.setPosts(filterBlocked(response.getPosts()));
                                if (response.getPosts().size() == 0 || size < pageSize)
                                    endReached = true;
                                if (page == 0) resetList();
                                if (adapter.getList().size() - 2 == page) {
                                    adapter.getList().addAll(adapter.getList().size() - 1,
                                            response.getPosts());
                                    adapter.notifyDataSetChanged();
                                }
                                if (endReached) {
                                    adapter.getList().set(adapter.getList().size() - 1, false);
                                }
                            }
                        });
                break;
        }
    }

    /**
     * Ends the 2000 ms guard set by a header tap.
     */
    private void clearPostingFlag() {
        postInProgress = false;
    }

    /**
     * Fetches the accounts this user ignores and is ignored by, and replaces both id lists once
     * the reply is parsed; an error keeps the old lists. The call is asynchronous, so the page
     * requested right after it may be filtered with the earlier lists.
     */
    private void getBlocked() {
        if (getRequestManager() != null) {
            getRequestManager().getAccountIgnored(session.getAccount().getToken(),
                    new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            IgnoredData data = new Gson().fromJson(response, IgnoredData.class);
                            blockedByIds = data.getBy();
                            blockedIds = data.getI();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {

                        }
                    });
        }
    }

    /**
     * Request code of the details screen; the intents that start it use the literal 323.
     */
    private static final int IMAGE_CODE = 323;

    /**
     * 323 results carry an action. update_post replaces or removes a post, taken from the extra or
     * else from the session's saved post. update_giveaway replaces giveaways from the session
     * cache. 2770 with RESULT_OK reloads from page 0 with a new requestTime.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case IMAGE_CODE:
                if (resultCode == Activity.RESULT_OK && data != null && data.getAction() != null) {
                    if (data.getAction().equals("update_post")) {
                        Post post = ((Post) data.getSerializableExtra("post"));
                        if (post == null) post = session.getSavedPost();
                        if (post == null) return;
                        if (data.getBooleanExtra("remove", false)) {
                            int removeIndex = -1;
                            // Only the first row with that id is removed.
                            for (Object obj : adapter.getList()) {
                                if (obj instanceof Post && ((Post) obj).getId() == post.getId()) {
                                    removeIndex = adapter.getList().indexOf(obj);
                                    break;
                                }
                            }
                            if (removeIndex > -1) {
                                adapter.getList().remove(removeIndex);
                            }
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        // Indexes 1 to size - 2 skip the header and spinner; every row with the id
                        // is replaced.
                        for (int i = 1; i < adapter.getList().size() - 1; i++) {
                            if (adapter.getList().get(i) instanceof Post &&
                                    ((Post) adapter.getList().get(i)).getId() == post.getId()) {
                                adapter.getList().set(i, post);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    } else if (data.getAction().equals("update_giveaway")) {
                        // Giveaways are matched by getIdOld against the cached one.
                        GiveawayData postData = session.getGiveawayCache();
                        for (Object post : adapter.getList()) {
                            if (post instanceof GiveawayData &&
                                    ((GiveawayData) post).getIdOld().equals(postData.getIdOld())) {
                                adapter.getList().set(adapter.getList().indexOf(post),
                                        postData);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            case 2770:
                if (resultCode == Activity.RESULT_OK) {
                    requestTime = System.currentTimeMillis();
                    resetList();
                    getPosts(0);
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Handles tags sent to the tabs: reloads, rebinds, post removal, view-session start and
     * scroll-to-top.
     */
    @Override
    protected void onMessage(String tag, Object message) {
        switch (tag) {
            case "reload":
                // A null message reloads any tab, giveaways from their first stage; a non-null one
                // reloads only the signed-in tab with page_num 0.
                if (message == null) {
                    // Marking the tab as loaded stops a later wall_open from starting a second
                    // load.
                    loadedOnce = true;
                    reloadFromFirstStage();
                } else if (session.getAccount() != null && session.getAccount().isSignedIn() &&
                        getArguments() != null && getArguments().getInt("page_num") == 0) {
                    resetList();
                    getPosts(0);
                }
                break;
            case "update_ui":
                if (adapter != null) adapter.notifyDataSetChanged();
                break;
            case "go_top":
                    // Giveaways start again from their first stage, as on a null "reload".
                    reloadFromFirstStage();
                break;
            case "go_new":
            case "go_giveaway":
                // The launcher sends "reload" right after these, and that loads the first page.
                break;
            // Removes the first post row whose id matches the message post. Returning at once
            // means the for-each does not go on over the list it just changed.
            case "remove_post":
                for (Object post : adapter.getList()) {
                    if (post instanceof Post && message instanceof Post &&
                            ((Post) post).getId() == ((Post) message).getId()) {
                        adapter.remove(post);
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                break;
            case "wall_open":
                // The message must be an Integer page number. The matching tab starts a view
                // session and, if it has neither loaded nor been reloaded, loads after 100 ms.
                // Every other tab flushes its own pending analytics.
                if ((int) message == getArguments().getInt("page_num")) {
                    // reloadPosts does not clear the list first; the page 0 response resets it.
                    if (!loadedOnce)
                        new Handler().postDelayed(() -> reloadPosts(), 100);
                    viewStartTime = System.currentTimeMillis();
                    viewDepth = 0;
                } else {
                    // Another tab opened, so this tab's open session, if any, is logged and
                    // closed.
                    sendPostViewAnalytics();
                }
                break;
            // For this tab only. If row 0 is already visible, navigateBackDefault is called on the
            // navigation activity; otherwise the list smooth-scrolls to the top. With no layout
            // manager it also navigates back.
            case "scroll_to_first_post":
                if ((int) message == getArguments().getInt("page_num")) {
                    if (layoutManager != null) {
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                                ((NewNavigationActivity) getActivity()).navigateBackDefault();
                            }
                        } else if (recyclerView != null && adapter != null
                                && adapter.getList() != null && adapter.getList().size() > 0)
                            recyclerView.smoothScrollToPosition(0);
                    } else {
                        if (getActivity() != null && getActivity() instanceof NewNavigationActivity) {
                            ((NewNavigationActivity) getActivity()).navigateBackDefault();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Undoes onResume: drops the update receiver, closes any open view session and stops the
     * countdown ticker.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver();
        if (updateReceiver != null) {
            getActivity().unregisterReceiver(updateReceiver);
            updateReceiver = null;
        }
        sendPostViewAnalytics();
        if (tickTimer != null) tickTimer.cancel();
    }

    /**
     * Logs one post_view event with depth, duration in whole seconds and a tab name, then stores
     * that name in feedSource and closes the session. Tab names by page_num: 0 is subs when signed
     * in and top otherwise, 1 is new when signed out and top otherwise, 2 is new, and any other
     * value is empty. Example: a session open for 65,400 ms logs duration 65.
     */
    private void sendPostViewAnalytics() {
        if (viewStartTime != 0) {
            int r = getArguments().getInt("page_num");
            String tabName = "top";
            switch (r) {
                case 0:
                    if (isUserSignedIn())
                        tabName = "subs";
                    break;
                case 1:
                    if (!isUserSignedIn())
                        tabName = "new";
                    break;
                case 2:
                    tabName = "new";
                    break;
                default:
                    tabName = "";
                    break;
            }
            AnalyticsLogger.logFragmentEventWithParams(this, "post_view",
                    "depth", viewDepth + "",
                    "duration", ((System.currentTimeMillis() - viewStartTime) / 1000) + "",
                    "tab", tabName
            );
            feedSource = tabName;
            viewStartTime = 0;
            viewDepth = 0;
        }
    }

    /**
     * Maps the tab the same way getPosts does. On the giveaway tab it starts a ticker that rebinds
     * the list so countdowns move. It then registers the update receiver, not exported, for
     * update_post and update_giveaway.
     */
    @Override
    public void onResume() {
        super.onResume();
        int r = getArguments()
                .getInt("page_num");
        if (!isUserSignedIn()) {
            if (r == 1) {
                r += 2;
            } else r += 1;
        }
        // Giveaway tab: refresh the list every second to update countdowns
        if (r == 2) {
            if (tickTimer != null) tickTimer.cancel();
            // 86,400,000 ms is 24 hours of one-second ticks. Any previous timer is cancelled
            // first, so only one runs.
            tickTimer = new CountDownTimer(86400000, 1000) {

                public void onTick(long millisUntilFinished) {
                    if (adapter != null) adapter.notifyDataSetChanged();
                }

                public void onFinish() {
                }
            }.start();
        }
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_post");
        intentFilter.addAction("update_giveaway");
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Unlike onActivityResult, the post always comes from the session's saved post,
                // and the whole list is searched, header and spinner included.
                if (intent.getAction().equals("update_post")) {
                    Post post = session.getSavedPost();
                    if (intent.getBooleanExtra("remove", false)) {
                        int removeIndex = -1;
                        for (Object obj : adapter.getList()) {
                            if (obj instanceof Post && ((Post) obj).getId() == post.getId()) {
                                removeIndex = adapter.getList().indexOf(obj);
                                break;
                            }
                        }
                        if (removeIndex > -1) {
                            adapter.getList().remove(removeIndex);
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    for (Object obj : adapter.getList()) {
                        if (obj instanceof Post &&
                                ((Post) obj).getId() == post.getId()) {
                            adapter.getList().set(adapter.getList().indexOf(obj), post);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else if (intent.getAction().equals("update_giveaway")) {
                    GiveawayData postData = session.getGiveawayCache();
                    for (Object post : adapter.getList()) {
                        if (post instanceof GiveawayData &&
                                Objects.equals(((GiveawayData) post).getIdOld(), postData.getIdOld())) {
                            adapter.getList().set(adapter.getList().indexOf(post),
                                    postData);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        getActivity().registerReceiver(updateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Requests page 0 without clearing; the list is reset when the response arrives.
     */
    private void reloadPosts() {
        getPosts(0);
    }

    /**
     * Records a view of the post id on the server; both success and failure are ignored.
     */
    private void addPostView(int id) {
        getRequestManager().addPostView(session.getAccount().getToken(), id,
                new LogListener<String>(String.class) {
            @Override
            public void error(VolleyError error, String response) {

            }

            @Override
            public void response(String response) {

            }
        });
    }

    /**
     * Refreshes bannerFrequency only after a successful fetch; a failure keeps the value read
     * earlier.
     */
    private void onRemoteConfigFetched(Task task) {
        if (task.isSuccessful()) {
            bannerFrequency = remoteConfig.getLong("banner_frequency");
        }
    }

    /**
     * Builds a view event for the post and its author, serialises it with Gson, and sends it with
     * the session UUID and its encoded hash. The source is feed_ plus feedSource; when no tab is
     * selected, or the country tab is, it is feed_top.
     */
    private void sendViewEvent(String userId, String postId) {
        String sessionId = session.getSessionUuid();
        String hash = MemeUtils.encodeHashBase64(sessionId);
        String source = session.getSelectedTab() != null &&
                !session.getSelectedTab().equals("country") ?
                "feed_" + feedSource : "feed_top";
        ViewEvent event = new ViewEvent("view", new Extra(userId), postId, "post",
                source, "user_actioned");
        String json = new Gson().toJson(event);
        // Nothing is sent when the request manager is unavailable.
        if (getRequestManager() != null) {
            getRequestManager().sessionEvent("events", session.getAccount().getToken(), hash,
                    sessionId, json, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {

                        }
                    });
        }
    }
}
