/*
 * Builds a list row that shows a banner ad, optionally over a background tinted with the
 * foreground colour for the Player's current data object key. getView inflates the row once and
 * caches it, so every later call returns the same view and ignores the reusable view passed in. On
 * that first build, addPlacementView creates an AdManagerAdView with the ad unit ID from
 * Application and attaches it to the row's container. loadAd then sends one ad request, and the
 * listener only logs ad events.
 */
package com.pelrivo.android.saw.library.listitem;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelrivo.android.library.listitem.IListItem;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.util.ChannelHelper;

public class AdlistListItem implements IListItem {

    private static final String TAG = AdlistListItem.class.getSimpleName();
    private final Activity activity;
    private boolean showBackground;
    private View view;
    /**
     * Banner created in addPlacementView; the field is replaced each time a placement is added.
     */
    AdManagerAdView adView;

    public AdlistListItem(Activity activity) {
        this(activity, true);
    }

    public AdlistListItem(Activity activity, boolean showBackground) {
        super();
        this.activity = activity;
        this.showBackground = showBackground;
    }

    @Override
    public int getViewType() {
        return 1;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public View getView(View reusableView, int position) {

        RelativeLayout adHolder;

        // The row is built only on the first call, so the ad is requested once per item instance,
        // not on every bind.
        if(view == null) {

            view = activity.getLayoutInflater().inflate(ResourceIds.layout.listitem_ad, null);

            adHolder = view.findViewById(ResourceIds.id.ad_listitem_container);

            // on listitem load get current theme color
            View adBackground = view.findViewById(ResourceIds.id.ad_listitem_background);
            if (showBackground) {
                adBackground.setVisibility(View.VISIBLE);
                // 0 means no theme colour was found, and the layout's own background is kept. An
                // exception from the lookup is logged and also leaves it at 0.
                int foregroundColor = 0;
                try {
                    if (Application.getResourceHelper() != null
                            && Player.getInstance() != null
                            && Player.getInstance().dataObject() != null
                            && Player.getInstance().dataObject().getKey() != null) {

                        foregroundColor = Application.getResourceHelper().getForegroundColor(activity, Player.getInstance().dataObject().getKey());
                    }
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
                if (foregroundColor != 0) {
                    adBackground.setBackgroundColor(foregroundColor);
                }
            } else {
                adBackground.setVisibility(View.GONE);
            }

            // When ChannelHelper.isEgoFM is true, no banner is created or requested, and the
            // container keeps the visibility set in the layout.
            if(!ChannelHelper.isEgoFM(activity)){
                loadAd(adHolder);
            }

        }

        return view;
    }

    private void loadAd(ViewGroup adContainer) {

        // The container is shown before the request, so its space is taken even if the ad later
        // fails to load.
        adContainer.setVisibility(View.VISIBLE);

        AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

        // add adView to placeholder
        addPlacementView(adContainer);

        if(adView != null) {
            adView.loadAd(adRequest);
        }

    }

    private void addPlacementView(ViewGroup adContainer) {
        adView = new AdManagerAdView(adContainer.getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        adContainer.addView(adView, layoutParams);
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                Log.d(TAG, "onAdClicked");
            }

            @Override
            public void onAdClosed() {
                Log.d(TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d(TAG, "onAdFailedToLoad: " + loadAdError.toString());
            }

            @Override
            public void onAdImpression() {
                Log.d(TAG, "onAdImpression");
            }

            @Override
            public void onAdLoaded() {
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                Log.d(TAG, "onAdOpened");
            }
        });

        // The unit ID comes from the Application instance's getListItemBannerID.
        adView.setAdUnitId(Application.getInstance().getListItemBannerID());
        // Detaches the banner from whatever parent it has, so the following addView re-attaches it
        // to adContainer with the same bottom-centred layout parameters.
        if(adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }

        adContainer.addView(adView, layoutParams);

    }

    /**
     * Detaches the current banner from its parent, if there is one.
     */
    private void removePlacementView(int height) {

        if(adView != null) {
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
        }
    }
}
