/*
 * Bundles everything a comment's like action needs into one click listener: the comment view
 * holder, login data, the comment, the activity, stored preferences, the adapter, the item
 * position and an item click listener. The constructor only stores these in final fields, and
 * onClick hands them all, plus the clicked view, to the static
 * PostDetailsActivity.CommentViewHolder.onLikeClick, so the like logic itself lives there. Because
 * position is captured when the listener is built, a listener keeps reporting the index its row
 * had at that moment.
 */
package com.solvonex.memasik.activity;

import android.view.View;

import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.data.LoginData;

import app.api.mapper.ItemClickListener;
import storage.AppPreferences;

public final class CommentClickListener implements View.OnClickListener {

    public final PostDetailsActivity.CommentViewHolder commentHolder;
    public final LoginData loginData;
    public final Comment comment;
    public final BaseActivity baseActivity;

    public final AppPreferences accountStore;
    public final BindAdapter adapter;
    public final int position;
    public final ItemClickListener requestContext;

    public CommentClickListener(PostDetailsActivity.CommentViewHolder commentHolder, LoginData loginData, Comment comment,
                                BaseActivity baseActivity, AppPreferences accountStore, BindAdapter adapter, int position,
                                ItemClickListener requestContext) {
        this.commentHolder = commentHolder;
        this.loginData = loginData;
        this.comment = comment;
        this.baseActivity = baseActivity;
        this.accountStore = accountStore;
        this.adapter = adapter;
        this.position = position;
        this.requestContext = requestContext;
    }

    @Override
    public final void onClick(View it) {
        PostDetailsActivity.CommentViewHolder.onLikeClick(commentHolder, loginData, comment, baseActivity, accountStore,
                adapter, position, requestContext, it);
    }
}
