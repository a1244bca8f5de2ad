package com.solvonex.memasik.activity;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.e_2;

import java.util.ArrayList;

import m3.i_2;

import w2.a_2;

/**
 * Load listener for a link preview. On success it posts PreviewPostRunnable, which keeps the first
 * URL as previewUrl. On failure it returns to the empty placeholder.
 */
class PreviewLoadListener implements e_2<Drawable> {
    final PostActivity postActivity;
    final ArrayList urls;

    public boolean onDrawableReady(
            Drawable resource, Object model,
            i_2<Drawable> target, a_2 dataSource,
            boolean isFirstResource) {
        postActivity
                .previewImage.post(new PreviewPostRunnable(this));
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, i_2<Drawable> target, boolean isFirstResource) {
        postActivity.
                resetMediaPreview(false,
                        false, true, false);
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, i_2<Drawable> target, a_2 dataSource, boolean isFirstResource) {
        return onDrawableReady(resource, model, target, dataSource, isFirstResource);
    }

    PreviewLoadListener(PostActivity postActivity, ArrayList urls) {
        this.postActivity = postActivity;
        this.urls = urls;
    }
}
