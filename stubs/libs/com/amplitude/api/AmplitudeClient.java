// Stand-in for the Amplitude analytics client (not served). Events and user properties are written to the
// log instead of being sent; nothing leaves the device. Called members only.
package com.amplitude.api;

import android.util.Log;
import org.json.JSONObject;

public class AmplitudeClient {
    private static final String TAG = "Amplitude";

    AmplitudeClient() {
    }

    public void logEvent(String eventType) {
        logEvent(eventType, null);
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        Log.d(TAG, "event " + eventType + (eventProperties == null ? "" : " " + eventProperties));
    }

    public void setUserProperties(JSONObject userProperties) {
        Log.d(TAG, "user properties " + userProperties);
    }
}
