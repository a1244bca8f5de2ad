/*
 * Click listener that keeps a post's bind-time context and forwards each click, with the clicked
 * view, to MemePostsFragment.PostViewHolder.handleLike, which does all the work.
 */
package com.solvonex.memasik.fragment;

import android.view.View;

import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.adapter.BindAdapter;
import com.solvonex.memasik.api.response.Post;
import com.solvonex.memasik.data.LoginData;

import app.api.mapper.ItemClickListener;
import storage.AppPreferences;

public final class PostClickListener implements View.OnClickListener {
    public final MemePostsFragment.PostViewHolder postViewHolder;
    public final LoginData loginData;
    public final Post post;
    public final BaseMediaActivity activity;
    public final AppPreferences sessionManager;
    public final BindAdapter adapter;
    public final ItemClickListener actionHelper;
    /**
     * Captured when the listener is created, so it stays fixed even if the adapter later moves
     * items; handleLike gets this value, not a fresh adapter position.
     */
    public final int position;
    
    public PostClickListener(MemePostsFragment.PostViewHolder postViewHolder, LoginData loginData, Post post, BaseMediaActivity activity, AppPreferences sessionManager, BindAdapter adapter, ItemClickListener actionHelper, int position) {
        
        this.postViewHolder = postViewHolder;
        this.loginData = loginData;
        this.post = post;
        this.activity = activity;
        this.sessionManager = sessionManager;
        this.adapter = adapter;
        this.actionHelper = actionHelper;
        this.position = position;
    }
    
    /**
     * The listener holds only final fields, so repeated clicks all pass the same arguments; only
     * the view can differ.
     */
    @Override
    public final void onClick(View view) {
        MemePostsFragment.PostViewHolder.handleLike(
                postViewHolder,
                loginData,
                post,
                activity,
                sessionManager,
                adapter,
                actionHelper,
                position,
                view
        );
    }
}
