// Stand-in for the Google Mobile Ads library (not served here; no ad network is reached).
// The banner is a plain grey placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
    }

    public void loadAd(AdRequest request) {
        // Calls onAdLoaded at once; the real AdView loads asynchronously.
        if (adListener != null)
            adListener.onAdLoaded();
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void pause() {}

    public void resume() {}

    public void destroy() {}
}
