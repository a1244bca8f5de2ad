/*
 * Listens to Glide loading the first link found in the caption. On success it posts
 * PreviewPostRunnable to the preview view, which records the link as the post source. On failure
 * it returns PostActivity to the empty placeholder.
 */
package com.solvonex.memasik.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;

import java.util.ArrayList;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.load.DataSource;

class PreviewLoadListener implements RequestListener<Drawable> {
    final PostActivity postActivity;
    final ArrayList urls;

    public boolean onDrawableReady(
            Drawable resource, Object model,
            Target<Drawable> target, DataSource dataSource,
            boolean isFirstResource) {
        // Posting to the view's queue defers the state reset until after Glide's callback has
        // returned, instead of running it inside the callback.
        postActivity
                .previewImage.post(new PreviewPostRunnable(this));
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        postActivity.
                resetMediaPreview(false,
                        false, true, false);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        return onDrawableReady(resource, model, target, dataSource, isFirstResource);
    }

    PreviewLoadListener(PostActivity postActivity, ArrayList urls) {
        this.postActivity = postActivity;
        this.urls = urls;
    }
}
