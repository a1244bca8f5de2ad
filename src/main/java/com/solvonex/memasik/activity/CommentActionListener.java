/*
 * Handles the option picked from one comment's action menu by matching the chosen string against
 * localized labels, then routing edit, delete, report, block or unblock. Delete asks for
 * confirmation, calls removeComment on the activity's request manager, and on success edits the
 * adapter's flat list in place. The list edits depend on the captured position still matching the
 * comment's index. Afterwards the post returned by the server is mapped to a Post, or to
 * GiveawayData when that fails, and handed to the item click listener.
 */
package com.solvonex.memasik.activity;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.api.response.PostN;
import com.solvonex.memasik.data.GiveawayData;

import java.util.HashMap;

import app.api.mapper.Dialogs;
import app.api.mapper.ItemClickListener;
import app.api.mapper.NetworkErrorHandler;
import app.api.mapper.ResponseCallback;
import mapper.PostResponseParser;

import storage.AppPreferences;

/**
 * Built per comment row with everything the action needs; position is fixed at creation, so it
 * must still be the comment's adapter index when a later network response arrives.
 */
class CommentActionListener implements ResponseCallback {

    final PostDetailsActivity.CommentViewHolder holder;
    final ItemClickListener event;
    final Comment data;
    final int position;
    final BaseMediaActivity activity;
    final AppPreferences prefs;
    final BindAdapter adapter;
    final HashMap offsetComment;

    @Override
    public void onResponse(Object response) {
        // Expects a String; any other response type fails the cast.
        onResponse((String) response);
    }

    public void onResponse(String response) {
        // Labels are resolved through the holder, so the comparison uses the same localized text
        // the menu showed.
        if (response.equals(holder.getString(R.string.Edit))) {
            event.onItemClick(data, position);
        } else if (response.equals(holder.getString(R.string.delete))) {
            // Only the confirm callback acts; the second callback is empty, so declining does
            // nothing.
            Dialogs.showYesDialog(activity, activity.getResources().getString(R.string.Remove_comment), confirmed -> {
                        // The confirmation can arrive after the screen started closing, so no
                        // request is sent then.
                        if (activity != null && !activity.isFinishing()) {
                            activity.getRequestManager().removeComment(prefs.getAccount().getToken(), data.getId(), data.getPostId(), new LogListener<PostN>(PostN.class) {
                                @Override
                                public void error(VolleyError volleyError, String details) {
                                    if (activity != null) {
                                        NetworkErrorHandler.showErrorToast(activity, volleyError);
                                    }
                                }

                                @Override
                                public void response(PostN createComment) {

                                    // A top-level comment that still has replies keeps its slot as
                                    // a "deleted" entry, so the list size is unchanged and later
                                    // indexes stay valid; any other comment is removed, shifting
                                    // later entries up by one.
                                    if (data.getParent_id() == 0 && data.getSubComments() != null && !data.getSubComments().isEmpty()) {
                                        data.setType("deleted");
                                        adapter.getList().set(position, data);
                                    } else {
                                        adapter.getList().remove(position);
                                        adapter.replaceData(new HashMap());
                                    }

                                    // For a reply, only keys below position are checked, because
                                    // the parent precedes its replies and entries before position
                                    // were not shifted by the removal. Example: a reply at 5 whose
                                    // parent sits at key 2 with 3 replies leaves the parent at
                                    // index 2 with 2.
                                    if (data.getParent_id() != null && data.getParent_id() != 0) {
                                        for (Object comm : offsetComment.keySet().toArray()) {
                                            Integer offset = (Integer) comm;
                                            if (offset < position) {
                                                if (((Comment) adapter.getList().get(offset)).getId() == data.getParent_id()) {
                                                    Comment parentComment = (Comment) adapter.getList().get(offset);
                                                    parentComment.setReplies_count(parentComment.getReplies_count() - 1);
                                                    // The int casts pick remove(int index) rather than
                                                    // remove(Object); removing then re-adding at the
                                                    // same offset keeps the order.
                                                    adapter.getList().remove((int) offset);
                                                    adapter.getList().add((int) offset, parentComment);

                                                }
                                            }
                                        }
                                    } else {
                                        // replies follow their parent directly, so keep removing at the same index
                                        int nextPos = position;
                                        // The loop stops at the first entry that is not a direct
                                        // reply of this comment; when the comment was kept as a
                                        // "deleted" entry, the entry at position is the comment
                                        // itself.
                                        while (nextPos < adapter.getList().size() && adapter.getList().get(nextPos) instanceof Comment && ((Comment) adapter.getList().get(nextPos)).getParent_id() == data.getId()) {
                                            adapter.getList().remove(nextPos);
                                        }
                                    }
                                    // One refresh after all list edits.
                                    adapter.notifyDataSetChanged();

                                    PostResponseParser mapper = new PostResponseParser(prefs.getAccount().getId());

                                    try {
                                        // A non-null conditions value forces the catch branch, so
                                        // such posts, and any that toPostForAuthor cannot map,
                                        // reach the listener as GiveawayData.
                                        if (createComment.getConditions() != null)
                                            throw new IllegalArgumentException();
                                        Post post = mapper.toPostForAuthor(createComment);
                                        if (event != null) {
                                            event.onItemClick(post, 0);
                                        }
                                    } catch (Exception e) {
                                        // This local shadows the data field for the rest of the
                                        // catch block.
                                        GiveawayData data = mapper.toGiveawayData(createComment);
                                        if (event != null) {
                                            event.onItemClick(data, 0);
                                        }
                                    }

                                }
                            });
                        }
                    }, result -> {
                    }
            );

        } else if (response.equals(holder.getString(R.string.Report_str))) {
            Dialogs.showReportDialog(activity, prefs.getAccount().getToken(), data.getId(), 1, result -> {
            });
        } else if (response.equals(holder.getString(R.string.Block_user))) {
            if (event != null) {
                // Codes -1 and -2 tell the listener block from unblock; no list position is passed
                // for these.
                event.onItemClick(data.getAccount(), -1);
            }
        } else if (response.equals(holder.getString(R.string.Unblock_user))) {
            if (event != null) {
                event.onItemClick(data.getAccount(), -2);
            }
        }

    }

    CommentActionListener(PostDetailsActivity.CommentViewHolder holder, ItemClickListener event, Comment data, int position, BaseMediaActivity activity, AppPreferences prefs, BindAdapter adapter, HashMap offsetComment) {
        this.holder = holder;
        this.event = event;
        this.data = data;
        this.position = position;
        this.activity = activity;
        this.prefs = prefs;
        this.adapter = adapter;
        this.offsetComment = offsetComment;

    }
}
