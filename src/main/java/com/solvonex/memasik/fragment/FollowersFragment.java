/*
 * Shows a paged, searchable list of one profile's followers or followed accounts, and lets the
 * user follow, unfollow and toggle post subscriptions from each row. Every load goes through
 * loadFollowers, which picks the followers or following request by pageType, parses the JSON into
 * Follower rows and hands them to a callback. That callback either replaces the adapter list
 * (reload, search) or appends to it (next page, retry). The fields offset and reachedEnd are
 * shared with SearchTextWatcher, which restarts the search on each text change. Follow and
 * subscription changes update stored preferences and post an event bus message, which
 * onMessageEvent uses to flip the matching row in place or reload.
 */
package com.solvonex.memasik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;
import mapper.PostResponseParser;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.FollowersActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.adapter.FollowersAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.Follower;
import com.solvonex.memasik.api.response.IgnoredData;
import com.solvonex.memasik.api.response.SubsResponse;
import com.solvonex.memasik.api.response.SubscribePost;
import com.solvonex.memasik.data.MessageEvent;
import storage.AppPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.ThreadMode;

public class FollowersFragment extends ImagePickerFragment {

    /**
     * Account whose lists are shown, read from the "id" argument. When it equals the signed-in
     * account, follow changes also adjust the hosting activity's following count.
     */
    int profileId;
    FollowersAdapter adapter;
    /**
     * Offset of the next page request; package-private so SearchTextWatcher can reset it to 0.
     */
    int offset = 0;
    /**
     * Set once a page comes back shorter than pageSize. While set, a tap on the load-more row only
     * hides progress instead of requesting again. Reloads and new searches clear it.
     */
    boolean reachedEnd = false;
    private AppPreferences session;
    /**
     * 0 loads followers and 1 loads followed accounts; any other value makes loadFollowers issue
     * no request.
     */
    private int pageType;
    /**
     * A page with fewer than 40 rows marks the end of the list.
     */
    private int pageSize = 40;
    private EditText searchInput;
    private View noConnectionView;
    /**
     * Filled from the ignored-accounts response in getBlocked; stays null until that call
     * succeeds.
     */
    private List blockedIds;

    /**
     * Follows the account followerId, but only after checkSignedIn passes for the session.
     */
    private void followUser(final int followerId) {
        if (checkSignedIn(session, 0)) {
            showProgress();
            if (getRequestManager() != null) {
                getRequestManager().followUser(session.getAccount().getToken(), followerId, new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError error, String message) {
                        hideProgress();
                        // Errors without a network response and HTTP 422 responses show no toast;
                        // every other status does, while the fragment has an activity.
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode != 422) {
                                if (getActivity() != null) {
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                                }
                            }
                        }
                    }

                    @Override
                    public void response(String response) {
                        AnalyticsLogger.logFragmentEventWithParams(FollowersFragment.this,"follow","type","list","screen","list");
                        // Only on one's own list does the activity's following count change, by +1
                        // here and -1 on unfollow; the finishing check avoids touching an activity
                        // that is closing.
                        if (session.getAccount().getId() == profileId && getActivity() != null && !getActivity().isFinishing()) {
                            ((FollowersActivity) getActivity()).addFollowing(1);
                        }
                        // The stored following set is copied, the id added and the copy written
                        // back, so rows parsed later by PostResponseParser see the new state; the
                        // update-followers flag is then raised.
                        Set<Integer> following = new HashSet<>(session.getFollowing());
                        following.add(followerId);
                        session.setFollowing(following);
                        session.setUpdateFollowers(true);
                        // The event carries the id so listeners, including onMessageEvent here,
                        // can flip a single row instead of reloading.
                        MessageEvent m = new MessageEvent("update_followers");
                        m.setData(followerId);
                        org.greenrobot.eventbus.EventBus.getDefault().post(m);
                        hideProgress();
                    }
                });
            }
        }

    }

    /**
     * Requests one page of pageSize rows for account id, starting at offset and filtered by query.
     * The callback gets the parsed list only on success. A parse failure is printed and the
     * callback skipped; in both cases progress is hidden.
     */
    final void loadFollowers(String query, final int id, final int offset, final ResponseCallback callback) {
        switch (pageType) {
            case 0:
                if (getRequestManager() != null) {
                    getRequestManager().getFollowers(session.getAccount().getToken(), id, query, false, pageSize, offset, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            try {
                                Gson gson = new Gson();
                                SubsResponse subsResponse = gson.fromJson(response, SubsResponse.class);

                                // The parser gets the signed-in id and the stored following set,
                                // so each row's follow state reflects local state.
                                ArrayList<Follower> followers = new PostResponseParser(session.getAccount().getId()).toFollowers(subsResponse, session.getFollowing());
                                // With pageSize 40, a page of 25 rows or an empty page sets
                                // reachedEnd. Exactly 40 rows leaves it false, so one more request
                                // is made, which may come back empty.
                                if (followers.size() == 0 || followers.size() < pageSize) {
                                    reachedEnd = true;
                                }
                                callback.onResponse(followers);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hideProgress();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            error.printStackTrace();
                            // A failed load shows the retry view. Tapping it resumes from the
                            // number of loaded followers.
                            noConnectionView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
            // Same flow as case 0, but for accounts this profile follows, parsed with toFollowing.
            case 1:
                if (getRequestManager() != null) {
                    getRequestManager().getFollowing(session.getAccount().getToken(), id, query, false, pageSize, offset, new LogResponseListener() {
                        @Override
                        public void response(String response) {
                            try {
                                Gson gson = new Gson();
                                SubsResponse subsResponse = gson.fromJson(response, SubsResponse.class);
                                ArrayList<Follower> followers = new PostResponseParser(session.getAccount().getId()).toFollowing(subsResponse, session.getFollowing());

                                if (followers.size() == 0 || followers.size() < pageSize) {
                                    reachedEnd = true;
                                }

                                callback.onResponse(followers);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            hideProgress();
                        }
                    }, new LogErrorListener() {
                        @Override
                        protected void onResponse(VolleyError error) {
                            hideProgress();
                            error.printStackTrace();
                            noConnectionView.setVisibility(View.VISIBLE);
                        }
                    });
                }
                break;
        }
    }

    /**
     * Used after a retry; hides the progress row whatever the page size.
     */
    private void appendFollowers(ArrayList<Follower> followers) {
        adapter.addFollowers(followers);
        adapter.setShowProgress(false);
    }

    /**
     * Used for load-more pages. The progress row stays unless the page is empty, so the next
     * load-more click can fire.
     */
    private void appendFollowersPage(ArrayList<Follower> followers) {
        adapter.addFollowers(followers);
        if (followers.size() == 0) {
            adapter.setShowProgress(false);
        }
    }

    /**
     * A null follower is the click on the load-more row. Any other click opens that account's
     * profile, passing the Follower as the "account" extra.
     */
    private void onFollowerClicked(Follower follower, int position) {
        if (follower != null) {
            startActivity(new Intent(getActivity(), ProfileFragmentActivity.class).putExtra("account", follower));
        } else {
            if (!reachedEnd) {
                // One is subtracted from the item count, so 41 items gives offset 40. The current
                // search text is kept, so paging continues the same search.
                offset = adapter.getItemCount() - 1;
                loadFollowers(searchInput.getText().toString(), profileId, offset, followers -> appendFollowersPage((ArrayList<Follower>) followers));
            } else {
                adapter.setShowProgress(false);
            }
        }
    }

    /**
     * Pair.first is the row's account; a subscribed row is unfollowed and any other row is
     * followed.
     */
    private void toggleFollow(Pair<Follower, Integer> f) {
        if (f.first.isSubscribed()) {
            unfollowUser2(f.first.getId());
        } else {
            followUser(f.first.getId());
        }
    }

    /**
     * A row with no subscription settings counts as not subscribed, so the toggle subscribes it.
     */
    private void toggleSubscription(Pair<Follower, Integer> pair) {
        if (pair.first.getSubscriptionSettings() != null && pair.first.getSubscriptionSettings().isSubscribePosts()) {
            updateSubscribePosts(pair.first.getId(), false);
        } else {
            updateSubscribePosts(pair.first.getId(), true);
        }
    }

    /**
     * Sets whether posts of account id are subscribed. On success it raises the update-followers
     * flag, logs the matching event and posts update_subs with the id, which onMessageEvent uses
     * to flip that row's setting. Errors are shown as in followUser: 422 and errors without a
     * response stay silent.
     */
    private void updateSubscribePosts(int id, boolean subscribe) {
        showProgress();
        if (getRequestManager() != null) {
            getRequestManager().updateAccountSettings(session.getAccount().getToken(), id, new SubscribePost(subscribe), new LogResponseListener() {
                @Override
                public void response(String response) {
                    session.setUpdateFollowers(true);
                    if (subscribe) {
                        AnalyticsLogger.logFragmentEvent(FollowersFragment.this, "subscribe_to_posts");
                    } else {
                        AnalyticsLogger.logFragmentEvent(FollowersFragment.this, "unsubscribe_to_posts");
                    }
                    MessageEvent message = new MessageEvent("update_subs");
                    message.setData(id);
                    org.greenrobot.eventbus.EventBus.getDefault().post(message);
                    hideProgress();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                    hideProgress();
                    if (error != null && error.networkResponse != null) {
                        if (error.networkResponse.statusCode != 422) {
                            if (getActivity() != null) {
                                NetworkErrorHandler.showErrorToast(getActivity(), error);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors followUser: removes id from the stored following set, decrements the own-profile
     * count and posts the same update_followers event.
     */
    private void unfollowUser2(final int id) {
        if (checkSignedIn(session, 0)) {
            showProgress();
            if (getRequestManager() != null) {
                getRequestManager().unfollowUser(session.getAccount().getToken(), id, new LogListener<String>(String.class) {
                    @Override
                    public void error(VolleyError error, String message) {
                        hideProgress();
                        if (error != null && error.networkResponse != null) {
                            if (error.networkResponse.statusCode != 422) {
                                if (getActivity() != null) {
                                    NetworkErrorHandler.showErrorToast(getActivity(), error);
                                }
                            }
                        }
                    }

                    @Override
                    public void response(String response) {
                        AnalyticsLogger.logFragmentEventWithParams(FollowersFragment.this,"unfollow","type","list");
                        if (session.getAccount().getId() == profileId && getActivity() != null && !getActivity().isFinishing()) {
                            ((FollowersActivity) getActivity()).addFollowing(-1);
                        }
                        Set<Integer> following = new HashSet<>(session.getFollowing());
                        following.remove(id);
                        session.setFollowing(following);
                        session.setUpdateFollowers(true);
                        MessageEvent m = new MessageEvent("update_followers");
                        m.setData(id);
                        org.greenrobot.eventbus.EventBus.getDefault().post(m);
                        hideProgress();
                    }
                });
            }
        }

    }

    /**
     * Restarts from offset 0 with the current search text and replaces the whole adapter list;
     * reachedEnd is cleared so paging works again.
     */
    private void reloadFollowers(int id) {
        reachedEnd = false;
        showProgress();
        loadFollowers(searchInput.getText().toString(), profileId, 0, followers -> setFollowers((ArrayList<Follower>) followers));
    }

    /**
     * Fetches the ignored-accounts data and keeps its "by" list; a failed request is ignored and
     * leaves blockedIds as it was.
     */
    private void getBlocked() {
        if (getRequestManager() != null) {
            getRequestManager().getAccountIgnored(session.getAccount().getToken(), new LogResponseListener() {
                @Override
                public void response(String response) {
                    Gson gson = new Gson();
                    IgnoredData r = gson.fromJson(response, IgnoredData.class);
                    blockedIds = r.getBy();
                }
            }, new LogErrorListener() {
                @Override
                protected void onResponse(VolleyError error) {
                }
            });
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_followers, null);
        // Without arguments, pageType and profileId keep 0, so the followers of account 0 are
        // requested.
        if (getArguments() != null) {
            pageType = getArguments().getInt("page_num");
            profileId = getArguments().getInt("id");
        }
        setupProgress((RelativeLayout) v);

        // The session must exist before getBlocked runs, because that call reads the session's
        // token.
        session = new AppPreferences(getActivity());
        RecyclerView recyclerView = v.findViewById(R.id.follow_recycler_view);
        searchInput = (EditText) v.findViewById(R.id.search_text);
        noConnectionView = v.findViewById(R.id.no_connection);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FollowersAdapter();
        recyclerView.setAdapter(adapter);

        getBlocked();

        noConnectionView.setOnClickListener(x -> {
            noConnectionView.setVisibility(View.GONE);
            showProgress();
            // Retry appends from the number of loaded followers rather than reloading from the start.
            offset = adapter.getList().size();
            loadFollowers(searchInput.getText().toString(), profileId, offset, followers -> appendFollowers((ArrayList<Follower>) followers));
        });

        // The watcher receives this fragment and writes offset and reachedEnd directly.
        searchInput.addTextChangedListener(new SearchTextWatcher(this));

        // The adapter callbacks deliver untyped values, cast here to a Follower and to a
        // Follower/position pair.
        adapter.setListener((f, position) -> onFollowerClicked((Follower) f, position));
        adapter.setAddListener(f -> toggleFollow((Pair<Follower, Integer>) f));
        adapter.setSubsListener(f -> toggleSubscription((Pair<Follower, Integer>) f));

        return v;
    }

    /**
     * Runs on the main thread. For update_followers and update_subs with an Integer id, only the
     * first row with that id is flipped and the method returns. If no loaded row matches, or the
     * event has no id, the whole list is reloaded, so ids on pages not yet loaded also cause a
     * full reload.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent event) {
        if (event.getAction().equals("update_followers")) {
            if (event.getData() != null) {
                int followingId = (Integer) event.getData();
                for (int i = 0; i < adapter.getList().size(); i++) {
                    if (adapter.getList().get(i).getId() == followingId) {
                        // The flag is inverted, not set, so each event has to correspond to one
                        // completed follow or unfollow of that row.
                        adapter.getList().get(i).setSubscribed(!adapter.getList().get(i).isSubscribed());
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                reloadFollowers(-1);
            } else {
                reloadFollowers(-1);
            }
        }
        if (event.getAction().equals("update_subs")) {
            if (event.getData() != null) {
                int followingId = (Integer) event.getData();
                for (int i = 0; i < adapter.getList().size(); i++) {
                    if (adapter.getList().get(i).getId() == followingId) {
                        // Same rule for post subscriptions: missing settings count as unsubscribed
                        // and become subscribed.
                        if (adapter.getList().get(i).getSubscriptionSettings() != null && adapter.getList().get(i).getSubscriptionSettings().isSubscribePosts()) {
                            adapter.getList().get(i).setSubscriptionSettings(new SubscribePost(false));
                        } else {
                            adapter.getList().get(i).setSubscriptionSettings(new SubscribePost(true));
                        }
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                reloadFollowers(-1);
            } else {
                reloadFollowers(-1);
            }
        }
    }

    /**
     * Reloads on every resume, so changes made on other screens show up, and the list restarts
     * from its first page.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadFollowers(-1);
    }

    /**
     * Replaces the list; unlike search results, it leaves the progress row setting as it is.
     */
    private void setFollowers(ArrayList<Follower> followers) {
        adapter.setList(followers);
    }
}
