// Stand-in for the Google Mobile Ads library (not served here; no ad network is reached).
// A loaded interstitial shows nothing: show() opens and at once closes it.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest request) {
        // Loaded at once here; the real InterstitialAd loads asynchronously and reports through
        // onAdLoaded later.
        loaded = true;
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded)
            return;
        loaded = false;
        if (adListener != null) {
            adListener.onAdOpened();
            adListener.onAdClosed();
        }
    }
}
