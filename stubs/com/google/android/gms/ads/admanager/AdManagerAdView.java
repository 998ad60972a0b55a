// Stand-in for Google Mobile Ads (not served here): a plain, empty view that loads nothing; each
// request is reported to the listener as failed with no fill (code 3), as the SDK does without ads.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;

public class AdManagerAdView extends FrameLayout {
    private AdSize[] adSizes;
    private AdListener adListener;
    private String adUnitId;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdManagerAdRequest adRequest) {
        if (adListener != null)
            adListener.onAdFailedToLoad(new LoadAdError(3, "No fill for " + adUnitId));
    }

    public void destroy() {
    }
}
