/*
 * Handles the server's reply to an archive request started by a confirmed swipe. On success it
 * hides the fragment's progress and removes the row at the position found when the swipe was
 * confirmed. On error it only hides progress.
 */
package com.solvonex.memasik.fragment;

import com.android.volley.VolleyError;
import com.solvonex.memasik.api.LogListener;
import com.solvonex.memasik.api.response.WrappedResponse;

class ArchiveDialogListener extends LogListener<WrappedResponse> {
    final SwipeDeleteCallback swipeCallback;
    final int swipedPosition;

    ArchiveDialogListener(SwipeDeleteCallback callback, Class c, int swipedPosition) {
        super(c);
        this.swipeCallback = callback;
        this.swipedPosition = swipedPosition;
    }

    @Override
    public void response(WrappedResponse dialogResponse) {
        swipeCallback.fragment.hideProgress();
        swipeCallback.fragment.adapter.remove(swipedPosition);

    }

    @Override
    public void error(VolleyError volleyError, String error) {
        swipeCallback.fragment.hideProgress();

    }
}
