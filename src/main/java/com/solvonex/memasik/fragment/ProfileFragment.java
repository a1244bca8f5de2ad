/*
 * Shows one account's profile as a single scrolling list: a header row holding the account, a
 * new-post row when the profile is the signed-in user's own, and then that account's posts,
 * fetched ten at a time. reload clears the list, re-adds the header rows and calls getUpdate,
 * which fetches the account as the own account, by id or by nickname, and then requests the first
 * page. Every tap in the list reaches one item listener. That listener receives either a list
 * position or one of the negative action codes sent by the header's ProfileViewHolder, and turns
 * them into network calls or new screens. Avatar changes, results from opened screens, broadcast
 * messages and view tracking for posts scrolled into view are handled alongside.
 */
package com.solvonex.memasik.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.activity.FollowersActivity;
import com.solvonex.memasik.activity.LimitedOfferActivity;
import com.solvonex.memasik.activity.MessagesActivity;
import com.solvonex.memasik.activity.NewNavigationActivity;
import com.solvonex.memasik.activity.PostActivity;
import com.solvonex.memasik.activity.PostDetailsActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.activity.PromoteActivity;
import com.solvonex.memasik.activity.SingleFragmentActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.AccountStats;
import com.solvonex.memasik.api.response.CommentsData;
import com.solvonex.memasik.api.response.IgnoredData;
import com.solvonex.memasik.api.response.LevelCost;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostsResponse;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.api.response.SubsResponse;
import com.solvonex.memasik.api.response.WrappedPost;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.data.Extra;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.data.ViewEvent;
import com.solvonex.memasik.viewholder.GiveawayEvent;
import com.solvonex.memasik.viewholder.GiveawayViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;
import mapper.PostResponseParser;
import app.api.mapper.ViewRegistry;
import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;

public class ProfileFragment extends ImagePickerFragment implements BaseMediaActivity.CaptureListener {

    /**
     * Action codes that ProfileViewHolder passes as the listener's index. They are negative so
     * they cannot be confused with a list position, which the same listener receives for post and
     * giveaway rows and which is zero or more.
     */
    public static final int BLOCK_USER = -1;
    public static final int UNBLOCK_USER = -2;
    public static final int FOLLOW = -3;
    public static final int UNFOLLOW = -4;
    public static final int FOLLOWERS = -5;
    public static final int FOLLOWING = -6;
    public static final int SEND = -7;
    public static final int BALANCE = -8;
    /**
     * Request code for the followers, following and messages screens; onActivityResult refetches
     * the account when one of them returns RESULT_OK with data. It is positive, unlike the action
     * codes above, because Android only delivers a result for request codes of zero or more.
     */
    public static final int FOLLOWERS_UPDATE = 2025;
    public static final int LEVEL_UP = -10;
    public static final int SUBS = -11;
    public static final int UNSUB = -12;

    /**
     * Keys under which onCreateView and getAccountStats store the toolbar menu and title views in
     * the ViewRegistry. ProfileViewHolder.bind reads them back through these constants, so the
     * literals used when storing must stay equal to these values.
     */
    public static final String DOTS = "dots";
    public static final String NICK = "nick";
    /**
     * Page size for accountPosts; each load-more request asks for this many posts starting at the
     * current offset.
     */
    private static final int LIMIT = 10;
    private BindAdapter adapter;
    private View back;
    private ImageView dots;
    private View firstPostView;
    private View limitedBanner;
    private ImageView closeBanner;
    private TextView tvTitle;
    private TextView tutorialMakePost;
    private FragmentManager fragmentManager;
    private AppPreferences prefs;
    /**
     * Account the profile shows. It starts from the "account" argument and is replaced by whatever
     * getMyAccount or getAccountDetails fetch. It is normally also the object kept in row 0 of the
     * adapter list.
     */
    private AccountResponse account;
    /**
     * Account ids from the ignored-accounts response: those who blocked the user and those the
     * user blocked. Both stay null until getBlocked's response arrives, and filterCommentsCount
     * leaves posts untouched while either is null.
     */
    private List<Integer> blockedBy;
    private List<Integer> blockedI;
    private SwipeRefreshLayout swipeRefresh;
    private String nickname;
    /**
     * Last list position reported by the scroll listener, so stopping several times on the same
     * row sends its view event only once.
     */
    private int currentRecyclerPosition = 0;
    private boolean openFromDonate;

    /**
     * showMyBack comes from the "show_back" argument and only changes the toolbar on the own
     * profile. noMorePosts is set when a page comes back empty and blocks further load-more
     * requests until reload clears it.
     */
    private boolean showMyBack = false;
    private boolean noMorePosts = false;

    /**
     * Runs the delayed banner hide scheduled in onMessage; onDestroy removes its pending
     * callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * Removes from each post the comments written by accounts in either blocked list, and sets the
     * post's comment count to what is left. It only acts when both lists are non-null and at least
     * one has entries; otherwise the response comes back unchanged. Posts without comments pass
     * through as they are. Example: a post with 5 comments, 2 of them by blocked accounts, ends
     * with 3 comments and a count of 3. The posts are changed in place, collected into a new list
     * on the same response, and that response is returned.
     */
    public static PostsResponse filterCommentsCount(List<Integer> blockedBy, List<Integer> blockedI, PostsResponse postsResponse) {
        if (blockedBy != null && blockedI != null) {
            if (blockedBy.size() != 0 || blockedI.size() != 0) {
                ArrayList<Post> posts = new ArrayList<>();
                for (Post post : postsResponse.getPosts()) {
                    if (post.getComments() == null) {
                        posts.add(post);
                    } else {
                        ArrayList<CommentsData> comments = new ArrayList<>();
                        for (CommentsData comment : post.getComments()) {
                            if (!blockedBy.contains(comment.getAccount_id()) && !blockedI.contains(comment.getAccount_id())) {
                                comments.add(comment);
                            }
                        }
                        post.setComments(comments);
                        post.setCommentsCount(comments.size());
                        posts.add(post);
                    }
                }
                postsResponse.setPosts(posts);
            }
        }
        return postsResponse;
    }

    /**
     * Receives the image the host activity captured, because onCreateView registers this fragment
     * as its capture listener; all handling is in capturedBitmap.
     */
    @Override
    public void onCapture(Bitmap image) {
        this.capturedBitmap(image);
    }

    /**
     * Rebuilds the list from scratch. Row 0 is the account, refreshed from the stored own account
     * when it is the user's own, followed by the new-post marker string on the own profile only.
     * These rows must be in place before getUpdate, because getPosts decides whether to append a
     * page by comparing its offset with the number of header rows. With a null account nothing is
     * added, and getUpdate has to fetch the account first. Clearing noMorePosts lets paging start
     * again.
     */
    private void reload() {
        adapter.clearList();
        if (account != null) {
            if (account.getId() == prefs.getAccount().getId()) {
                account = prefs.getAccount();
            }
            adapter.add(account);
            if (account.getId() == prefs.getAccount().getId()) {
                adapter.add("new_post");
            }
        }
        getUpdate();
        noMorePosts = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without a parent, and setupProgress gets the root view used by
        // the showProgress and hideProgress calls throughout this class.
        View v = inflater.inflate(R.layout.activity_profile, null);
        setupProgress(v.findViewById(R.id.profile_activity_root));
        prefs = new AppPreferences(getActivity());
        fragmentManager = getChildFragmentManager();
        dots = v.findViewById(R.id.profile_dots);
        tvTitle = v.findViewById(R.id.tv_profile_title);
        tutorialMakePost = v.findViewById(R.id.tutorial_make_post);
        back = v.findViewById(R.id.profile_back);
        swipeRefresh = v.findViewById(R.id.profile_swipe_refresh);
        closeBanner = v.findViewById(R.id.iv_close);
        limitedBanner = v.findViewById(R.id.limited_banner);
        firstPostView = v.findViewById(R.id.first_post_view);
        back.setOnClickListener(v1 -> {
            if (getActivity() != null) {
                getActivity().finish();
            }
        });
        if (getActivity() != null) {
            // The host must be a BaseMediaActivity, or this cast fails. Registering as its capture
            // listener makes captured images arrive through onCapture.
            BaseMediaActivity activity = (BaseMediaActivity) getActivity();
            activity.setCapturerListener(this);
        }
        // Arguments: the serialized account to show, an optional nickname to look up, whether the
        // own profile shows the side menu instead of a back button, and whether the profile was
        // opened from the donate flow. That last flag only changes the screen name in the follow
        // analytics event.
        Bundle b = getArguments();
        if (b != null) {
            account = (AccountResponse) b.getSerializable("account");
            nickname = b.getString("nickname");
            showMyBack = b.getBoolean("show_back", false);
            openFromDonate = b.getBoolean("open_donate", false);
        }
        // Starts loading the blocked-account lists; nothing in this class waits for that response.
        getBlocked();
        RecyclerView recyclerView = v.findViewById(R.id.profile_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is created only once per fragment instance. If the view is recreated while
        // the fragment object survives, the old adapter and its list are reused and simply
        // attached to the new RecyclerView.
        if (adapter == null) {
            // The class of each list element picks its view holder and layout: String for the
            // new-post row, AccountResponse for the header, Post for posts and GiveawayData for
            // giveaways. Elements of any other class have no binder here.
            adapter = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> items) {
                    items.add(new Binder(String.class, MemePostsFragment.NewPostHolder.class, R.layout.new_post));
                    items.add(new Binder(AccountResponse.class, ProfileViewHolder.class, R.layout.profile_layout));
                    items.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                    items.add(new Binder(GiveawayData.class, GiveawayViewHolder.class, R.layout.item_giveaway));
                    return items;
                }
            };


            // setData hands the adapter shared objects that view holders read back by class;
            // ProfileViewHolder uses the preferences, the activity, the registry and, later, the
            // stats. The registry lends the fragment's toolbar menu and title views to the header
            // holder under the DOTS and NICK keys.
            LoginData loginData = new LoginData();
            loginData.account = account;
            ViewRegistry registry = new ViewRegistry();
            registry.putView(dots, "dots");
            registry.putView(tvTitle, "nick");
            adapter.setData(prefs, getActivity(), firebaseAnalytics, registry, loginData);
        }
        recyclerView.setAdapter(adapter);
        // Requests the account statistics; getAccountStats calls setData again with the same
        // objects plus the stats. If the account is still null at this point, no stats are
        // requested.
        getAccountStats();

        // View tracking, only on other people's profiles. When scrolling stops, the first
        // completely visible row is reported if it lies past the header and differs from the last
        // one reported. Example: stopping with row 3, a post, fully visible sends a view event and
        // a post view for that post; stopping on row 3 again sends nothing. The -1 returned when
        // no row is fully visible fails the position > 0 check.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (account != null && account.getId() != prefs.getAccount().getId() && newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    int position = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (position > 0 && currentRecyclerPosition != position) {
                        currentRecyclerPosition = position;
                        if (adapter.getList().get(currentRecyclerPosition) instanceof Post) {
                            Post post = (Post) adapter.getList().get(currentRecyclerPosition);
                            sendViewEvent(String.valueOf(post.getAccount().getId()), String.valueOf(post.getId()));
                            addPostView(post.getId());

                        } else if (adapter.getList().get(currentRecyclerPosition) instanceof GiveawayData) {
                            // Giveaway rows are reported with their user id and their older id,
                            // which is also the id used to open the giveaway details screen.
                            GiveawayData giveawayData = (GiveawayData) adapter.getList().get(currentRecyclerPosition);
                            sendViewEvent(String.valueOf(giveawayData.getUserId()), String.valueOf(giveawayData.getIdOld()));
                            addPostView(giveawayData.getIdOld());
                        }
                    }
                }
            }
        });

        // Starts empty; reload below fills in the header rows and getUpdate leads to the posts
        // being appended.
        ArrayList items = new ArrayList();

        // Toolbar setup. On the own profile, show_back turns the menu view into a side-menu button
        // and hides back; without it the menu view is hidden and back is shown. On another
        // account's profile a dot menu and back are shown, and a profile view is logged. With a
        // null account the toolbar stays as inflated.
        if (account != null) {
            if (account.getId() == prefs.getAccount().getId()) {
                if (showMyBack) {
                    dots.setImageResource(R.drawable.ic_side_menu);
                    back.setVisibility(View.GONE);
                } else {
                    dots.setVisibility(View.GONE);
                    back.setVisibility(View.VISIBLE);
                }
            } else {
                dots.setImageResource(R.drawable.ic_dot_menu);
                back.setVisibility(View.VISIBLE);
                AnalyticsLogger.logFragmentEvent(this, "view_profile");
            }
        }

        // Closing the banner is remembered in preferences and sent as "close_banner" through the
        // base activity; the "close_banner" case in onMessage hides it. A tap is ignored while
        // restrictDoubleTap returns true.
        closeBanner.setOnClickListener(view -> {
            if (!restrictDoubleTap()) {
                prefs.setLimitOfferBannerShown(true);
                getBaseActivity().sendMessage("close_banner");
            }
        });

        limitedBanner.setOnClickListener(v12 -> {
            if (!restrictDoubleTap()) {
                // Opens the limited-offer screen with request code 12. No branch in
                // onActivityResult matches that code, so its result goes to the superclass.
                startActivityForResult(new Intent(requireContext(), LimitedOfferActivity.class), 12);
            }
        });

        adapter.setList(items);

        adapter.setListener((item, index) -> {
            // A null item is the adapter's request for the next page, and the offset is the
            // current row count less the header rows (two on the own profile). For example,
            // another account's profile holding the header plus 10 posts has 11 rows and asks
            // for offset 10. Once an empty page has set noMorePosts, nothing more is requested
            // until reload clears the flag.
            if (item == null) {
                if (!noMorePosts) {
                    getPosts(adapter.getList().size() - (account.getId() == prefs.getAccount().getId() ? 2 : 1));
                }
            } else {
                // A post row opens its details screen with request code 323, after storing
                // "profile" as the selected tab. onActivityResult later reads the edited or
                // removed post back from preferences.
                if (item instanceof Post) {

                    if (isAdded()) {
                        Post post = (Post) item;
                        prefs.setSelectedTab("profile");

                        startActivityForResult(new Intent(getActivity(), PostDetailsActivity.class)
                                .putExtra("post_id", post.getId())
                                .putExtra("comments_count", post.getCommentsCount())
                                .putExtra("profile_fragment", true), 323);
                    }
                } else if (item instanceof WrappedResponse) {
                    // A WrappedResponse carries a refreshed post for the row at index; the post
                    // replaces that row, and a response without a post changes nothing.
                    WrappedResponse postResponse = (WrappedResponse) item;
                    if (postResponse.getPost() != null) {
                        adapter.getList().set(index, postResponse.getPost());
                        adapter.notifyDataSetChanged();
                    }
                } else if (item instanceof WrappedPost) {
                    // The promote screen is started through the activity, not the fragment, so its
                    // result with request code 2015 reaches the activity's onActivityResult rather
                    // than this fragment's.
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), PromoteActivity.class);
                        intent.putExtra("post", (WrappedPost) item);
                        getActivity().startActivityForResult(intent, 2015);
                    }
                } else if (item instanceof GiveawayData) {
                    startActivity(new Intent(getActivity(), PostDetailsActivity.class).putExtra("giveaway_id", ((GiveawayData) item).getIdOld()));

                }else if (item instanceof GiveawayEvent) {
                    // The giveaway row asked to be refreshed, and its value is the post id as a
                    // String. The fetched giveaway is mapped and replaces the row at index. The
                    // header's subscribed flag is recomputed from the stored following set before
                    // the list is redrawn. Errors leave the row as it was.
                    GiveawayEvent giveawayEvent = (GiveawayEvent) item;
                    if (giveawayEvent.getEventName().equals("update_giveaway")) {
                        String postId = (String) ((GiveawayEvent) item).getValue();
                        getRequestManager().getGiveawayPost(prefs.getAccount().getToken(), postId, new LogListener<GiveawayData>(GiveawayData.class) {
                            @Override
                            public void response(GiveawayData response) {
                                response.map();
                                adapter.getList().set(index, response);
                                // Row 0 must be the header account; any other element there would
                                // fail this cast.
                                AccountResponse account = (AccountResponse) adapter.getList().get(0);
                                account.setSubscribed(prefs.getFollowing().contains(account.getId()));
                                adapter.getList().set(0, account);
                                adapter.notifyDataSetChanged();
                            }

                            @Override
                            public void error(VolleyError error, String localized) {

                            }
                        });
                    }
                } else if (item instanceof AccountResponse) {
                    // Block and unblock send the header's account id. On success the fragment's
                    // account copies the blocked-by-you flag from the response, and the header's
                    // dot menu reads that flag to offer Block or Unblock next time. The toast and
                    // redraw happen only while attached to an activity.
                    if (index == BLOCK_USER) {
                        getRequestManager().blockUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                            @Override
                            public void response(AccountResponse response) {

                                if (account != null && response != null) {
                                    account.setIsBlockedByYou(response.isBlockedByYou());
                                }
                                if (getActivity() != null) {
                                    toast(getString(R.string.The_user_is_blocked));
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void error(VolleyError error, String localized) {

                            }
                        });
                    } else if (index == UNBLOCK_USER) {
                        getRequestManager().unblockUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<AccountResponse>(AccountResponse.class) {
                            @Override
                            public void response(AccountResponse response) {
                                if (account != null && response != null) {
                                    account.setIsBlockedByYou(response.isBlockedByYou());
                                }
                                if (getActivity() != null) {
                                    toast(getString(R.string.The_user_is_unblocked));
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void error(VolleyError error, String localized) {

                            }
                        });
                    } else if (index == FOLLOW) {
                        // The follow event is logged before the sign-in check, so it is recorded
                        // even when the user is not signed in. On success the id is added to a
                        // fresh copy of the stored following set, which is saved back. The
                        // followers-update flag is then set, and getUpdate refetches the account
                        // so the header shows the new state.
                        AnalyticsLogger.logFragmentEventWithParams(this, "follow", "account_id", String.valueOf(prefs.getAccount().getId()),"following_account_id",String.valueOf(((AccountResponse) item).getId()) );
                        if (checkSignedIn(prefs, 0)) {
                            getRequestManager().followUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<String>(String.class) {
                                @Override
                                public void response(String response) {
                                    String screen = openFromDonate ? "profile_donate" : "profile";
                                    AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "follow", "type", "profile","screen", screen);
                                    if (getActivity() != null) {
                                        Set<Integer> following = new HashSet<>(prefs.getFollowing());
                                        following.add(((AccountResponse) item).getId());
                                        prefs.setFollowing(following);
                                        prefs.setUpdateFollowers(true);
                                        getUpdate();
                                    }
                                }

                                @Override
                                public void error(VolleyError error, String localized) {

                                }
                            });
                        }
                    } else if (index == UNFOLLOW) {
                        // Mirror of FOLLOW: the id is removed from a copy of the stored following
                        // set, which is saved back, and the account is refetched. The success
                        // event carries only the type, without the screen name that FOLLOW logs.
                        AnalyticsLogger.logFragmentEventWithParams(this, "unfollow", "account_id", String.valueOf(prefs.getAccount().getId()),"unfollowing_account_id",String.valueOf(((AccountResponse) item).getId()) );
                        if (checkSignedIn(prefs, 0)) {
                            getRequestManager().unfollowUser(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), new LogListener<String>(String.class) {
                                @Override
                                public void response(String response) {
                                    AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "unfollow", "type", "profile");
                                    if (getActivity() != null) {
                                        Set<Integer> unfollowing = new HashSet<>(prefs.getFollowing());
                                        unfollowing.remove(((AccountResponse) item).getId());
                                        prefs.setFollowing(unfollowing);
                                        prefs.setUpdateFollowers(true);
                                        getUpdate();
                                    }
                                }

                                @Override
                                public void error(VolleyError error, String localized) {

                                }
                            });
                        }
                    } else if (index == FOLLOWERS) {
                        // Followers and following open the same screen; the "selected" extra is 0
                        // for followers and 1 for following. Both use FOLLOWERS_UPDATE, so the
                        // account is refetched when that screen returns RESULT_OK with data.
                        startActivityForResult(new Intent(getActivity(), FollowersActivity.class)
                                .putExtra("account", (AccountResponse) item)
                                .putExtra("selected", 0), FOLLOWERS_UPDATE);
                    } else if (index == FOLLOWING) {
                        startActivityForResult(new Intent(getActivity(), FollowersActivity.class)
                                .putExtra("account", (AccountResponse) item)
                                .putExtra("selected", 1), FOLLOWERS_UPDATE);
                    } else if (index == SEND) {
                        // Messages also use FOLLOWERS_UPDATE as the request code, so returning
                        // from a conversation with RESULT_OK and data refetches the account too.
                        startActivityForResult(new Intent(getActivity(), MessagesActivity.class)
                                .putExtra("account", (AccountResponse) item), FOLLOWERS_UPDATE);
                    } else if (index == BALANCE) {
                        openShop();
                    } else if (index == LEVEL_UP) {
                        levelCost();
                    } else if (index == SUBS) {
                        // The header switch sends SUBS when it is unchecked and UNSUB when it is
                        // checked. SUBS calls updateUserPostsVisibility with false and UNSUB with
                        // true. Either success sets the followers-update flag and refetches the
                        // account. Failures are ignored, so the switch keeps whatever position the
                        // user gave it.
                        if (getRequestManager() != null) {
                            getRequestManager().updateUserPostsVisibility(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), false, new LogListener<String>(String.class) {
                                @Override
                                public void response(String response) {
                                    if (getActivity() != null) {
                                        prefs.setUpdateFollowers(true);
                                        AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "subscribe_to_posts");
                                        getUpdate();
                                    }
                                }

                                @Override
                                public void error(VolleyError e, String message) {

                                }
                            });
                        }
                    } else if (index == UNSUB) {
                        if (getRequestManager() != null) {
                            getRequestManager().updateUserPostsVisibility(prefs.getAccount().getToken(), ((AccountResponse) item).getId(), true, new LogListener<String>(String.class) {
                                @Override
                                public void response(String response) {
                                    if (getActivity() != null) {
                                        prefs.setUpdateFollowers(true);
                                        AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "unsubscribe_to_posts");
                                        getUpdate();
                                    }
                                }

                                @Override
                                public void error(VolleyError e, String message) {

                                }
                            });
                        }
                    }
                } else if (item instanceof String) {
                    // new_post
                    AnalyticsLogger.logFragmentEvent(this, "WRITE_POST_CLICK");
                    // The new-post row is the only String element in the list. The post editor is
                    // started through the activity with request code 434, so its result goes to
                    // the activity.
                    getActivity().startActivityForResult(new Intent(getActivity(), PostActivity.class).putExtra("type", 0), 434);
                }
            }
        });

        showTutorialMakePost();
        showProgress();
        this.reload();
        swipeRefresh.setOnRefreshListener(this::reload);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback, including the delayed banner hide, so that
        // hide cannot run after the fragment is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Handles actions broadcast by the base activity; any other action is ignored.
     */
    @Override
    protected void onMessage(String action, Object obj) {
        switch (action) {
            case "reload":
                reload();
                break;
            // The banner is shown only when the base feature is not enabled. If the offer expiry
            // is still ahead, a hide is scheduled for the remaining time; for example, an expiry
            // 90000 ms from now hides the banner after 90 seconds. If the expiry has already
            // passed, the banner is shown and only "close_banner" hides it.
            case "show_banner":
                if (prefs != null && !prefs.isBaseFeatureEnabled()) {
                    limitedBanner.setVisibility(View.VISIBLE);
                    if (prefs.getLimitOfferExpireTime() > System.currentTimeMillis()) {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                limitedBanner.setVisibility(View.GONE);
                            }
                        }, prefs.getLimitOfferExpireTime() - System.currentTimeMillis()); // display time
                    }
                }
                break;
            case "update_ui":
                adapter.notifyDataSetChanged();
                break;
            case "close_banner":
                limitedBanner.setVisibility(View.GONE);
                break;
            // Removes the first post row whose id matches the post in obj; if obj is not a Post,
            // nothing is removed. The break right after removing is needed, because continuing the
            // for-each loop over a changed standard list would make its iterator throw
            // ConcurrentModificationException.
            case "remove_post":
                for (Object object : adapter.getList()) {
                    if (object instanceof Post && obj instanceof Post) {
                        if (((Post) object).getId() == ((Post) obj).getId()) {
                            adapter.remove(object);
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Redraws every row on return, so the holders re-read preference-backed state such as the
        // following set, cash and the stored account, which other screens may have changed.
        super.onResume();
        if (adapter != null && adapter.getList() != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the make-post hint at most once, because the preference is cleared the first time it
     * is shown.
     */
    private void showTutorialMakePost() {
        if (prefs.isShowMakePostTutorial()) {
            tutorialMakePost.setVisibility(View.VISIBLE);
            prefs.setShowMakePostTutorial(false);
        }
    }

    /**
     * Opens the shop inside the single-fragment activity, which chooses its content from the
     * "fragment" extra.
     */
    private void openShop() {
        if (getActivity() != null) {
            AnalyticsLogger.logFragmentEvent(this, "profile_open_shop");
            Intent intent = new Intent(getActivity(), SingleFragmentActivity.class);
            intent.putExtra("fragment", "shop");
            startActivity(intent);
        }
    }

    /**
     * Levelling up takes two requests. First the current price and limits are fetched and shown in
     * a dialog, and levelUp is called only when the user confirms. On success the new account is
     * stored, its rank and cash are copied into the header account, and that account is put back
     * at row 0.
     */
    private void levelCost() {
        showProgress();
        AnalyticsLogger.logFragmentEvent(this, "show_level_price");
        getRequestManager().checkLevelPrice(prefs.getAccount().getToken(), new LogListener<LevelCost>(LevelCost.class) {
            @Override
            public void response(LevelCost response) {
                hideProgress();
                Dialogs.showLevelUpDialog(getActivity(), response.level_up_cost, response.current_level, response.next_level,
                        response.current_posts_limit, response.next_level_post_limit, response.level_new_posts_limit,
                        () -> {
                            showProgress();
                            getRequestManager().levelUp(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                                @Override
                                public void response(AccountResponse response) {
                                    AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "level_up", "level", "" + response.getRank());
                                    hideProgress();
                                    prefs.setAccount(response);
                                    account.setRank(response.getRank());
                                    account.setCash(response.getCash());
                                    adapter.getList().set(0, account);
                                    adapter.notifyDataSetChanged();
                                }

                                @Override
                                public void error(VolleyError volleyError, String message) {
                                    hideProgress();
                                    switch (message) {
                                        // The only error handled is "not_enough_coins". The shop
                                        // then opens with the missing amount in "need", computed
                                        // as price minus stored cash and cast to int. Example: a
                                        // price of 500 with 320 coins opens the shop with need
                                        // 180. Any other message just hides the progress.
                                        case "not_enough_coins":
                                            AnalyticsLogger.logFragmentEventWithParams(ProfileFragment.this, "Not_enough_coins_to_level_up", "coins", String.valueOf(prefs.getCash()),"level_cost",String.valueOf(response.level_up_cost));
                                            if (getActivity() != null) {
                                                int need = (int) (response.level_up_cost - prefs.getCash());
                                                Intent intent = new Intent(requireContext(), SingleFragmentActivity.class);
                                                intent.putExtra("fragment", "shop");
                                                intent.putExtra("need", need);
                                                startActivity(intent);
                                            }
                                            break;

                                    }
                                }
                            });
                        });
            }

            @Override
            public void error(VolleyError volleyError, String message) {
                // Failing to get the price only hides the progress and shows a network error
                // toast, the toast only while attached.
                hideProgress();
                if (isAdded()) {
                    NetworkErrorHandler.showErrorToast(getActivity(), volleyError);
                }
            }
        });
    }

    /**
     * Requests LIMIT posts of the shown account starting at offset. The response is turned into
     * Post objects by a parser built with the signed-in account's id. A page is appended only if
     * its offset still fits the list, and an empty page stops further paging. With a null account
     * or no request manager, no request is made.
     */
    private void getPosts(int offset) {
        if (getRequestManager() != null) {
            if (account != null) {
                getRequestManager().accountPosts(prefs.getAccount().getToken(), LIMIT, offset, account.getId(), new LogListener<PostsResponseN>(PostsResponseN.class) {
                    @Override
                    public void error(VolleyError error, String localized) {
                        // On failure the spinner and pull-to-refresh indicator are stopped so the
                        // screen is not left loading. noMorePosts stays unchanged, so later
                        // load-more requests are still made.
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void response(PostsResponseN response) {
                        PostResponseParser mapper = new PostResponseParser(prefs.getAccount().getId());
                        mapper.toPostsResponse(response);
                        List<Post> posts = mapper.toPostList(response);
                        // A page is appended only while the offset it was requested with still
                        // matches the list. The own profile has two rows before the posts (account
                        // and "new_post"), so the first page is requested at offset 0 with size 2.
                        // Another account has one header row, so offset 0 matches at size 1.
                        // Load-more requests match the same way. A page whose offset no
                        // longer fits, for example one that arrives after a reload has cleared the
                        // list, is dropped.
                        if (offset == adapter.getList().size() - 2 && account.getId() == prefs.getAccount().getId()) {
                            adapter.add(posts);
                        } else if (offset == adapter.getList().size() - 1) {
                            adapter.add(posts);
                        }

                        if (posts.size() == 0) {
                            noMorePosts = true;
                        }
                        // The first-post prompt appears only when the page is empty, the list
                        // holds a single row and the profile is the user's own; any other outcome
                        // hides it.
                        if (posts.size() == 0 && adapter.getList().size() - 1 == 0 && prefs.getAccount().getId() == account.getId()) {
                            firstPostView.setVisibility(View.VISIBLE);
                        } else {
                            firstPostView.setVisibility(View.GONE);
                        }
                        hideProgress();
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        }
    }

    /**
     * Fetches statistics for the shown account and registers the adapter's shared data again with
     * the stats added, so the header holder can read them by class. Nothing is redrawn here, so
     * the likes text changes on the header's next bind.
     */
    private void getAccountStats() {
        if (getRequestManager() != null && account != null) {
            getRequestManager().getAccountStats(prefs.getAccount().getToken(), account.getId(), new LogListener<AccountStats>(AccountStats.class) {
                @Override
                public void error(VolleyError error, String localized) {
                    if (isAdded()) {
                        NetworkErrorHandler.showErrorToast(getActivity(), error);
                    }
                }

                @Override
                public void response(AccountStats response) {
                    if (response != null) {
                        LoginData loginData = new LoginData();
                        loginData.account = account;
                        ViewRegistry registry = new ViewRegistry();
                        registry.putView(dots, "dots");
                        registry.putView(tvTitle, "nick");
                        adapter.setData(prefs, getActivity(), firebaseAnalytics, registry, loginData, response);
                    }
                }
            });
        }
    }

    /**
     * Own-profile refresh. The raw response is parsed as a WrappedResponse, and its account is
     * stored in preferences and becomes the shown account. Then the unban dialog check runs, the
     * account replaces row 0, and the first page of posts is requested.
     */
    private void getMyAccount() {
        if (getRequestManager() != null) {
            getRequestManager().getAccount(prefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    WrappedResponse wrappedResponse = new Gson().fromJson(response, WrappedResponse.class);
                    prefs.setAccount(wrappedResponse.getAccount());
                    account = wrappedResponse.getAccount();
                    showUnBanDialog();
                    updateAccount(account);
                    getPosts(0);
                    adapter.notifyDataSetChanged();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                        hideProgress();
                        swipeRefresh.setRefreshing(false);
                    }
                }
            });
        }
    }

    /**
     * Fetches an account that is not the user's own. With a known account id the details are
     * fetched by id; otherwise, with a nickname different from the user's own, they are fetched by
     * nickname. If neither applies and the host is a ProfileFragmentActivity, that activity is
     * closed.
     */
    private void getAccountDetails() {
        if (getRequestManager() != null) {
            if (account != null && account.getId() != prefs.getAccount().getId()) {
                getRequestManager().getAccountDetails(account.getId(), prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String localized) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        // When the response carries no subscriptions, the previously known ones
                        // are kept, so a refetch does not wipe them from the header.
                        if (response.getSubsciptions() == null) {
                            response.setSubsciptions(account.getSubsciptions());
                        }
                        account = response;
                        updateAccount(account);
                        Log.d("ssssss", "del =" + account.isDeleted());
                        Log.d("ssssss", "dis =" + account.isDisabled());
                        adapter.notifyDataSetChanged();
                        // Posts are requested only for accounts that are neither disabled nor
                        // deleted. For the others the loading indicators are stopped here, since
                        // no getPosts call will stop them. The toolbar menu is hidden as well, so
                        // its block and report entries cannot be opened.
                        if (!account.isDisabled() && !account.isDeleted()) {
                            getPosts(0);
                        } else {
                            Log.d("ssssss", "inside");
                            swipeRefresh.setRefreshing(false);
                            hideProgress();
                            dots.setVisibility(View.GONE);
                        }
                    }
                });
            } else if (nickname != null && !nickname.equals(prefs.getAccount().getNickname())) {
                showProgress();
                getRequestManager().getAccountNickname(nickname, prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String localized) {
                        if (getActivity() != null && !getActivity().isFinishing()) {
                            Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                            hideProgress();
                            swipeRefresh.setRefreshing(false);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        // After a nickname lookup the account is known, so later refreshes through
                        // getUpdate for another account take the id branch above.
                        account = response;
                        updateAccount(account);
                        getPosts(0);
                    }
                });
            } else {
                if (getActivity() instanceof ProfileFragmentActivity) {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Chooses how to refresh the account. With no account or the own account, a missing nickname
     * or the own nickname leads to getMyAccount, while any other nickname is looked up through
     * getAccountDetails. Example: a profile opened with only a nickname that differs from the
     * user's fetches by nickname. Any other account goes through getAccountDetails by id.
     */
    private void getUpdate() {
        if (account == null || account.getId() == prefs.getAccount().getId()) {
            if (nickname == null || nickname.equals(prefs.getAccount().getNickname())) {
                getMyAccount();
            } else {
                getAccountDetails();
            }
        } else {
            getAccountDetails();
        }
    }

    /**
     * Fetches the blocked-account lists. A failed request or a null parse result leaves both
     * fields as they were.
     */
    private void getBlocked() {
        if (getRequestManager() != null) {
            getRequestManager().getAccountIgnored(prefs.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    IgnoredData ignoredData = new Gson().fromJson(response, IgnoredData.class);
                    if (ignoredData != null) {
                        blockedBy = ignoredData.getBy();
                        blockedI = ignoredData.getI();
                    }
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {

                }
            });
        }
    }

    /**
     * Puts the account in row 0, replacing the header, or adds it when the list is empty; a null
     * account changes nothing. The list is not redrawn here.
     */
    private void updateAccount(AccountResponse response) {
        if (response != null) {
            if (adapter.getList() != null && adapter.getList().size() > 0) {
                adapter.getList().set(0, response);
            } else {
                adapter.add(response);
            }
        }
    }

    /**
     * A captured image is uploaded first, and then the account is updated with only its new
     * profile image URL set. On success the stored account is replaced and row 0 shows the stored
     * copy. A null bitmap instead asks the server to remove the profile photo. If the upload
     * yields no URL, the spinner is hidden and a no-internet toast is shown.
     */
    @Override
    public void capturedBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            showProgress();
            uploadImage(bitmap, prefs.getAccount().getToken(), imgUrl -> {
                if (imgUrl != null) {
                    AccountResponse request = new AccountResponse();
                    request.setProfileImage(imgUrl);
                    if (getRequestManager() != null) {
                        getRequestManager().updateAccount(prefs.getAccount().getToken(), request, new LogListener<AccountResponse>(AccountResponse.class) {
                            @Override
                            public void error(VolleyError error, String localized) {
                                hideProgress();
                                if(getActivity() != null && !getActivity().isFinishing()) {
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                                }
                            }

                            @Override
                            public void response(AccountResponse response) {
                                AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "change_avatar");
                                hideProgress();
                                prefs.setAccount(response);
                                adapter.getList().set(0, prefs.getAccount());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                } else {
                    hideProgress();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            showProgress();
            if (getRequestManager() != null) {
                getRequestManager().removeProfilePhoto(prefs.getAccount().getToken(), new LogListener<AccountResponse>(AccountResponse.class) {
                    @Override
                    public void error(VolleyError error, String localized) {
                        hideProgress();
                        if(getActivity() != null && !getActivity().isFinishing()) {
                            NetworkErrorHandler.showErrorToast(getActivity(), error);
                        }
                    }

                    @Override
                    public void response(AccountResponse response) {
                        hideProgress();
                        prefs.setAccount(response);
                        adapter.getList().set(0, prefs.getAccount());
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    /**
     * File-based variant: the file goes through uploadProfileGifFile into the "made-by-users/"
     * folder, and the rest follows capturedBitmap. A null file does nothing; it does not remove
     * the photo.
     */
    @Override
    public void onSelect(File image) {
        if (image != null) {
            showProgress();
            uploadProfileGifFile(image, "made-by-users/", prefs.getAccount().getToken(), imgUrl -> {
                if (imgUrl != null) {
                    AccountResponse request = new AccountResponse();
                    request.setProfileImage(imgUrl);
                    if (getRequestManager() != null) {
                        getRequestManager().updateAccount(prefs.getAccount().getToken(), request, new LogListener<AccountResponse>(AccountResponse.class) {
                            @Override
                            public void error(VolleyError error, String localized) {
                                hideProgress();
                                if(getActivity() != null && !getActivity().isFinishing()) {
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                                }
                            }

                            @Override
                            public void response(AccountResponse response) {
                                AnalyticsLogger.logFragmentEvent(ProfileFragment.this, "change_avatar_gif");
                                hideProgress();
                                prefs.setAccount(response);
                                adapter.getList().set(0, prefs.getAccount());
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }

                } else {
                    hideProgress();
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        Toast.makeText(getActivity(), getResources().getString(R.string.No_Internet), Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 with RESULT_OK refreshes the header from the stored account.
        // FOLLOWERS_UPDATE with RESULT_OK triggers a refetch only when the result carries data.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            adapter.getList().set(0, prefs.getAccount());
            adapter.notifyDataSetChanged();
        } else if (requestCode == FOLLOWERS_UPDATE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                getUpdate();
            }
        } else if (requestCode == 323) {
            // Result of a post details screen opened with 323. The changed post comes from
            // preferences, not from the intent. With the "remove" extra the matching row is
            // removed. Otherwise every post row with the same id, searched from row 1 past the
            // header, is replaced by the saved post. Without a saved post nothing changes.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Post post = prefs.getSavedPost();
                if (post != null) {
                    if (data.getBooleanExtra("remove", false)) {
                        int pos = -1;
                        for (Object object : adapter.getList()) {
                            if (object instanceof Post) {
                                if (((Post) object).getId() == post.getId()) {
                                    pos = adapter.getList().indexOf(object);
                                    break;
                                }
                            }
                        }
                        if (pos > -1) {
                            adapter.getList().remove(pos);
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    for (int i = 1; i < adapter.getList().size(); i++) {
                        if (adapter.getList().get(i) instanceof Post) {
                            if (((Post) adapter.getList().get(i)).getId() == post.getId()) {
                                adapter.getList().set(i, post);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Records a view of the post on the server; both the result and any error are ignored.
     */
    private void addPostView(int postId) {
        getRequestManager().addPostView(prefs.getAccount().getToken(), postId, new LogListener<String>(String.class) {

            @Override
            public void response(String response) {

            }

            @Override
            public void error(VolleyError volleyError, String message) {

            }
        });
    }

    /**
     * Sends a "view" analytics event for a post in the profile feed. The event is serialized to
     * JSON with Gson and sent with the session UUID and a hash derived from it. When either of
     * these is null, or there is no request manager, nothing is sent.
     */
    private void sendViewEvent(String id, String viewId) {
        String uuid = prefs.getSessionUuid();
        String hash = MemeUtils.encodeHashBase64(uuid);
        ViewEvent viewEvent = new ViewEvent("view", new Extra(id), viewId, "post", "feed_profile", "user_actioned");
        String event = new Gson().toJson(viewEvent);

        if (uuid != null && hash != null && getRequestManager() != null) {
            getRequestManager().sessionEvent("events", prefs.getAccount().getToken(), hash, uuid, event, new LogResponseListener() {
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

    /**
     * While a ban is still running, the shown flag is reset so the dialog can appear once the ban
     * ends. After a ban has ended, the unban dialog is shown once, and the flag is set when the
     * user answers it. With no ban date, neither branch runs.
     */
    private void showUnBanDialog() {
        if (prefs.getAccount().getBanUntil() != null && MemeUtils.parseIsoDate(prefs.getAccount().getBanUntil()) > System.currentTimeMillis()) {
            prefs.setUnmuteDialogShown(false);
        } else if (prefs.getAccount().getBanUntil() != null && MemeUtils.parseIsoDate(prefs.getAccount().getBanUntil()) < System.currentTimeMillis() && !prefs.isUnmuteDialogShown()) {
            Dialogs.showUnbanDialog(requireActivity(), accept -> {
                prefs.setUnmuteDialogShown(true);
            }, false);
        }
    }

    /**
     * Header row holder. bind reads the shared objects from the adapter by class, fills in counts
     * and labels, and turns taps into listener calls with the negative action codes, which
     * ProfileFragment's item listener handles.
     */
    public static class ProfileViewHolder extends BindAdapter.BindViewHolder<AccountResponse> {

        ImageView edit;
        ImageView profileImage;
        SwitchMaterial swHideRss;
        TextView balance;
        TextView profileLikes;
        TextView following;
        TextView followers;
        TextView nickname;
        TextView follow;
        TextView level;
        TextView send;
        TextView vipUntil;
        TextView accountDisabled;
        TextView notActivated;
        TextView postsText;
        View noPosts;
        View postsDivider;
        View llLikes;
        View llMainProfile;
        /**
         * dots and nickname are not looked up in the row layout. bind points them at the toolbar
         * views from the registry, and they stay null when the registry does not supply them.
         */
        View dots;
        View vip;
        View llFollowers;
        View llFollowing;
        View divider1;
        View divider2;
        View firstPost;
        View spaceDivider;

        public ProfileViewHolder(View view) {
            super(view);
            balance = view.findViewById(R.id.profile_balance);
            accountDisabled = view.findViewById(R.id.profile_account_disabled);
            profileImage = view.findViewById(R.id.profile_image);
            llMainProfile = view.findViewById(R.id.ll_main_profile);
            llFollowers = view.findViewById(R.id.ll_followers);
            llFollowing = view.findViewById(R.id.ll_following);
            llLikes = view.findViewById(R.id.ll_likes);
            followers = view.findViewById(R.id.profile_followers);
            following = view.findViewById(R.id.profile_following);
            follow = view.findViewById(R.id.profile_follow);
            profileLikes = view.findViewById(R.id.profile_like);
            swHideRss = view.findViewById(R.id.profile_rss);
            send = view.findViewById(R.id.profile_send);
            edit = view.findViewById(R.id.edit_profile_image);
            noPosts = view.findViewById(R.id.profile_no_posts_yet);
            notActivated = view.findViewById(R.id.profile_account_not_activated);
            vip = view.findViewById(R.id.profile_vip_star);
            vipUntil = view.findViewById(R.id.vip_until_text);
            level = view.findViewById(R.id.level_text);
            divider1 = view.findViewById(R.id.divider);
            divider2 = view.findViewById(R.id.divider2);
            postsDivider = view.findViewById(R.id.posts_divider_ll);
            postsText = view.findViewById(R.id.tv_posts);
            firstPost = view.findViewById(R.id.first_post_view);
            spaceDivider = view.findViewById(R.id.space_divider);
            // Underlines the status label, which is reused for the not-activated, muted and banned
            // messages.
            notActivated.setPaintFlags(notActivated.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }

        @Override
        public void bind(AccountResponse accountResponse, int pos, ItemClickListener listener, BindAdapter adapter) {
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            BaseMediaActivity activity = adapter.getData(BaseMediaActivity.class);
            ViewRegistry registry = adapter.getData(ViewRegistry.class);
            // Number of rows after the header; the posts heading and divider are shown when it is
            // at least one. Example: a header plus 3 posts gives 3. On the own profile the
            // new-post row also counts.
            Integer postIndex = adapter.getList().size() - 1;
            AccountStats accountStats = adapter.getData(AccountStats.class);

            // The subscribed flag is recomputed from the stored following set on every bind.
            accountResponse.setSubscribed(prefs.getFollowing().contains(accountResponse.getId()));
            LoginData loginData = new LoginData();
            loginData.account = accountResponse;

            if (activity != null) {
                if (accountStats != null) {
                    profileLikes.setText(String.valueOf(accountStats.getLikes()));
                }
                // Every bind fetches the first page of following and of followers (page size 10,
                // offset 0) only to read their total counts. These are stored on the account and
                // written into the count views when the responses arrive. Failures leave the old
                // text.
                activity.getRequestManager().getFollowing(prefs.getAccount().getToken(), accountResponse.getId(), "", false, 10, 0, new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        SubsResponse subsResponse = new Gson().fromJson(response, SubsResponse.class);
                        accountResponse.setFollowing(subsResponse.getTotalCount());
                        ProfileViewHolder.this.following.setText(String.valueOf(accountResponse.getFollowing()));
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {

                    }
                });

                activity.getRequestManager().getFollowers(prefs.getAccount().getToken(), accountResponse.getId(), "", false, 10, 0, new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        SubsResponse subsResponse = new Gson().fromJson(response, SubsResponse.class);
                        accountResponse.setFollowers(subsResponse.getTotalCount());
                        ProfileViewHolder.this.followers.setText(String.valueOf(accountResponse.getFollowers()));
                    }
                }, new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {

                    }
                });

                // The fragment's toolbar menu and title views take the place of this holder's
                // fields, so the nickname and menu handling below affect the fragment's toolbar,
                // not the row.
                if (registry != null) {
                    View dots = registry.getView(DOTS);
                    TextView nickName = (TextView) registry.getView(NICK);
                    if (dots != null) {
                        this.dots = dots;
                    }
                    if (nickName != null) {
                        this.nickname = nickName;
                    }
                }

                // An empty or missing nickname shows the deleted-profile text for deleted accounts
                // and hides the title otherwise.
                if (nickname != null) {
                    if (accountResponse.getNickname() == null || accountResponse.getNickname().equals("")) {
                        if (accountResponse.isDeleted()) {
                            nickname.setVisibility(View.VISIBLE);
                            nickname.setText(R.string.Deleted_profile);
                        } else {
                            nickname.setVisibility(View.GONE);
                        }
                    } else {
                        nickname.setText(accountResponse.getNickname());
                        nickname.setVisibility(View.VISIBLE);
                        nickname.setTextColor(context.getResources().getColor(R.color.text));
                    }
                }

                // Disabled and deleted accounts hide the whole profile body and show the status
                // text, and for deleted accounts that text is replaced. In both cases no click
                // listeners are set and the posts heading is left as it was.
                if (accountResponse.isDisabled()) {
                    llMainProfile.setVisibility(View.GONE);
                    accountDisabled.setVisibility(View.VISIBLE);
                } else if (accountResponse.isDeleted()) {
                    llMainProfile.setVisibility(View.GONE);
                    accountDisabled.setVisibility(View.VISIBLE);
                    accountDisabled.setText(R.string.this_account_deleted);
                } else {
                    llMainProfile.setVisibility(View.VISIBLE);
                    accountDisabled.setVisibility(View.GONE);
                    llFollowers.setOnClickListener(view -> {
                        listener.onItemClick(accountResponse, FOLLOWERS);
                    });
                    llFollowing.setOnClickListener(view -> {
                        listener.onItemClick(accountResponse, FOLLOWING);
                    });
                    balance.setOnClickListener(view -> {
                        listener.onItemClick(accountResponse, BALANCE);
                    });
                    // Own profile: balance, avatar, VIP status, the drawer menu, a tappable level
                    // button and avatar editing.
                    if (prefs.getAccount().getId() == accountResponse.getId()) {
                        balance.setVisibility(View.VISIBLE);
                        balance.setText(prefs.getCashText());
                        if (accountResponse.getProfileImage() != null) {
                            ImageLoader.with(context).load(accountResponse.getProfileImage()).centerCrop()
                                    .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                    .into(profileImage);
                        } else {
                            profileImage.setImageResource(R.drawable.profile_default);
                        }
                        // The VIP line shows the date returned by getSubscriptionExpiration(1),
                        // formatted as day-month-year with hours and minutes.
                        if (prefs.isExtendedFeatureEnabled()) {
                            vip.setVisibility(View.VISIBLE);
                            vipUntil.setVisibility(View.VISIBLE);
                            vipUntil.setText(getString(R.string.You_are_vip_until) + " " + MemeUtils.formatDate(accountResponse.getSubscriptionExpiration(1), "dd-MM-yyyy HH:mm"));
                        } else {
                            vip.setVisibility(View.GONE);
                            vipUntil.setVisibility(View.GONE);
                        }
                        // A user without a nickname gets a create-nickname prompt in the title
                        // instead.
                        if (nickname != null && accountResponse.getNickname() == null) {
                            nickname.setVisibility(View.VISIBLE);
                            nickname.setText(context.getResources().getString(R.string.create_nickname));
                        }
                        // Inside NewNavigationActivity the toolbar menu opens the navigation
                        // drawer.
                        if (activity instanceof NewNavigationActivity) {
                            if (dots != null) {
                                dots.setVisibility(View.VISIBLE);
                                dots.setOnClickListener(view -> {
                                    AnalyticsLogger.logSimpleEvent(activity, "menu_click");
                                    if (activity != null) {
                                        ((NewNavigationActivity) activity).openDrawer();
                                    }
                                });
                            } else {
                                dots.setVisibility(View.GONE);
                            }
                        }
                        // The level button is styled as tappable with an up arrow and sends
                        // LEVEL_UP, which ProfileFragment answers with the level price dialog.
                        level.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_8);
                        level.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
                        level.setOnClickListener(view -> listener.onItemClick(accountResponse, LEVEL_UP));
                        level.setText(getString(R.string.Level_str) + " " + accountResponse.getRank());
                        // Tapping the avatar or its edit icon starts image selection in the
                        // activity, passing whether the base feature is enabled.
                        edit.setVisibility(View.VISIBLE);
                        edit.setOnClickListener(view -> activity.selectProfileImage(prefs.isBaseFeatureEnabled()));
                        profileImage.setOnClickListener(view -> activity.selectProfileImage(prefs.isBaseFeatureEnabled()));
                        // The status label is set in three steps, and each later step overrides
                        // the earlier text: not activated (only when getFirebase_uid is non-null),
                        // then muted, then banned. So a banned account that is also muted shows
                        // the ban text. The drawable is cleared first so a question-mark icon from
                        // an earlier bind does not stay when there is no mute.
                        if (!accountResponse.isActivated() && accountResponse.getFirebase_uid() != null) {
                            notActivated.setVisibility(View.VISIBLE);
                            notActivated.setOnClickListener(view -> activity.sendEmailVerification(() -> {
                            }));
                        } else {
                            notActivated.setVisibility(View.GONE);
                        }
                        notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                        // Mute and ban end times are ISO strings, parsed to milliseconds and
                        // compared with the current time; the labels show them in the device's
                        // default time zone.
                        if (accountResponse.getMuteUntil() != null && MemeUtils.parseIsoDate(accountResponse.getMuteUntil()) > System.currentTimeMillis()) {
                            notActivated.setVisibility(View.VISIBLE);
                            notActivated.setOnClickListener(v -> Dialogs.showMutedDialog(activity, accept -> {
                            }, false));
                            notActivated.setTextColor(getColor(R.color.full_gray));
                            notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.question, 0);
                            notActivated.setText(context.getResources().getString(R.string.You_account_is_muted_until) + " " + MemeUtils.formatDateInZone(MemeUtils.parseIsoDate(accountResponse.getMuteUntil()), "dd.MM.yyyy HH:mm", TimeZone.getDefault()));
                        }
                        if (accountResponse.getBanUntil() != null && MemeUtils.parseIsoDate(accountResponse.getBanUntil()) > System.currentTimeMillis()) {
                            notActivated.setVisibility(View.VISIBLE);
                            notActivated.setOnClickListener(view -> {

                            });
                            // An active ban resets the unban-dialog flag, so showUnBanDialog
                            // offers the dialog again after the ban ends.
                            prefs.setUnmuteDialogShown(false);
                            notActivated.setText(context.getResources().getString(R.string.You_account_is_banned_until) + " " + MemeUtils.formatDateInZone(MemeUtils.parseIsoDate(accountResponse.getBanUntil()), "dd.MM.yyyy HH:mm", TimeZone.getDefault()));
                        }
                    } else {
                        // Another account's profile: the level is a plain outlined label, and the
                        // follow button, message button, posts switch and toolbar menu are wired
                        // up.
                        level.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_stroke_8);
                        level.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        level.setTextColor(ContextCompat.getColor(activity, R.color.text));
                        // Follow and message swap their filled and outlined styles depending on
                        // whether the account is in the stored following set, and the posts switch
                        // is shown only to followers.
                        if (prefs.getFollowing().contains(accountResponse.getId())) {
                            follow.setText(R.string.Unfollow);
                            follow.setTextColor(ContextCompat.getColor(activity, R.color.text));
                            send.setTextColor(ContextCompat.getColor(activity, R.color.button_text));
                            follow.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_stroke_40);
                            send.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_40);
                            swHideRss.setVisibility(View.VISIBLE);
                        } else {
                            follow.setText(R.string.Follow);
                            follow.setTextColor(ContextCompat.getColor(activity, R.color.button_text));
                            send.setTextColor(ContextCompat.getColor(activity, R.color.text));
                            follow.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_40);
                            send.setBackgroundResource(R.drawable.btn_rounded_bright_yellow_stroke_40);
                            swHideRss.setVisibility(View.GONE);
                        }
                        follow.setVisibility(View.VISIBLE);
                        send.setVisibility(View.VISIBLE);
                        // The switch listener is attached only when the account is subscribed or
                        // followed.
                        if (accountResponse.isSubscribed() || prefs.getFollowing().contains(accountResponse.getId())) {
                            swHideRss.setOnCheckedChangeListener((compoundButton, b) -> hideRssCheckedChanged(activity, prefs, loginData, listener, accountResponse, compoundButton, b));
                        }

                        // FOLLOW or UNFOLLOW is chosen at tap time from the stored following set,
                        // after the sign-in check passes.
                        follow.setOnClickListener(view -> {
                            if (activity.checkSignedIn(prefs, 0, loginData)) {
                                if (prefs.getFollowing().contains(accountResponse.getId())) {
                                    listener.onItemClick(accountResponse, UNFOLLOW);
                                } else {
                                    listener.onItemClick(accountResponse, FOLLOW);
                                }
                            }
                        });
                        // Messaging is allowed only to accounts marked as favorite in preferences;
                        // all others get a restriction dialog.
                        send.setOnClickListener(view -> {
                            if (prefs.isFavorite(accountResponse.getId())) {
                                listener.onItemClick(accountResponse, SEND);
                            } else {
                                Dialogs.showMessageDialog(activity, activity.getString(R.string.messege_restriction), null, false);
                            }
                        });
                        // The menu entries depend on sign-in. When signed in, the entries are copy
                        // link, block or unblock according to the blocked-by-you flag, and report.
                        // When signed out, the array has two slots and the second is overwritten
                        // with report, so only copy link and report are offered. The chosen label
                        // is matched against the same string resources to pick the action.
                        if (dots != null) {
                            dots.setVisibility(View.VISIBLE);
                            dots.setOnClickListener(v -> {
                                String[] menuItems;
                                if (prefs.getAccount().isSignedIn()) {
                                    menuItems = new String[3];
                                } else {
                                    menuItems = new String[2];
                                }
                                menuItems[0] = getString(R.string.Copy_link);
                                if (!accountResponse.isBlockedByYou()) {
                                    menuItems[1] = getString(R.string.Block_user);
                                } else {
                                    menuItems[1] = getString(R.string.Unblock_user);
                                }
                                if (prefs.getAccount().isSignedIn()) {
                                    menuItems[2] = getString(R.string.Report_str);
                                } else {
                                    menuItems[1] = getString(R.string.Report_str);
                                }
                                ResponseCallback<String> callback = o -> {
                                    String choice = o;
                                    if (choice.equals(getString(R.string.Block_user))) {
                                        listener.onItemClick(accountResponse, BLOCK_USER);
                                    } else if (choice.equals(getString(R.string.Unblock_user))) {
                                        listener.onItemClick(accountResponse, UNBLOCK_USER);
                                    } else if (choice.equals(getString(R.string.Copy_link))) {
                                        // Copy link puts a profile address built from the
                                        // account's nickname on the clipboard, labelled with the
                                        // app name.
                                        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText(activity.getResources().getString(R.string.app_name), "https://app.example/u/" + accountResponse.getNickname());
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(activity, activity.getResources().getString(R.string.Copied_to_clipboard), Toast.LENGTH_LONG).show();
                                    } else if (choice.equals(getString(R.string.Report_str))) {
                                        Dialogs.showUserReportDialogDefault(activity, prefs.getAccount().getToken(), accountResponse.getId());
                                    }
                                };
                                Dialogs.showColoredPopupMenu(activity, dots, callback, menuItems);
                            });
                        }
                        level.setText(getString(R.string.Level_str) + " " + accountResponse.getRank());
                        edit.setVisibility(View.GONE);
                        notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                        // A banned account shows the large default avatar instead of its picture,
                        // and a muted one gets the mute label. Only an account that is neither
                        // banned nor muted has its own image loaded.
                        if (accountResponse.getBanUntil() != null && MemeUtils.parseIsoDate(accountResponse.getBanUntil()) > System.currentTimeMillis()) {
                            if (prefs.getAccount().getId() == accountResponse.getId()) {
                                notActivated.setVisibility(View.VISIBLE);
                                notActivated.setOnClickListener(view -> {
                                });
                                notActivated.setText(context.getResources().getString(R.string.BANNED_str));
                            } else {
                                notActivated.setVisibility(View.GONE);
                            }
                            profileImage.setImageDrawable(getDrawable(R.drawable.profile_big_default));
                        } else if (accountResponse.getMuteUntil() != null && MemeUtils.parseIsoDate(accountResponse.getMuteUntil()) > System.currentTimeMillis()) {
                            notActivated.setVisibility(View.VISIBLE);
                            notActivated.setOnClickListener(v -> Dialogs.showMutedDialog(activity, accept -> {
                            }, false));
                            notActivated.setTextColor(getColor(R.color.full_gray));
                            notActivated.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.question, 0);
                            notActivated.setText(context.getResources().getString(R.string.MUTED_str));
                        } else {
                            notActivated.setVisibility(View.GONE);
                            if (accountResponse.getProfileImage() != null) {
                                ImageLoader.with(profileImage).load(accountResponse.getProfileImage()).centerCrop()
                                        .apply(com.bumptech.glide.request.RequestOptions.circleCropTransform())
                                        .into(profileImage);
                            } else {
                                profileImage.setImageResource(R.drawable.profile_default);
                            }
                        }
                        vipUntil.setVisibility(View.GONE);

                        // The VIP star shows when either the VIP subscription is active or the
                        // account's VIP flag is set.
                        if (accountResponse.getVipSubscription().isActive() || accountResponse.isVip()) {
                            vip.setVisibility(View.VISIBLE);
                        } else {
                            vip.setVisibility(View.GONE);
                        }
                    }
                    if (postIndex > 0) {
                        noPosts.setVisibility(View.GONE);
                        postsDivider.setVisibility(View.VISIBLE);
                        postsText.setVisibility(View.VISIBLE);
                    } else {
                        postsDivider.setVisibility(View.INVISIBLE);
                        postsText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }

        /**
         * Unchecking the switch sends SUBS and checking it sends UNSUB, which ProfileFragment maps
         * to updateUserPostsVisibility with false and true. Without sign-in the switch is turned
         * back off.
         */
        private void hideRssCheckedChanged(BaseMediaActivity activity, AppPreferences prefs, LoginData loginData, ItemClickListener listener, AccountResponse accountResponse, CompoundButton compoundButton, boolean b) {
            if (activity.checkSignedIn(prefs, 0, loginData)) {
                if (!b) {
                    listener.onItemClick(accountResponse, SUBS);
                } else {
                    listener.onItemClick(accountResponse, UNSUB);
                }
            } else {
                swHideRss.setChecked(false);
            }
        }

    }
}
