/*
 * Combines Volley's success and error callbacks for string requests and turns them into typed
 * results. Successful bodies are parsed with Gson into the class given at construction, or passed
 * through unchanged when that class is String. Failures are reduced to an error code read from the
 * JSON body. The static helpers pull a status code or a field of the body's error object out of a
 * VolleyError and can be used on their own.
 */
package com.solvonex.memasik.api;

import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LogListener<T> implements com.android.volley.Response.Listener, com.android.volley.Response.ErrorListener {

    private Class<T> tClass;

    public LogListener(Class<T> cls) {
        this.tClass = cls;
    }

    /**
     * Returns 0 when there is no error or it carries no network response; otherwise the HTTP
     * status, such as 404.
     */
    public static int getStatusCode(VolleyError error) {
        if (error == null) {
            return 0;
        }
        if (error.networkResponse == null) {
            return 0;
        }
        return error.networkResponse.statusCode;
    }

    /**
     * Expects a UTF-8 body like {"error":{"code":"..."}}; returns null for a missing response or
     * body, non-JSON text, or a missing error object or code.
     */
    public static String getErrorCode(VolleyError error) {
        if (error == null) {
            return null;
        }
        if (error.networkResponse == null) {
            return null;
        }
        if (error.networkResponse.data == null) {
            return null;
        }
        String utf8String = null;
        try {
            utf8String = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(utf8String);
            JSONObject errorJsonObject = jsonObject.getJSONObject("error");
            String error_code = errorJsonObject.getString("code");
            return error_code;
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Same parsing as getErrorCode but reads the named field as an int, falling back to 0, so a
     * real 0 cannot be told apart from a failure.
     */
    public static int getErrorInt(VolleyError error, String field) {
        if (error == null) {
            return 0;
        }
        if (error.networkResponse == null) {
            return 0;
        }
        if (error.networkResponse.data == null) {
            return 0;
        }
        String utf8String = null;
        try {
            utf8String = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(utf8String);
            JSONObject errorJsonObject = jsonObject.getJSONObject("error");
            int error_code = errorJsonObject.getInt(field);
            return error_code;
        } catch (JSONException | UnsupportedEncodingException e) {
            return 0;
        }
    }

    /**
     * Reads the named field of the error object, returning null for any missing piece or parse
     * failure.
     */
    public static String getErrorString(VolleyError error, String field) {
        if (error == null) {
            return null;
        }
        if (error.networkResponse == null) {
            return null;
        }
        if (error.networkResponse.data == null) {
            return null;
        }
        String utf8String = null;
        try {
            utf8String = new String(error.networkResponse.data, "utf-8");
            JSONObject jsonObject = new JSONObject(utf8String);
            JSONObject errorJsonObject = jsonObject.getJSONObject("error");
            String error_code = errorJsonObject.getString(field);
            return error_code;
        } catch (JSONException | UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        // Any error whose body yields no code, not only a lost connection, is reported as
        // "no_internet".
        String code = getErrorCode(error);
        error(error, code == null ? "no_internet": code);
    }

    @Override
    public void onResponse(Object response) {
        onResponse((String) response);
    }

    public void onResponse(String response) {
        // For String the body is passed as is; otherwise Gson maps the JSON onto tClass, and a
        // malformed body makes fromJson throw.
        if (!tClass.equals(String.class)) {
            T responseClass = new Gson().fromJson(response, tClass);
            response(responseClass);
        } else {
            response((T) response);
        }
    }

    public abstract void response(T response);

    public abstract void error(VolleyError error, String er);

}
