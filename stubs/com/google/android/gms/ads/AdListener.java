// Stand-in for the Google Mobile Ads library (not served here; no ad network is reached).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}

    public void onAdOpened() {}

    public void onAdLeftApplication() {}

    public void onAdClicked() {}
}
