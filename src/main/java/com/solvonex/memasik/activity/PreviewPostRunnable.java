/*
 * Runs after a caption link has loaded, clearing every media source and then making that first
 * link the one submitPostWithAuth sends.
 */
package com.solvonex.memasik.activity;

import android.view.View;

class PreviewPostRunnable implements Runnable {
    final PreviewLoadListener listener;

    public void run() {
        listener.postActivity.resetMediaPreview(true,
                false, false, false);
        // Must follow the reset, which nulls previewUrl.
        listener.postActivity.previewUrl = (String) listener.urls.get(0);

        listener.postActivity.previewImage.setBackground(null);
        listener.postActivity.removeButton.setVisibility(View.GONE);
    }

    PreviewPostRunnable(PreviewLoadListener listener) {
        this.listener = listener;
    }
}
