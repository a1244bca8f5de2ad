// Stand-in for Google Mobile Ads (play-services-ads): the served versions are either too old for this API
// (19.0.1) or need androidx.core >= 1.10 (25.5.0), and no ad service can be reached here. Called members only;
// the banner's loads fail with "no fill".
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message) {
        super(code, message);
    }

    /** Internal to the stand-in: reports, on the main thread as the real SDK does, that no ad loaded. */
    public static void noFill(AdLoadFailure failure) {
        new Handler(Looper.getMainLooper()).post(() ->
                failure.onAdFailedToLoad(new LoadAdError(ERROR_CODE_NO_FILL, "No ad loaded: no ad service here")));
    }

    /** Internal: whatever wants to hear of the failed load. */
    public interface AdLoadFailure {
        void onAdFailedToLoad(LoadAdError error);
    }
}
