// Stand-in for Google Mobile Ads (play-services-ads): the served versions are either too old for this API
// (19.0.1) or need androidx.core >= 1.10 (25.5.0), and no ad service can be reached here. Called members only;
// what a shown full-screen ad reports.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
