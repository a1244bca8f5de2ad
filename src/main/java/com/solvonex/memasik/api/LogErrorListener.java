/*
 * Volley error listener that prints the error's stack trace, then hands the error to the
 * subclass's onResponse.
 */
package com.solvonex.memasik.api;

import com.android.volley.VolleyError;

@Deprecated
public abstract class LogErrorListener implements com.android.volley.Response.ErrorListener {


    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        onResponse(error);
    }

    protected abstract void onResponse(VolleyError error);

}
