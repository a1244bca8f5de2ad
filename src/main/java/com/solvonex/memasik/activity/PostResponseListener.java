/*
 * Handles the server reply to a post sent by PostActivity.submitPost. On success it logs the
 * content type, returns RESULT_OK and closes the screen. An hourly-limit error opens a dialog that
 * either pays and resubmits the same link through submitPost, or saves the image to the gallery. A
 * coin shortage opens the shop, and any other error shows a toast. It reads and writes
 * PostActivity state directly, notably neededCoins and responded.
 */
package com.solvonex.memasik.activity;

import android.content.Intent;

import com.android.volley.VolleyError;
import com.solvonex.memasik.R;
import com.solvonex.memasik.api.LogListener;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.Dialogs;
import app.api.mapper.NetworkErrorHandler;

class PostResponseListener extends LogListener<String> {
    final PostActivity postActivity;
    final String url;
    /**
     * Cost of the attempt: -1 for a normal post, neededCoins for a paid retry.
     */
    final int postCost;

    private void onPaymentSuccess(String response, Boolean x) {
        AnalyticsLogger.logEventWithParams(
                postActivity,
                "pay_for_publishing_post",
                "pay",
                "success");


        // Resubmits with isRetry true and the coins just paid, so a following not_enough_memecoins
        // error is logged as a failed payment.
        postActivity.submitPost(url, true, postActivity.neededCoins);
    }

    /**
     * Runs when the save callback reports true. It clears the screens above the navigation
     * activity and flags that the image was saved.
     */
    private void openNewNavigation(Boolean x) {
        if (x) {
            postActivity.startActivity(new Intent(postActivity.getApplicationContext(), NewNavigationActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("saved_to_files", true));
        }
    }

    private void saveImageAndNotify(Boolean response) {
        AnalyticsLogger.logSimpleEvent(postActivity, "limit_exceeded_wait");

        // Skipped once a gallery save has already reported back. The toast appears right away, not
        // after the save finishes.
        if (!postActivity.responded) {
            postActivity.saveImageToGallery(response1 -> {
                openNewNavigation((Boolean) response1);
            });

            postActivity.toast(postActivity.getString(R.string.Image_saved));
        }
    }

    public PostResponseListener(final PostActivity postActivity, final Class<String> clazz,
                                final String url, final int postCost) {
        super(clazz);

        this.postActivity = postActivity;
        this.url = url;
        this.postCost = postCost;
    }

    @Override
    public void error(
            VolleyError error,
            String message) {
        // Every error hides the progress that submitPost showed before the request.
        postActivity.hideProgress();
        switch (message) {
            case "hourly_posting_limit":

                // Stored on the activity so a paid retry and the shop screen use the same amount.
                postActivity.neededCoins = LogListener.getErrorInt(error, "need");

                AnalyticsLogger.logSimpleEvent(postActivity, "show_dialog_limit_exceeded_dialog");


                // The trailing Z is rewritten because the Z pattern of SimpleDateFormat expects a
                // numeric offset: 10:00:00.000Z becomes 10:00:00.000+0000. A parse failure leaves
                // millis at 0.
                String time = LogListener.getErrorString(error, "waitUntil").replaceAll("Z$", "+0000");
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
                Date whenExpire = null;
                try {
                    whenExpire = format.parse(time);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                long millis = 0;
                if (whenExpire != null) {
                    millis = whenExpire.getTime();
                }

                Dialogs.showPostLimitDialog(postActivity,
                        millis, postActivity.neededCoins, result -> {
                            onPaymentSuccess(url, (Boolean) result);
                        }, response -> {
                            saveImageAndNotify((Boolean) response);
                        });

                break;
            case "not_enough_memecoins":

                // Only a paid retry has a postCost above -1.
                if (postCost > -1) {

                    AnalyticsLogger.logEventWithParams(postActivity,
                            "pay_for_publishing_post",
                            "pay",
                            "unsuccess");

                }

                AnalyticsLogger.logEventWithParams(postActivity,
                        "Not_enough_coins_to_post",
                        "coins", String.valueOf(postActivity.prefs.getCash()),
                        "post_cost", String.valueOf(postCost));

                postActivity.startActivity(new Intent(
                        postActivity.getApplicationContext(),
                        SingleFragmentActivity.class)
                        .putExtra("fragment", "shop")
                        .putExtra("need",
                                postActivity.neededCoins));
                break;
            default:
                NetworkErrorHandler.showErrorToast(postActivity, error);
                break;
        }
    }

    @Override
    public void response(String response) {
        if (postActivity.isEditorContent) {
            AnalyticsLogger.logEventWithParams(postActivity,
                    "POST_ON_THE_WALL_SUCCESS",
                    "content_type", "editor");


        } else {
            AnalyticsLogger.logEventWithParams(postActivity,
                    "POST_ON_THE_WALL_SUCCESS",
                    "content_type", "gallery");
        }

        postActivity.setResult(PostActivity.RESULT_OK, new Intent("post_create"));

        postActivity.finish();

    }
}
