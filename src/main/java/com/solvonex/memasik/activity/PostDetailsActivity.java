/*
 * Shows one post or giveaway with its comments and replies in a single list, and lets the user
 * write, answer and edit comments through one shared input. load picks the giveaway or post
 * request, and showItems flattens the result into the adapter and then, at most once, replays the
 * actions that a sign-in interrupted. Rows report taps and changes through onItemClick, which sets
 * the target and editing state that sendComment reads. finish hands the latest post or giveaway
 * back to the caller. CommentViewHolder binds comment rows and applies likes optimistically,
 * rolling them back if the server refuses.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.AccountResponse;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.CommentRequest;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.data.CommentData;
import com.solvonex.memasik.data.GiveawayData;
import com.solvonex.memasik.data.LoginData;
import com.solvonex.memasik.data.MessageEvent;
import com.solvonex.memasik.fragment.DonatBottomFragment;
import com.solvonex.memasik.fragment.MemePostsFragment;
import com.solvonex.memasik.images.ImageLoader;
import com.solvonex.memasik.viewholder.GiveawayEvent;
import com.solvonex.memasik.viewholder.GiveawayViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.ItemClickListener;
import app.api.mapper.MemeUtils;
import app.api.mapper.NetworkErrorHandler;
import mapper.PostResponseParser;
import storage.AppPreferences;

/**
 * One post (extra "post_id") or giveaway (extra "giveaway_id") with its comments, which can be
 * liked, answered, edited, deleted and reported here. The screen returns RESULT_OK with the action
 * "update_post" (extras "post", and "remove" once the post was deleted) or "update_giveaway", and
 * leaves the post or giveaway in the preferences' cache, where the callers read it.
 * Extras set by the sign-in continuation: "set_like" (1 likes the post), "set_comment" (sends that
 * comment), "set_gift_send" and "open_donate" (open the gift sheet), "comment_data" (restores the
 * comment being written or liked).
 */
public class PostDetailsActivity extends BaseActivity {
    /** Listener position of a comment whose reply button was tapped. */
    static final int REPLY = -10;

    private RecyclerView list;
    private SwipeRefreshLayout refresh;
    private EditText input;
    private TextView replyLabel;
    /**
     * Rows fetch the objects passed to setData by their class, so each class can be looked up only
     * once.
     */
    private BindAdapter adapter;
    /**
     * This object is shared with every row through setData, and onLikeClick overwrites its comment
     * data.
     */
    private LoginData loginData;

    /**
     * Both ids are 0 when the extra is absent. A non-zero giveawayId selects the giveaway request
     * in load, even if a post id is also given.
     */
    private int postId;
    private int giveawayId;
    /**
     * Stays null until a post load succeeds or a row reports an updated post. It is also the id
     * source for sendComment and the value that finish returns.
     */
    private Post post;
    private GiveawayData giveaway;
    /**
     * Sent by finish as the "remove" extra, so the caller can drop the post.
     */
    private boolean removed;
    /**
     * Set on the first successful load, so that refreshes do not repeat a like, a comment send or
     * the gift sheet.
     */
    private boolean pendingActionsDone;
    /** The comment being answered or edited; null while writing a new comment. */
    private Comment target;
    /**
     * Only meaningful while target is non-null. When true, sendComment edits target instead of
     * replying to it.
     */
    private boolean editing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_details);
        setupProgress((RelativeLayout) findViewById(R.id.post_details_root));

        postId = getIntent().getIntExtra("post_id", 0);
        giveawayId = getIntent().getIntExtra("giveaway_id", 0);
        loginData = new LoginData();
        loginData.postId = postId;
        String source = getIntent().getStringExtra("source");
        // Falls back to "profile" when the profile_fragment flag is set, otherwise to "other".
        AnalyticsLogger.logEvent(this, "post_details_open", "source",
                source != null ? source : getIntent().getBooleanExtra("profile_fragment", false) ? "profile" : "other");

        TextView title = findViewById(R.id.tv_post_details_title);
        // A value of -1 means the extra is missing, and the title keeps its layout text. For
        // example, 5 shows the app name followed by " · 5".
        int commentsCount = getIntent().getIntExtra("comments_count", -1);
        if (commentsCount >= 0) title.setText(getString(R.string.app_name) + " · " + commentsCount);
        findViewById(R.id.iv_post_details_back).setOnClickListener(v -> onBackPressed());

        input = findViewById(R.id.et_comment);
        replyLabel = findViewById(R.id.tv_reply_to);
        // Cancels replying or editing; the text already typed stays in the input.
        replyLabel.setOnClickListener(v -> clearTarget());
        // The text is trimmed, so input made only of spaces becomes empty and sendComment refuses
        // it.
        findViewById(R.id.iv_send_comment).setOnClickListener(v -> sendComment(input.getText().toString().trim()));

        list = findViewById(R.id.rv_post_details);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new BindAdapter() {
            @Override
            public ArrayList<Binder> map(ArrayList<Binder> binders) {
                binders.add(new Binder(Post.class, MemePostsFragment.PostViewHolder.class, R.layout.item_post));
                binders.add(new Binder(GiveawayData.class, GiveawayViewHolder.class, R.layout.item_giveaway));
                binders.add(new Binder(Comment.class, CommentViewHolder.class, R.layout.item_comment));
                return binders;
            }
        };
        // Holders find the screen, the preferences and the login data here; TRUE tells the post
        // and giveaway rows that they are shown on the details screen.
        adapter.setData(prefs, this, loginData, Boolean.TRUE, new HashMap<Integer, Integer>());
        // Every row reports back through onItemClick, using its position argument as an action
        // code.
        adapter.setListener(this::onItemClick);
        list.setAdapter(adapter);

        refresh = findViewById(R.id.post_details_refresh);
        // A pull repeats the whole load; showItems or onLoadError stops the spinner.
        refresh.setOnRefreshListener(this::load);

        // Only the draft text is restored here. Actually sending the comment depends on the
        // "set_comment" extra in runPendingActions.
        CommentData commentData = (CommentData) getIntent().getSerializableExtra("comment_data");
        if (commentData != null && commentData.commentText != null) {
            input.setText(commentData.commentText);
        }
        addListener((key, object) -> {
            if ("remove_post".equals(key)) {
                removed = true;
                finish();
            }
        });
        // The progress is hidden again by showItems or onLoadError.
        showProgress();
        load();
    }

    private String token() {
        // The token is read from the stored account on every request rather than kept in a field,
        // so requests made after a sign-in use the current account.
        return prefs.getAccount().getToken();
    }

    private void load() {
        // In giveaway mode, post is not set by this method and stays null unless a row reports a
        // post.
        if (giveawayId != 0) {
            getRequestManager().getGiveawayPost(token(), giveawayId, new LogListener<GiveawayData>(GiveawayData.class) {
                @Override
                public void response(GiveawayData response) {
                    // Prepared with map() before it is stored and shown, as onItemClick also does
                    // for a giveaway reported by its row.
                    response.map();
                    giveaway = response;
                    showItems(response, new PostResponseParser(prefs.getAccount().getId()).toGiveawayComments(response));
                }

                @Override
                public void error(VolleyError error, String details) {
                    onLoadError(error);
                }
            });
        } else {
            getRequestManager().postDetails(token(), postId, new LogListener<PostN>(PostN.class) {
                @Override
                public void response(PostN response) {
                    PostResponseParser parser = new PostResponseParser(prefs.getAccount().getId());
                    // The post is kept in a field because later likes, comment ids and finish all
                    // read it.
                    post = parser.toPostForAuthor(response);
                    showItems(post, parser.toComments(response));
                }

                @Override
                public void error(VolleyError error, String details) {
                    onLoadError(error);
                }
            });
        }
    }

    private void onLoadError(VolleyError error) {
        // Both indicators are stopped, since the first load shows the progress and a pull shows
        // the refresh spinner.
        hideProgress();
        refresh.setRefreshing(false);
        NetworkErrorHandler.showErrorToast(this, error);
    }

    /**
     * The post first, then each comment directly followed by its replies. The adapter's map holds
     * the list index of each comment that has replies, with their number.
     */
    private void showItems(Object header, List<Comment> comments) {
        hideProgress();
        refresh.setRefreshing(false);
        List<Object> items = new ArrayList<>();
        items.add(header);
        HashMap<Integer, Integer> offsetComment = new HashMap<>();
        for (Comment comment : comments) {
            if (comment.getSubComments() != null && !comment.getSubComments().isEmpty()) {
                // The key is the comment's own index, because items.size() is read before the
                // comment is added. With comment A having two replies and B none, items become
                // [header, A, a1, a2, B] and the map becomes {1: 2}.
                offsetComment.put(items.size(), comment.getSubComments().size());
            }
            items.add(comment);
            if (comment.getSubComments() != null) items.addAll(comment.getSubComments());
        }
        // Comment rows read this map through getData(HashMap.class), so it is swapped in before
        // the new list is given to the adapter.
        adapter.replaceData(offsetComment);
        adapter.setList(items);
        // After the layout pass, so that the rows' holders exist.
        list.post(this::runPendingActions);
    }

    /** The actions that a sign-in interrupted, done once the post has loaded. */
    private void runPendingActions() {
        // The flag is set before any action runs. The load that a sent comment triggers then ends
        // here instead of sending the comment again.
        if (pendingActionsDone || (post == null && giveaway == null)) return;
        pendingActionsDone = true;
        // The like applies only when the post is not already liked by the user and its author is
        // someone else. The heart is toggled at once and toggled back if the request fails.
        if (getIntent().getIntExtra("set_like", -1) == 1 && post != null && !post.isUpvotedByOwn()
                && post.getAccount() != null && post.getAccount().getId() != prefs.getAccount().getId()) {
            post.toggleLike();
            adapter.notifyDataSetChanged();
            getRequestManager().likeUnlike(token(), post.getId(), "likes", new LogListener<PostN>(PostN.class) {
                @Override
                public void response(PostN response) {
                }

                @Override
                public void error(VolleyError error, String details) {
                    post.toggleLike();
                    adapter.notifyDataSetChanged();
                    NetworkErrorHandler.showErrorToast(PostDetailsActivity.this, error);
                }
            });
        }
        String comment = getIntent().getStringExtra("set_comment");
        if (comment != null && !comment.isEmpty()) {
            // This goes through the normal send path, so sign-in is checked again and a new
            // top-level comment is posted unless a target was chosen.
            sendComment(comment);
        }
        if (getIntent().getStringExtra("set_gift_send") != null || getIntent().getBooleanExtra("open_donate", false)) {
            openDonate();
        }
        // This searches the flattened list for the comment id. Only rows that already have a bound
        // holder can be liked, because findViewHolderForAdapterPosition returns null for rows that
        // are not laid out.
        CommentData commentData = (CommentData) getIntent().getSerializableExtra("comment_data");
        if (commentData != null && commentData.commentLike == 1) {
            for (int i = 0; i < adapter.getList().size(); i++) {
                Object item = adapter.getList().get(i);
                if (item instanceof Comment && ((Comment) item).getId() == commentData.commentID
                        && !((Comment) item).isUpvotedByOwn()) {
                    RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                    if (holder instanceof CommentViewHolder) {
                        CommentViewHolder.onLikeClick((CommentViewHolder) holder, loginData, (Comment) item, this, prefs,
                                adapter, i, this::onItemClick, holder.itemView);
                    }
                }
            }
        }
    }

    private void openDonate() {
        DonatBottomFragment donat = new DonatBottomFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("postId", postId);
        donat.setArguments(bundle);
        // Any result from the sheet reloads the post.
        donat.setListener(result -> load());
        donat.show(getSupportFragmentManager(), "DonatBottomFragment");
    }

    private void onItemClick(Object object, int position) {
        if (object instanceof Comment) {
            Comment comment = (Comment) object;
            target = comment;
            // Any position other than REPLY, such as the edit item of the comment menu, puts the
            // input in edit mode.
            editing = position != REPLY;
            String nickname = comment.getAccount() != null ? comment.getAccount().getNickname() : "";
            // If the author is missing, the label is just "@".
            replyLabel.setText(editing ? getString(R.string.Edit) : "@" + nickname);
            replyLabel.setVisibility(View.VISIBLE);
            // Editing copies the old text into the input; replying keeps whatever is already
            // typed.
            if (editing) input.setText(comment.getText());
            input.requestFocus();
        } else if (object instanceof AccountResponse && (position == -1 || position == -2)) {
            AccountResponse account = (AccountResponse) object;
            LogListener<AccountResponse> listener = new LogListener<AccountResponse>(AccountResponse.class) {
                @Override
                public void response(AccountResponse response) {
                    toast(getString(position == -1 ? R.string.The_user_is_blocked : R.string.The_user_is_unblocked));
                    load();
                }

                @Override
                public void error(VolleyError error, String details) {
                    NetworkErrorHandler.showErrorToast(PostDetailsActivity.this, error);
                }
            };
            if (position == -1) getRequestManager().blockUser(token(), account.getId(), listener);
            else getRequestManager().unblockUser(token(), account.getId(), listener);
        } else if (object instanceof Post) {
            if (position == MemePostsFragment.PostViewHolder.GIFT_CLICK) {
                openDonate();
            } else if (position == 0) {
                // A post row at position 0 reports its changed state. It replaces both the header
                // item and the field that finish returns.
                post = (Post) object;
                adapter.getList().set(0, post);
                adapter.notifyDataSetChanged();
            }
        } else if (object instanceof GiveawayData && position == 0) {
            giveaway = (GiveawayData) object;
            giveaway.map();
            adapter.getList().set(0, giveaway);
            adapter.notifyDataSetChanged();
        } else if (object instanceof GiveawayEvent && "update_giveaway".equals(((GiveawayEvent) object).getEventName())) {
            load();
        } else if (object instanceof PostN) {
            // The converted post is kept for finish, but the list is not redrawn here.
            post = new PostResponseParser(prefs.getAccount().getId()).toPostForAuthor((PostN) object);
        } else if (object instanceof MessageEvent && "remove_post".equals(((MessageEvent) object).getAction())) {
            removed = true;
            finish();
        }
    }

    private void clearTarget() {
        // Does not clear the input. Only a successful send empties it.
        target = null;
        editing = false;
        replyLabel.setVisibility(View.GONE);
    }

    private void sendComment(String text) {
        if (text.isEmpty()) {
            toast(getString(R.string.The_comment_is_empty));
            return;
        }
        // The draft travels with the sign-in request, so that the screen can reopen with
        // "comment_data" and restore it. On a false return nothing is sent.
        LoginData needLoginData = new LoginData();
        needLoginData.postId = postId;
        needLoginData.commentData = new CommentData();
        needLoginData.commentData.commentText = text;
        if (!checkSignedIn(prefs, 323, needLoginData)) return;

        CommentRequest request = new CommentRequest();
        request.setText(text);
        // In giveaway mode post is null, so the giveaway id is used.
        int id = post != null ? post.getId() : giveawayId;
        LogListener<String> listener = new LogListener<String>(String.class) {
            @Override
            public void response(String response) {
                // editing is read here before clearTarget resets it, so the event matches the
                // action that was sent.
                AnalyticsLogger.logEvent(PostDetailsActivity.this, editing ? "comment_edit" : "comment_send");
                input.setText("");
                clearTarget();
                // The list is reloaded rather than updated locally; showItems hides the progress
                // shown before the request.
                load();
            }

            @Override
            public void error(VolleyError error, String details) {
                hideProgress();
                NetworkErrorHandler.showErrorToast(PostDetailsActivity.this, error);
            }
        };
        showProgress();
        if (target != null && editing) {
            getRequestManager().editComment(token(), request, id, target.getId(), listener);
        } else if (target != null) {
            // A reply goes under the top-level comment, also when it answers a reply.
            int parentId = target.getParent_id() != null && target.getParent_id() != 0 ? target.getParent_id() : target.getId();
            getRequestManager().subComment(token(), request, id, parentId, listener);
        } else {
            getRequestManager().comment(token(), request, id, listener);
        }
    }

    @Override
    public void finish() {
        // If nothing has loaded, no result is set, and the caller receives the default cancelled
        // result.
        if (post != null || giveaway != null) {
            Intent result = new Intent(post != null ? "update_post" : "update_giveaway");
            if (post != null) {
                // The post goes both into the cache and into the result extras; the giveaway goes
                // only into the cache.
                prefs.setSavedPostCache(post);
                result.putExtra("post", post).putExtra("remove", removed);
            } else {
                prefs.setGiveawayCache(giveaway);
            }
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    /** A comment or reply row: author, text, optional picture, likes, reply and the comment menu. */
    public static class CommentViewHolder extends BindAdapter.BindViewHolder<Comment> {
        ImageView avatar;
        TextView nickname;
        TextView date;
        TextView text;
        ImageView image;
        ImageView like;
        TextView likesCount;
        TextView reply;
        View dots;
        /** Blocks a second like tap until the server has answered. */
        boolean loading;

        public CommentViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.iv_comment_avatar);
            nickname = itemView.findViewById(R.id.tv_comment_nickname);
            date = itemView.findViewById(R.id.tv_comment_date);
            text = itemView.findViewById(R.id.tv_comment_text);
            image = itemView.findViewById(R.id.iv_comment_image);
            like = itemView.findViewById(R.id.iv_comment_like);
            likesCount = itemView.findViewById(R.id.tv_comment_likes);
            reply = itemView.findViewById(R.id.tv_comment_reply);
            dots = itemView.findViewById(R.id.iv_comment_dots);
        }

        @Override
        public void bind(Comment comment, int position, ItemClickListener listener, BindAdapter adapter) {
            // Each shared object is looked up by class from what the activity passed to setData.
            AppPreferences prefs = adapter.getData(AppPreferences.class);
            BaseActivity activity = adapter.getData(BaseActivity.class);
            LoginData loginData = adapter.getData(LoginData.class);
            HashMap offsetComment = adapter.getData(HashMap.class);
            AccountResponse author = comment.getAccount();
            // Replies are indented by 48dp in pixels, for example 96px at density 2. Top-level
            // rows reset the padding to 0, because holders are reused between both kinds of row.
            boolean isReply = comment.getParent_id() != null && comment.getParent_id() != 0;
            root.setPadding(isReply ? (int) (48 * context.getResources().getDisplayMetrics().density) : 0, 0, 0, 0);

            // A deleted comment shows a placeholder text, and its picture and menu are hidden.
            boolean deleted = "deleted".equals(comment.getType());
            nickname.setText(author != null ? author.getNickname() : "");
            text.setText(deleted ? "Comment deleted" : comment.getText());
            date.setText(comment.getCreatedAt() != null ? MemeUtils.formatRelativeDate(context, MemeUtils.parseIsoDate(comment.getCreatedAt())) : "");
            if (author != null && author.getProfileImage() != null) {
                ImageLoader.with(avatar).load(author.getProfileImage()).circleCrop().into(avatar);
            } else {
                avatar.setImageResource(R.drawable.profile_default);
            }
            image.setVisibility(comment.getImageLink() != null && !deleted ? View.VISIBLE : View.GONE);
            if (comment.getImageLink() != null) ImageLoader.with(image).load(comment.getImageLink()).into(image);

            like.setImageResource(comment.isUpvotedByOwn() ? R.drawable.ic_like_filled : R.drawable.ic_like);
            likesCount.setText(String.valueOf(comment.getUpvotesCount()));
            like.setOnClickListener(new CommentClickListener(this, loginData, comment, activity, prefs, adapter, position, listener));
            // REPLY is what makes onItemClick enter reply mode rather than edit mode.
            reply.setOnClickListener(v -> onClick(comment, REPLY, listener));

            View.OnClickListener openProfile = v -> {
                if (author != null) {
                    activity.startActivity(new Intent(activity, ProfileFragmentActivity.class).putExtra("account", author));
                }
            };
            avatar.setOnClickListener(openProfile);
            nickname.setOnClickListener(openProfile);

            dots.setVisibility(deleted ? View.GONE : View.VISIBLE);
            dots.setOnClickListener(v -> {
                ArrayList<Pair<String, Integer>> items = new ArrayList<>();
                // The user's own comments offer Edit and Delete. Other users' comments offer
                // Report, and Block or Unblock depending on isBlockedByYou.
                if (author != null && author.getId() == prefs.getAccount().getId()) {
                    items.add(new Pair<>(getString(R.string.Edit), 0));
                    items.add(new Pair<>(getString(R.string.delete), R.drawable.ic_delete_trash));
                } else {
                    items.add(new Pair<>(getString(R.string.Report_str), R.drawable.ic_report));
                    boolean blocked = author != null && author.isBlockedByYou();
                    items.add(new Pair<>(getString(blocked ? R.string.Unblock_user : R.string.Block_user), R.drawable.ic_block));
                }
                Dialogs.showCommentMenu(activity, new CommentActionListener(this, listener, comment, position, activity, prefs, adapter, offsetComment), items);
            });
        }

        /**
         * Likes or unlikes a comment at once and tells the server; the change is undone if the
         * server refuses. A signed-out user is sent to sign in and comes back to like it.
         */
        public static void onLikeClick(CommentViewHolder holder, LoginData loginData, Comment comment, BaseActivity activity,
                                       AppPreferences prefs, BindAdapter adapter, int position, ItemClickListener listener, View view) {
            // When given, the shared login data is reused and its post id and comment data are
            // overwritten. After sign-in, "comment_data" then brings the user back to like this
            // comment.
            LoginData needLoginData = loginData != null ? loginData : new LoginData();
            needLoginData.postId = comment.getPostId();
            needLoginData.commentData = new CommentData();
            needLoginData.commentData.commentID = comment.getId();
            needLoginData.commentData.commentLike = 1;
            // The sign-in check comes first, so a signed-out tap is recorded as a pending like.
            // loading drops taps while a request is open.
            if (!activity.checkSignedIn(prefs, 0, needLoginData) || holder.loading) return;
            // The user's own comments cannot be liked.
            if (comment.getAccount() != null && comment.getAccount().getId() == prefs.getAccount().getId()) {
                activity.toast(holder.getString(R.string.Self_like_prohibitet));
                return;
            }
            holder.loading = true;
            // The old state chooses the request and the rollback value. For example, if the
            // comment is not yet liked and has a count of 3, it shows 4 and the like is sent; on
            // an error it goes back to 3.
            boolean liked = comment.isUpvotedByOwn();
            setLiked(comment, !liked);
            // Uses the position captured when the row was bound.
            adapter.notifyItemChanged(position);
            LogListener<String> result = new LogListener<String>(String.class) {
                @Override
                public void response(String response) {
                    holder.loading = false;
                    AnalyticsLogger.logEvent(activity, liked ? "comment_unlike" : "comment_like");
                }

                @Override
                public void error(VolleyError error, String details) {
                    holder.loading = false;
                    setLiked(comment, liked);
                    adapter.notifyItemChanged(position);
                    NetworkErrorHandler.showErrorToast(activity, error);
                }
            };
            if (liked) {
                activity.getRequestManager().commentLikeOrDislikeDelete(prefs.getAccount().getToken(), comment.getPostId(), comment.getId(), "likes", result);
            } else {
                activity.getRequestManager().commentLikeOrDislike(prefs.getAccount().getToken(), comment.getPostId(), comment.getId(), "likes", result);
            }
        }

        private static void setLiked(Comment comment, boolean liked) {
            // The count moves by one together with the flag. Callers always pass the opposite of
            // the current state, so the two stay in step.
            comment.setUpvotesCount(comment.getUpvotesCount() + (liked ? 1 : -1));
            comment.setIsUpvotedByOwn(liked);
        }
    }
}
