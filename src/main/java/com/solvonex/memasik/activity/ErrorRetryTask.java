/*
 * Reports a failed delete on the SavedMemeActivity with an error toast and a progress spinner,
 * then after 500 ms posts SAVED_UPDATE with value 1 and hides the spinner.
 */
package com.solvonex.memasik.activity;

import android.os.Handler;

import com.solvonex.memasik.R;

class ErrorRetryTask implements Runnable {

    final SavedMemeActivity activity;

    @Override
    public void run() {
        activity.toast(activity.getString(R.string.Error_str));
        activity.showProgress();
        new Handler().postDelayed(this::refreshAfterError, 500L);
    }

    private void refreshAfterError() {
        activity.sendMessage("SAVED_UPDATE", 1);
        activity.hideProgress();
    }

    ErrorRetryTask(SavedMemeActivity activity) {
        this.activity = activity;
    }
}
