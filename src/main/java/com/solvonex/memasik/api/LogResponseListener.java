/*
 * Volley success listener that casts the response to String and forwards it unchanged to the
 * subclass's response method.
 */
package com.solvonex.memasik.api;

@Deprecated
public abstract class LogResponseListener implements com.android.volley.Response.Listener {

    @Override
    public void onResponse(Object response) {
        onResponse((String) response);
    }

    public void onResponse(String response) {
        response(response);
    }

    public abstract void response(String response);

}
