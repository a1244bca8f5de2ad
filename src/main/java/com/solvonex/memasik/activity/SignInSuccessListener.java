/*
 * Handles the server's reply to the register request that follows a Firebase sign-in. The progress
 * overlay is hidden first, on every reply. Only a reply whose "registered" flag is true stores the
 * returned account in the activity's prefs, logs analytics and closes the screen through done();
 * otherwise the user stays on the form.
 */
package com.solvonex.memasik.activity;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.solvonex.memasik.api.LogResponseListener;
import com.solvonex.memasik.api.response.AccountResponse;

import app.api.mapper.AnalyticsLogger;
import app.api.mapper.AppResources;
import app.api.mapper.KeyboardUtils;

class SignInSuccessListener extends LogResponseListener {

    final SignInActivity activity;

    SignInSuccessListener(SignInActivity base) {
        activity = base;
    }

    @Override
    public void response(String body) {
        activity.hideProgress();
        JsonElement jsonElement = new JsonParser().parse(body);
        JsonObject jsonObject = jsonElement.getAsJsonObject();

        // A body that is not a JSON object, or one with no "registered" field, throws here instead
        // of being skipped.
        if (jsonObject.get("registered").getAsBoolean()) {
            activity.firebaseAnalytics.logEvent("sign_in_success", new Bundle());
            AccountResponse accountResponse = new Gson().fromJson(jsonObject.get("account"), AccountResponse.class);
            activity.prefs.setAccount(accountResponse);
            KeyboardUtils.hideKeyboard(activity);

            // User properties are logged only when the account has a nickname, and
            // setUserPropertiesSet records that they were sent.
            if (accountResponse.getNickname() != null) {
                AnalyticsLogger.logParams(activity, "nickname", accountResponse.getNickname(),
                        "account_id", String.valueOf(accountResponse.getId()),
                        "createdAt", String.valueOf(accountResponse.getCreatedAt()),
                        "premium", String.valueOf(activity.prefs.isBaseFeatureEnabled()),
                        "editor_mode", String.valueOf(activity.prefs.isEasyMode()),
                        "theme", AppResources.getThemeName(activity));
                activity.prefs.setUserPropertiesSet(true);
            }
            AnalyticsLogger.logSimpleEvent(activity, "EMAIL_SIGN_IN");
            activity.done();
        }
    }
}
