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
  public static void logEvent(Context context, String str, String... strArr) {
    if (context != null) {
      try {
        FirebaseAnalytics firebaseAnalytics =
            FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        Map<String, String> hashMap = new HashMap<>();
        JSONObject jSONObject = new JSONObject();

        String param = null;
        String obj = null;

        for (String str2 : strArr) {
          // Strings pair up as key then value: ("a", "1", "b") logs only a=1, a null key is
          // skipped, and a repeated key keeps its last value.
          if (param == null) {
            param = str2;
          } else {
            obj = str2;
          }
          if (!(param == null || obj == null)) {
            bundle.putString(param, obj);
            hashMap.put(param, obj);
            try {
              jSONObject.put(param, obj);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            param = null;
            obj = null;
          }
        }

        firebaseAnalytics.logEvent(str, bundle);
        FlurryAgent.logEvent(str, hashMap);
        com.amplitude.api.Amplitude.getInstance().logEvent(str, jSONObject);
        Log.d("o_O", jSONObject.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  public static void logSimpleEvent(BaseMediaActivity activity, String str) {
    if (activity != null) {
      try {
        activity.getFirebase().logEvent(str, new Bundle());
        FlurryAgent.logEvent(str);
        com.amplitude.api.Amplitude.getInstance().logEvent(str);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Same pairing and sinks as logEvent, but the Firebase instance comes from the activity.
   */
  public static void logEventWithParams(BaseMediaActivity str,
                                        String firebaseAnalytics, String... jSONObject) {
    BaseMediaActivity baseActivity = str;
    if (baseActivity != null) {
      try {
        FirebaseAnalytics firebaseAnalytics2 = baseActivity.getFirebase();

        Bundle bundle = new Bundle();
        Map<String, String> hashMap = new HashMap<>();
        JSONObject jSONObject2 = new JSONObject();

        String param = null;
        String obj = null;

        for (String str2 : jSONObject) {
          if (param == null) {
            param = str2;
          } else {
            obj = str2;
          }
          if (!(param == null || obj == null)) {
            bundle.putString(param, obj);
            hashMap.put(param, obj);
            try {
              jSONObject2.put(param, obj);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            param = null;
            obj = null;
          }
        }

        firebaseAnalytics2.logEvent(firebaseAnalytics, bundle);
        FlurryAgent.logEvent(firebaseAnalytics, hashMap);
        com.amplitude.api.Amplitude.getInstance().logEvent(firebaseAnalytics, jSONObject2);
        Log.d("o_O", jSONObject2.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }

  public static void logFragmentEventWithParams(ImagePickerFragment imagePickerFragment, String str,
                                                String... strArr) {
    // The fragment must be non-null; this call sits outside any try.
    logEventWithParams(imagePickerFragment.getBaseActivity(), str, strArr);
  }

  public static void logFragmentEvent(ImagePickerFragment imagePickerFragment, String str) {
    // There is no null check; a null fragment ends in the catch below.
    try {
      imagePickerFragment.getFirebase().logEvent(str, new Bundle());
      FlurryAgent.logEvent(str);
      com.amplitude.api.Amplitude.getInstance().logEvent(str);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static void logSignUp(BaseMediaActivity activity) {
    if (activity != null) {
      Bundle bundle = new Bundle();
      // Sent only to Firebase, with a fixed method value and no exception handling.
      bundle.putString("method", "sign_up_method");
      activity.getFirebase().logEvent("sign_up", bundle);
    }
  }

  /**
   * Same pairing as logEvent, but the result goes only to Amplitude as user properties, with no event name.
   */
  public static void logParams(BaseMediaActivity activity, String... strArr) {
    BaseMediaActivity baseActivity = activity;
    if (baseActivity != null) {
      try {
        JSONObject jSONObject = new JSONObject();

        String param = null;
        String obj = null;

        for (String str2 : strArr) {
          if (param == null) {
            param = str2;
          } else {
            obj = str2;
          }
          if (!(param == null || obj == null)) {
            try {
              jSONObject.put(param, obj);
            } catch (JSONException e) {
              e.printStackTrace();
            }
            param = null;
            obj = null;
          }
        }
        com.amplitude.api.Amplitude.getInstance().setUserProperties(jSONObject);
        Log.d("o_O", jSONObject.toString());
      } catch (Exception e2) {
        e2.printStackTrace();
      }
    }
  }
}
