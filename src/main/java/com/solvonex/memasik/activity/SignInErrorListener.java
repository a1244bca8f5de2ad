/*
 * Error callback for the register request: it only hides the activity's progress overlay, which
 * leaves the user on the sign-in form.
 */
package com.solvonex.memasik.activity;

import com.android.volley.VolleyError;
import com.solvonex.memasik.api.LogErrorListener;

class SignInErrorListener extends LogErrorListener {

    final SignInActivity activity;

    SignInErrorListener(SignInActivity base) {
        activity = base;
    }

    @Override
    protected void onResponse(VolleyError error) {
        activity.hideProgress();
    }
}
