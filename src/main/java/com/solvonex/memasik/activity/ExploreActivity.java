/*
 * Shows the posts for one tag, read from the "post_tag" extra, in two lists held by a
 * ViewSwitcher: a three-column staggered grid and a single-column feed. getTagPosts fetches pages
 * of 40 by offset and appends each page to both adapters, so both lists hold the same posts in the
 * same order and a grid index is also a feed index. Each adapter's listener gets null to ask for
 * the next page, a WrappedResponse to replace an edited post, or a tap signal. A grid tap switches
 * to the feed, and back switches to the grid. noMorePosts is shared by both lists and stops paging
 * once a short page arrives.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.bumptech.glide.request.RequestOptions;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostTag;
import com.solvonex.memasik.api.response.PostsResponse;
import com.solvonex.memasik.api.response.PostsResponseN;
import com.solvonex.memasik.api.response.WrappedResponse;
import com.solvonex.memasik.fragment.MemePostsFragment;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.solvonex.memasik.images.ImageLoader;
import storage.AppPreferences;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import mapper.PostResponseParser;

public class ExploreActivity extends BaseActivity {

    private ViewSwitcher viewSwitcher;
    private RecyclerView rvFeed, rvGrid;
    private PostTag postTag;
    /**
     * Page size sent with every request; a reply with fewer posts than this is treated as the last
     * page.
     */
    private final int limit = 40;
    private BindAdapter adapterGrid;
    private BindAdapter adapterFeed;
    private TextView tvEmpty;
    private SwipeRefreshLayout refreshGrid;
    private SwipeRefreshLayout refreshFeed;
    /**
     * True while the feed (ViewSwitcher child 1) is shown; it starts false, so the grid is shown
     * first.
     */
    private boolean isFeed;
    /**
     * Set when a page shorter than limit arrives, which blocks next-page requests from both lists;
     * a full first page clears it again.
     */
    private boolean noMorePosts;
    private AppPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explore);
        if (getIntent() != null) {
            postTag = (PostTag) getIntent().getSerializableExtra("post_tag");

        }

        View ivBack = findViewById(R.id.iv_back);
        TextView title = findViewById(R.id.title);
        ivBack.setOnClickListener(view -> {
            onBackPressed();
        });
        viewSwitcher = findViewById(R.id.view_switcher);
        tvEmpty = findViewById(R.id.tv_empty);
        prefs = new AppPreferences(this);
        setupProgress();
        initGridView();
        initFeedView();
        // The spinner stays up until the first reply or error calls hideProgress().
        showProgress();
        // Without a tag nothing is requested and both lists stay empty.
        if (postTag != null) {
            title.setText("#" +
                    postTag.getTagPhrase());
            getTagPosts(postTag.getTagPhrase(), 0);
        }

    }

    /**
     * Only the grid list is checked, because every page is offered to both adapters and the feed
     * gets the same posts.
     */
    private void checkListSize(){
        if (adapterGrid == null || adapterGrid.getList() == null || adapterGrid.getList().size()<=0){
            tvEmpty.setVisibility(View.VISIBLE);
        }else {
            tvEmpty.setVisibility(View.GONE);
        }
    }

    /**
     * Flips between the two children and keeps isFeed in step: from the grid it shows child 1 (the
     * feed), and from the feed it shows child 0 (the grid).
     */
    private void nextView(){
        if (!isFeed) {
            viewSwitcher.setDisplayedChild(1);
        } else {
            viewSwitcher.setDisplayedChild(0);

        }
        isFeed = !isFeed;
    }

    @Override
    public void onBackPressed() {
        // Back from the feed returns to the grid instead of closing; only back from the grid
        // leaves the activity.
        if (isFeed){
            nextView();
        }else {
            super.onBackPressed();
        }

    }

    private void initGridView() {
        rvGrid = findViewById(R.id.rv_explore);
        StaggeredGridLayoutManager llm = new StaggeredGridLayoutManager(3, RecyclerView.VERTICAL);
        // Gap strategy 0 is GAP_HANDLING_NONE, so the manager does not shift items to fill gaps
        // left by cells of different heights.
        llm.setGapStrategy(0);
        rvGrid.setLayoutManager(llm);
        if (adapterGrid == null) {
            adapterGrid = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(Post.class, ImageViewHolder.class, R.layout.item_image));
                    return list;
                }

            };
        }
        rvGrid.setAdapter(adapterGrid);
        // A null object is the next-page request sent by ImageViewHolder near the end of the list.
        // The offset is the current size, so with 40 posts loaded the request uses offset 40.
        adapterGrid.setListener((object, position) -> {
            if (object == null && !noMorePosts) {
                if (postTag != null) {

                    getTagPosts(postTag.getTagPhrase(),
                            adapterGrid.getList().size());
                }

            } else if (object != null) {
                if (object instanceof WrappedResponse) {
                    // An edited post replaces the grid entry only; the feed keeps its own copy.
                    adapterGrid.getList().set(position, ((WrappedResponse) object).getPost());
                    adapterGrid.notifyDataSetChanged();
                }else if (object instanceof Boolean) {
                    // A Boolean comes from an image tap. Because both lists share the same order,
                    // scrolling the feed to the same position shows the tapped post.
                    nextView();
                    rvFeed.scrollToPosition(position);
                }
            }
        });
        adapterGrid.setData(prefs, this, firebaseAnalytics);

        refreshGrid = findViewById(R.id.refresh_grid);
        // Pull-to-refresh asks again from offset 0, and the reply handler clears both lists before
        // refilling them.
        refreshGrid.setOnRefreshListener(() -> {
            if (postTag != null) {
                refreshGrid.setRefreshing(true);
                getTagPosts(postTag.getTagPhrase(),
                        0);
            }
        });
    }

    private void initFeedView() {

        rvFeed = findViewById(R.id.rv_explore_feed);
        rvFeed.setLayoutManager(new LinearLayoutManager(ExploreActivity.this));
        if (adapterFeed == null) {
            adapterFeed = new BindAdapter() {
                @Override
                public ArrayList<Binder> map(ArrayList<Binder> list) {
                    list.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                    return list;
                }
            };
        }
        rvFeed.setAdapter(adapterFeed);
        adapterFeed.setListener((object, position) -> {
            // Same paging rule as the grid, with the offset taken from the feed's own size.
            if (object == null && !noMorePosts) {
                if (postTag != null) {

                    getTagPosts(postTag.getTagPhrase(),
                            adapterFeed.getList().size());
                }
            } else if (object != null) {
                if (object instanceof WrappedResponse) {
                    adapterFeed.getList().set(position, ((WrappedResponse) object).getPost());
                    adapterFeed.notifyDataSetChanged();
                } else if (position == -1) {
                    if (object instanceof Post) {
                        startActivityForResult(new Intent(this, PostDetailsActivity.class)
                                .putExtra("post_id", ((Post) object).getId()), 323);
                    }
                }
            }
        });
        adapterFeed.setData(prefs, this, firebaseAnalytics);

        refreshFeed = findViewById(R.id.refresh_feed);
        // Refreshing from the feed also reloads from offset 0, so the grid is refilled too.
        refreshFeed.setOnRefreshListener(() -> {
            if (postTag != null) {
                refreshFeed.setRefreshing(true);
                getTagPosts(postTag.getTagPhrase(),
                        0);
            }
        });
    }


    /**
     * Requests one page for tagPhrase starting at offset, using the account token and the
     * post-locale language. The same reply handler serves the first load, refresh and paging from
     * either list.
     */
    private void getTagPosts(String tagPhrase, int offset) {
        getRequestManager().getTagPosts(prefs.getAccount().getToken(), tagPhrase, limit, offset,
                prefs.getPostLocale().getLanguage(),
                new LogListener<PostsResponseN>(PostsResponseN.class) {
                    @Override
                    public void response(PostsResponseN res) {
                        // Turns the raw reply into a PostsResponse, using the current account id.
                        PostsResponse postsResponse = new PostResponseParser(prefs.getAccount().getId())
                                .toPostsResponse(res);
                        hideProgress();
                        refreshGrid.setRefreshing(false);
                        refreshFeed.setRefreshing(false);
                        // Example: offset 0 returns 40 posts, so noMorePosts is false; offset 40
                        // returns 12, so it becomes true and later requests are skipped. A full
                        // page at a later offset leaves the flag as it was.
                        if (postsResponse.getPosts().size() == 0 ||
                                postsResponse.getPosts().size() < limit) {
                            noMorePosts = true;
                        } else if (offset == 0) {
                            noMorePosts = false;
                        }
                        // A first page replaces the lists instead of extending them.
                        if (offset == 0) {
                            adapterGrid.clearList();
                            adapterFeed.clearList();
                        }
                        // Appends only when the list length equals the requested offset, so a
                        // reply for an offset that is already filled is dropped. For example, with
                        // 80 posts listed a late reply for offset 40 adds nothing. Each adapter is
                        // checked on its own.
                        if (adapterGrid.getList().size() == offset) {
                            adapterGrid.getList().addAll(adapterGrid.getList().size(), postsResponse.getPosts());
                            adapterGrid.notifyDataSetChanged();
                        }
                        if (adapterFeed.getList().size() == offset) {
                            adapterFeed.getList().addAll(adapterFeed.getList().size(), postsResponse.getPosts());
                            adapterFeed.notifyDataSetChanged();
                        }
                       checkListSize();
                    }

                    @Override
                    public void error(VolleyError error, String res) {
                        // Errors also stop the progress and both refresh spinners, so the screen
                        // does not stay busy.
                        hideProgress();
                        refreshGrid.setRefreshing(false);
                        refreshFeed.setRefreshing(false);
                        NetworkErrorHandler.showErrorToast(ExploreActivity.this, error);
                        error.printStackTrace();
                    }
                });
    }


    /**
     * Grid cell that shows a post's thumbnail, with a play icon for video content, and asks for
     * the next page as the user nears the end.
     */
    public static class ImageViewHolder extends BindAdapter.BindViewHolder<Post> {

        ImageView image, play;

        public ImageViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
            play = itemView.findViewById(R.id.play);
        }

        @Override
        public void bind(Post data,
                         int position,
                         ItemClickListener listener,
                         BindAdapter adapter) {
            // Fires when position + 1 equals size - 1, that is, while binding the second-to-last
            // item: with 40 items this is position 38. The null object is the next-page request
            // that the grid listener handles.
            if (listener != null && (position+1) == (adapter.getList().size()-1)){
                listener.onItemClick(null,position);
            }
            String imageLink = data.getImageLink();
            String videoLink = data.getVideoLink();
            String description = data.getDescription();
            ArrayList<String> linkList = new ArrayList<>();
            String youtubeVideoId = "";

            // Links are pulled from the description, and each YouTube link overwrites the id, so
            // the last matching link wins.
            if (description != null && !description.isEmpty()) {

                linkList = MemeUtils.extractLinks(description);
                for (String link : linkList) {
                    if (link.contains("youtube.com") || link.contains("youtu.be")) {
                        // The lookbehind starts the match after watch?v=, /videos/, /embed/ or
                        // youtu.be/, and the match stops at &, # or ?. For example,
                        // youtu.be/abc123?t=5 yields abc123.
                        String pattern = "(?<=watch\\?v=|/videos/|/embed/|youtu.be/)[^&#?]*";
                        Pattern compiledPattern = Pattern.compile(pattern);
                        Matcher matcher = compiledPattern.matcher(link);

                        if (matcher.find()) {
                            youtubeVideoId = matcher.group();
                        }
                    }
                }
            }

            if (videoLink != null && !videoLink.isEmpty()) {
                // A post with its own video shows a bitmap frame decoded at 1000 microseconds as
                // its thumbnail, and the play icon is always shown.
                RequestOptions requestOptions = new RequestOptions()
                        .frame(1000);
                ImageLoader.fromView(image).asBitmap().load(videoLink)
                        .apply(requestOptions)
                        .centerCrop()
                        .into(image);
                play.setVisibility(View.VISIBLE);
            } else {
                // The img.youtube.com thumbnail is used only when the post has no image link;
                // otherwise imageLink is loaded.
                if (!youtubeVideoId.isEmpty() && (imageLink == null || imageLink.isEmpty())) {
                    String thumbnailUrl = "https://img.youtube.com/vi/" + youtubeVideoId + "/0.jpg";
                    ImageLoader.fromView(image).load(thumbnailUrl).centerCrop().into(image);
                } else {

                    ImageLoader.fromView(image).load(imageLink).centerCrop().into(image);
                }
                // The play icon depends only on whether a YouTube id was found, even when the
                // post's own image is displayed.
                if (!youtubeVideoId.isEmpty()){
                    play.setVisibility(View.VISIBLE);
                }else {
                    play.setVisibility(View.GONE);
                }
            }

            // Sends true and the position; the grid listener treats a Boolean as the signal to
            // switch to the feed.
            image.setOnClickListener(view -> {
                if (listener != null) listener.onItemClick(true,position);
            });
        }
    }
}
