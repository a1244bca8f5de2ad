/*
 * Stores the result of an interstitial ad load on the editor activity: a loaded ad is put into its
 * interstitialAd field, and a failed load sets that field to null.
 */
package com.solvonex.memasik.ui.image_picker

import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class AdLoadCallback(private val activity: EditorActivity) : InterstitialAdLoadCallback() {
    override fun onAdLoaded(interstitialAd: InterstitialAd) {
        activity.interstitialAd = interstitialAd
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        activity.interstitialAd = null
    }
}
