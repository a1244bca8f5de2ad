/*
 * Fans an analytics event out to Firebase, Flurry and Amplitude, or fans user properties out to
 * Amplitude alone. The varargs methods walk their strings in order and fill a Bundle, a Map and a
 * JSONObject with the same key/value pairs. Each sink then gets its own form of those pairs. The
 * activity and fragment variants take the Firebase instance from the caller rather than from
 * FirebaseAnalytics.getInstance, and the fragment-with-params variant hands off to the activity
 * one. A null context or activity makes the call do nothing.
 */
package app.api.mapper;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.solvonex.memasik.activity.BaseMediaActivity;
import com.solvonex.memasik.fragment.ImagePickerFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each event goes to Firebase, Flurry and Amplitude; any exception is caught and printed, which also
 * skips the sinks after it.
 */
public abstract class AnalyticsLogger {

  // Parameters are given as alternating key and value strings
  public static void logEvent(Context context, String event, String... keysAndValues) {
    // A null context skips every sink without printing anything.
    if (context != null) {
      try {
        FirebaseAnalytics firebaseAnalytics =
            FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        Map<String, String> hashMap = new HashMap<>();
        JSONObject jSONObject = new JSONObject();

        // key and value act as a two-slot buffer: an item fills key, the next fills value, and a
        // full pair is flushed and cleared. Example: ("a","1","b") yields {a=1}, and the trailing
        // "b" is dropped. A null item in key position leaves key empty, so (null,"a","1") still
        // yields {a=1}.
        String key = null;
        String value = null;

        for (String item : keysAndValues) {
          if (key == null) {
            key = item;
          } else {
            value = item;
          }
          if (!(key == null || value == null)) {
            bundle.putString(key, value);
            // A repeated key overwrites the earlier value in all three containers, so the last
            // pair wins.
            hashMap.put(key, value);
            // A failing JSON put is printed and the pair stays in the Bundle and Map, so the sinks
            // can then differ.
            try {
              jSONObject.put(key, value);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            key = null;
            value = null;
          }
        }

        firebaseAnalytics.logEvent(event, bundle);
        FlurryAgent.logEvent(event, hashMap);
        com.amplitude.api.Amplitude.getInstance().logEvent(event, jSONObject);
        Log.d("o_O", jSONObject.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  public static void logSimpleEvent(BaseMediaActivity activity, String event) {
    if (activity != null) {
      try {
        // Firebase gets an empty Bundle, while Flurry and Amplitude get the bare event name.
        activity.getFirebase().logEvent(event, new Bundle());
        FlurryAgent.logEvent(event);
        com.amplitude.api.Amplitude.getInstance().logEvent(event);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void logEventWithParams(BaseMediaActivity activity,
                                        String event, String... keysAndValues) {
    if (activity != null) {
      try {
        FirebaseAnalytics firebaseAnalytics = activity.getFirebase();

        Bundle bundle = new Bundle();
        Map<String, String> hashMap = new HashMap<>();
        JSONObject jSONObject = new JSONObject();

        String key = null;
        String value = null;

        for (String item : keysAndValues) {
          if (key == null) {
            key = item;
          } else {
            value = item;
          }
          if (!(key == null || value == null)) {
            bundle.putString(key, value);
            hashMap.put(key, value);
            try {
              jSONObject.put(key, value);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            key = null;
            value = null;
          }
        }

        firebaseAnalytics.logEvent(event, bundle);
        FlurryAgent.logEvent(event, hashMap);
        com.amplitude.api.Amplitude.getInstance().logEvent(event, jSONObject);
        Log.d("o_O", jSONObject.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  public static void logFragmentEventWithParams(ImagePickerFragment imagePickerFragment, String event,
                                                String... keysAndValues) {
    // Relies on logEventWithParams to ignore a null activity returned by the fragment.
    logEventWithParams(imagePickerFragment.getBaseActivity(), event, keysAndValues);
  }

  public static void logFragmentEvent(ImagePickerFragment imagePickerFragment, String event) {
    // A null fragment throws inside this try, so the error is printed and no sink is reached.
    try {
      imagePickerFragment.getFirebase().logEvent(event, new Bundle());
      FlurryAgent.logEvent(event);
      com.amplitude.api.Amplitude.getInstance().logEvent(event);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void logSignUp(BaseMediaActivity activity) {
    if (activity != null) {
      Bundle bundle = new Bundle();
      // Goes to Firebase only, with a fixed method value. There is no try here, so a failure
      // reaches the caller.
      bundle.putString("method", "sign_up_method");
      activity.getFirebase().logEvent("sign_up", bundle);
    }
  }

  /**
   * Same pairing as logEvent, but the result goes only to Amplitude as user properties, with no event name.
   */
  public static void logParams(BaseMediaActivity activity, String... keysAndValues) {
    if (activity != null) {
      try {
        JSONObject jSONObject = new JSONObject();

        String key = null;
        String value = null;

        for (String item : keysAndValues) {
          if (key == null) {
            key = item;
          } else {
            value = item;
          }
          if (!(key == null || value == null)) {
            try {
              jSONObject.put(key, value);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            key = null;
            value = null;
          }
        }
        // An empty argument list, or one with only an unpaired key, sends an empty JSONObject.
        com.amplitude.api.Amplitude.getInstance().setUserProperties(jSONObject);
        Log.d("o_O", jSONObject.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }
}
