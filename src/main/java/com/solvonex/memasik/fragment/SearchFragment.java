/*
 * Shows search results for one tab of a search screen, fed by message-bus events that carry a
 * query and a tab position. search() filters those events by tab, resets state for a new query
 * and, on the people tab, calls getUsers, which fetches nickname matches page by page. Each page
 * is filtered against the blocked-account list that getBlocked loads once at startup. When the
 * last row binds, the holder passes a null item to the adapter listener, which turns it into the
 * next page request at nextOffset; taps on real items open a profile or explore screen.
 * onCreateView must run first, since it creates prefs, tvEmpty and the adapter that every response
 * writes into.
 */
package com.solvonex.memasik.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.ItemClickListener;
import mapper.PostResponseParser;
import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.solvonex.memasik.R;
import com.solvonex.memasik.activity.ExploreActivity;
import com.solvonex.memasik.activity.ProfileFragmentActivity;
import com.solvonex.memasik.activity.SearchActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogErrorListener;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.IgnoredData;
import com.solvonex.memasik.api.response.PostTag;
import com.solvonex.memasik.api.response.TagResponseN;
import com.solvonex.memasik.api.response.User;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.data.SearchEvent;

import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

public class SearchFragment extends ImagePickerFragment {
    private BindAdapter adapter;
    private AppPreferences prefs;
    private TextView tvEmpty;
    private String query = "";
    /**
     * Set once a response shows the end of results and cleared only when search() sees a new
     * query, so scrolling to the bottom sends no more requests until the query changes.
     */
    private boolean noMoreItems = false;
    /**
     * Page size sent to the server, and also compared against each response's length to detect the
     * last page.
     */
    private int limit = 40;
    /**
     * Tab index read from the "page_num" argument; it stays 0, which equals PEOPLE, when no
     * arguments are given.
     */
    private int pageNum;
    /**
     * Number of rows the server has returned for the current query, used as the next page offset.
     */
    private int nextOffset;
    /**
     * Account ids from the "by" list of the ignored-account response; null until that request
     * succeeds, and while null, results are shown unfiltered.
     */
    private List<Integer> blockedBy;

    /**
     * Tab index for nickname search; search() ignores events whose position differs from this
     * fragment's pageNum.
     */
    public final static int PEOPLE = 0;

    /**
     * Row for a User showing the nickname and a round profile photo or the default drawable; a
     * click reports the user and its position to the adapter listener.
     */
    public static class UserHolder extends BindAdapter.BindViewHolder<User> {

        ImageView profileImage;
        TextView tvName;

        public UserHolder(final View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.iv_profile);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void bind(final User user, final int position, final ItemClickListener listener, BindAdapter adapter) {
            // binding the last item asks the listener for the next page
            if (listener != null && position == adapter.getList().size() - 1) {
                // Null is passed as the item so the fragment listener can tell a next-page request
                // from a real tap.
                listener.onItemClick(null, position);
            }

            if (user != null) {
                if (user.getNickname() != null) {
                    tvName.setText(user.getNickname());
                }
                // Without an image URL, the default drawable is set so that a recycled row does
                // not keep showing the previous user's photo.
                if (user.getProfileImage() != null) {
                    ImageLoader.with(context).load(user.getProfileImage()).centerCrop()
                            .apply(RequestOptions.circleCropTransform())
                            .into(profileImage);
                } else {
                    profileImage.setImageDrawable(context.getResources().getDrawable(R.drawable.profile_default));
                }
            }

            // The listener is set again on every bind, so the lambda captures this row's current
            // user and position.
            root.setOnClickListener(v -> onClick(user, position, listener));
        }
    }

    /**
     * Row for a PostTag showing only its phrase; unlike UserHolder, its bind never asks for
     * another page.
     */
    public static class PostTagHolder extends BindAdapter.BindViewHolder<PostTag> {

        ImageView profileImage;
        TextView tvName;

        public PostTagHolder(final View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.iv_profile);
            tvName = (TextView) itemView.findViewById(R.id.tv_name);
        }

        @Override
        public void bind(final PostTag tag, final int position, final ItemClickListener listener, BindAdapter adapter) {

            if (tag != null && tag.getTagPhrase() != null) {
                tvName.setText(tag.getTagPhrase());
            }
            root.setOnClickListener(v -> onClick(tag, position, listener));
        }
    }

    /**
     * Shows the empty-state text when the adapter or its list is missing or has no rows, and hides
     * it otherwise; both response handlers call this after applying their results.
     */
    private void checkListSize() {
        if (adapter == null || adapter.getList() == null || adapter.getList().size() <= 0) {
            tvEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Copies the server array into a mutable list, dropping users whose id is in blockedBy. For
     * example, ids 1, 2, 3 with blockedBy [2] give 1 and 3; with no blocked list the whole array
     * is copied.
     */
    private ArrayList<User> filterUsersList(User[] list) {
        if (blockedBy == null || blockedBy.size() == 0) {
            return new ArrayList<>(Arrays.asList(list));
        } else {
            ArrayList<User> newList = new ArrayList<>();
            for (User user : list) {
                if (!blockedBy.contains(user.getId())) {
                    newList.add(user);
                }
            }
            return newList;
        }
    }

    /**
     * Called once from onCreateView. The error handler is empty, so if the request fails,
     * blockedBy keeps its previous value.
     */
    private void getBlocked() {
        if (getRequestManager() == null) {
            return;
        }
        getRequestManager().getAccountIgnored(prefs.getAccount().getToken(), new LogResponseListener() {
            @Override
            public void response(String response) {
                IgnoredData data = new Gson().fromJson(response, IgnoredData.class);
                blockedBy = data.getBy();
            }
        }, new LogErrorListener() {
            @Override
            protected void onResponse(VolleyError error) {

            }
        });
    }

    /**
     * Requests up to limit nickname matches starting at offset and shows progress until the
     * response or error arrives. Offset 0 starts a fresh search; any other value requests a
     * further page.
     */
    private void getUsers(String query, int offset) {
        if (getRequestManager() == null) {
            return;
        }
        showSearchProgress(true);
        getRequestManager().searchNickname(prefs.getAccount().getToken(), query, limit, offset, new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        showSearchProgress(false);
                        User[] users = new Gson().fromJson(response, User[].class);
                        // A fresh search clears the list first and resets the offset, so it
                        // matches offset 0 in the check below.
                        if (offset == 0) {
                            adapter.clearList();
                            nextOffset = 0;
                        }
                        ArrayList<User> filterUsers = filterUsersList(users);
                        // The end of results is judged on the count the server returned, before
                        // blocked users are removed. Fewer than the limit of 40 stops further
                        // page requests until the query changes.
                        if ((users.length == 0) || (users.length < limit)) {
                            noMoreItems = true;
                        }

                        // Appends only when the server offset reached so far still equals the
                        // offset this request used. For example, with 40 rows fetched and offset
                        // 40, a second response for offset 40 that arrives after the first one has
                        // moved it to 80 is dropped instead of duplicating rows.
                        if (nextOffset == offset) {
                            // The offset grows by the unfiltered count, so blocked users removed
                            // from a page do not shift the server position: 40 rows with 3 blocked
                            // still move it from 0 to 40.
                            nextOffset = offset + users.length;
                            // Appends after the current rows, so earlier pages stay in place.
                            adapter.getList().addAll(adapter.getList().size(), filterUsers);
                            adapter.notifyDataSetChanged();
                        }
                        checkListSize();
                    }
                },
                new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        showSearchProgress(false);
                    }
                });
    }

    /**
     * Loads the tags matching the query, in the post locale's language, with one request. The list
     * is replaced and noMoreItems is set, so no further page is requested.
     */
    private void getTags(String query) {
        showSearchProgress(true);

        getRequestManager().getTags(prefs.getAccount().getToken(), query, prefs.getPostLocale().getLanguage(),
                new LogResponseListener() {
                    @Override
                    public void response(String response) {
                        showSearchProgress(false);
                        TagResponseN tagResponseN = new Gson().fromJson(response, TagResponseN.class);
                        PostResponseParser postResponseParser = new PostResponseParser(prefs.getAccount().getId());
                        ArrayList<PostTag> tags = new ArrayList<>(postResponseParser.toPostTags(tagResponseN));

                        adapter.clearList();
                        noMoreItems = true;

                        adapter.getList().addAll(tags);
                        adapter.notifyDataSetChanged();
                        checkListSize();
                    }
                },
                new LogErrorListener() {
                    @Override
                    protected void onResponse(VolleyError error) {
                        showSearchProgress(false);
                    }
                });
    }

    /**
     * Only when position equals this fragment's pageNum is the query compared and stored. A
     * repeated query returns early, a new one clears noMoreItems, and an empty one clears the list
     * and hides the empty text without fetching. A new non-empty query on the people tab then
     * starts getUsers at the given offset.
     */
    private void search(String query, int offset, int position) {
        if (pageNum == position) {
            // Because both the update and the tab-change events call this, receiving the same text
            // twice in a row sends no second first-page request.
            if (this.query.equals(query)) {
                return;
            } else {
                this.query = query;
                noMoreItems = false;
                if (query.isEmpty() && adapter != null) {
                    adapter.clearList();
                    tvEmpty.setVisibility(View.GONE);
                    return;
                }
            }
        }

        // Both conditions must hold: this fragment must be the PEOPLE tab, and the event must
        // target it.
        if (pageNum == PEOPLE && pageNum == position) {
            getUsers(query, offset);
        }
    }

    /**
     * Progress is shown through the host activity, which must be a SearchActivity. It is skipped
     * once the activity is gone or finishing, because responses can arrive after the screen
     * closes.
     */
    private void showSearchProgress(boolean isShow) {
        if (getActivity() != null && !getActivity().isFinishing()) {
            ((SearchActivity) getActivity()).setProgressVisible(isShow);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search, null);

        if (getArguments() != null) {
            pageNum = getArguments().getInt("page_num");
        }

        // setupProgress takes the root cast to RelativeLayout, so fragment_search must have one as
        // its root view.
        setupProgress((RelativeLayout) root);
        prefs = new AppPreferences(getActivity());
        tvEmpty = (TextView) root.findViewById(R.id.tv_empty);
        RecyclerView rvList = (RecyclerView) root.findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Only the User binder is registered, mapping User items to UserHolder with the item_user
        // layout.
        rvList.setAdapter(adapter = new BindAdapter() {
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binders) {
                binders.add(new Binder(User.class, UserHolder.class, R.layout.item_user));
                return binders;
            }
        });

        // Requested before any search event arrives; results that come back before it finishes are
        // not filtered.
        getBlocked();

        adapter.setListener((o, position) -> {
            // A null item means the last row was reached. The next page is fetched only while a
            // non-empty query is active and the end has not been hit, with the count of rows the
            // server has returned so far as the offset.
            if (o == null && !noMoreItems && query != null && !query.isEmpty()) {
                // Tabs other than PEOPLE reload the whole tag list instead of a page.
                if (pageNum == PEOPLE) {
                    getUsers(query, nextOffset);
                } else {
                    getTags(query);
                }
            } else if (o != null) {
                if (o instanceof PostTag) {
                    // Navigation happens only when restrictDoubleTap returns false.
                    if (!restrictDoubleTap()) {
                        PostTag postTag = (PostTag) o;
                        if (getActivity() != null) {
                            // The account id is added to the analytics event only when an account
                            // is stored; otherwise only the tag phrase is sent.
                            if (prefs.getAccount() != null) {
                                AnalyticsLogger.logEvent(getActivity(), "tag_search_click", "name",
                                        postTag.getTagPhrase(), "account_id", prefs.getAccount().getId() + "");
                            } else {
                                AnalyticsLogger.logEvent(getActivity(), "tag_search_click", "name",
                                        postTag.getTagPhrase());
                            }
                            Intent intent = new Intent(getActivity(), ExploreActivity.class);
                            intent.putExtra("post_tag", postTag);
                            startActivity(intent);
                        }
                    }
                } else if (o instanceof User) {
                    User user = (User) o;
                    // The profile screen receives an AccountResponse under "account", built from
                    // the user's nickname, id, ban end and image.
                    AccountResponse account = new AccountResponse();
                    account.setNickname(user.getNickname());
                    account.setId(user.getId());
                    account.setBanUntil(user.getBanUntil());
                    account.setProfileImage(user.getProfileImage());
                    if (getActivity() != null) {
                        if (!restrictDoubleTap()) {
                            Intent intent = new Intent(getActivity(), ProfileFragmentActivity.class);
                            intent.putExtra("account", account);
                            startActivity(intent);
                        }
                    }
                }
            }
        });

        return root;
    }

    /**
     * Runs on the main thread. The update_search and tab_change_search actions both go to search()
     * with offset 0, as a fresh search; other actions are ignored. Their data is cast to
     * SearchEvent, so these actions must carry one.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN)
    @Override
    public void onMessageEvent(MessageEvent event) {

        if (event.getAction().equals("update_search")) {
            if (event.getData() != null) {
                SearchEvent searchEvent = (SearchEvent) event.getData();
                if (searchEvent != null) {
                    search(searchEvent.getQuery(), 0, searchEvent.getPosition());
                }
            }
        } else if (event.getAction().equals("tab_change_search")) {
            if (event.getData() != null) {
                SearchEvent searchEvent = (SearchEvent) event.getData();
                if (searchEvent != null) {
                    search(searchEvent.getQuery(), 0, searchEvent.getPosition());
                }
            }
        }
    }
}
