// Stand-in for the ad SDK's interstitial ad. There is no ad server: a load answers later on the
// main looper with onAdFailedToLoad(ERROR_CODE_NO_FILL), isLoaded() stays false and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    /**
     * The id is dropped, and loadAd never checks for it, while the SDK's InterstitialAd throws
     * IllegalStateException when loadAd runs before an ad unit id is set.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        BaseAdView.answerNoFill(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
