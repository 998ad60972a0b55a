package com.pelrivo.android.saw.library.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.navigation.DataReceiver;
import app.navigation.FragmentDataReceiver;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.admanager.AdManagerAdRequest;
import com.google.android.gms.ads.admanager.AdManagerAdView;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterceptInterface;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import text.StringUtils;

/*
 * WebView fragment.
 * Supports an extra WebView control container
 */
public class WebviewWithControlsFragment extends Fragment implements View.OnClickListener, FragmentDataReceiver, DataReceiver {
    private static final String TAG = WebviewWithControlsFragment.class.getSimpleName();

    // Related views
    private WebView       webView           = null;
    private ProgressBar   progressBar       = null;
    private ImageButton   backButton        = null;
    private ImageButton   forwardButton     = null;
    private ImageButton   startButton       = null;
    private ImageButton   refreshButton     = null;
    private RelativeLayout adContainer;
    private Boolean       webview_control_container_enabled = true;
    private ViewGroup     webview_control_container         = null;

    private String        url               = null;
    private String        intentUrl         = "";
    private String        title;
    // Clears the WebView history after the next finished page load
    private boolean       clearHistory      = false;
    AdManagerAdView adView;
    private int bannerPlacementId;

    // Load the fragment UI
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view        = inflater.inflate(ResourceIds.layout.fragment_webview_with_controls, container, false);

        this.webView     = (WebView)      view.findViewById(ResourceIds.id.fragment_webview_webview);
        this.progressBar = (ProgressBar)  view.findViewById(ResourceIds.id.fragment_webview_progress);
        this.backButton  = (ImageButton)  view.findViewById(ResourceIds.id.fragment_webview_backButton);
        this.backButton.setOnClickListener(this);

        this.startButton = (ImageButton) view.findViewById(ResourceIds.id.fragment_webview_startButton);
        this.startButton.setOnClickListener(this);

        this.forwardButton = (ImageButton) view.findViewById(ResourceIds.id.fragment_webview_forwardButton);
        this.forwardButton.setOnClickListener(this);

        this.refreshButton = (ImageButton) view.findViewById(ResourceIds.id.fragment_webview_refreshButton);
        this.refreshButton.setOnClickListener(this);
        this.adContainer = (RelativeLayout) view.findViewById(ResourceIds.id.fragment_webview_ad_container);
        this.webview_control_container   = view.findViewById(ResourceIds.id.fragment_webview_control_container);


        // The control bar is shown only when ChannelHelper.isEgoFM is true. On the HOME tab,
        // onPageFinished may still hide it.
        this.webview_control_container_enabled = (ChannelHelper.isEgoFM(inflater.getContext())) ? true : false;

        this.webview_control_container.setVisibility( (this.webview_control_container_enabled ==true ) ? View.VISIBLE : View.GONE);

        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        WebSettings webSettings = webView.getSettings();
        // JavaScript must stay enabled for pages to reach the ucMobileSdk interface registered
        // below.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Add the native JavaScript interface
        webView.addJavascriptInterface(new UserCentricsInterceptInterface(), "ucMobileSdk");

        // Return the fragment UI
        return view;
    }

    // Fragment has been created
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    // Fragment has been resumed
    @Override
    public void onResume() {
        super.onResume();

    }

    // fragment has been paused
    @Override
    public void onPause() {
        super.onPause();
    }

    // Fragment has been stopped
    @Override
    public void onStop() {
        super.onStop();
    }

    // A control button got clicked
    @Override
    public void onClick(View view) {
        final int id = view.getId();

        if(id == ResourceIds.id.fragment_webview_backButton) {
            if(this.webView.canGoBack()) {
                this.webView.goBack();
            }
        } else if(id == ResourceIds.id.fragment_webview_startButton){
            this.loadUrl();
        }
        else if(id == ResourceIds.id.fragment_webview_forwardButton) {
            if(this.webView.canGoForward()) {
                this.webView.goForward();
            }
        } else if(id == ResourceIds.id.fragment_webview_refreshButton) {
            this.webView.reload();
        }


        this.backButton.setSelected(this.webView.canGoBack());
        this.forwardButton.setSelected(this.webView.canGoForward());
    }

    // Fragment is visible or invisible
    @Override
    public void onVisibilityChange(boolean visible) {
        // If the Fragment is visible we are entering a new tab
        if(visible == true && this.getView() != null) {
            // Load the url of the current tab
            this.clearHistory = true;
            // The flag is set before loading so that onPageFinished of this load wipes the
            // previous tab's pages. If loadUrl loads nothing, the flag stays set until the next
            // finished page.
            loadUrl();

            // This only checks that weatherAdUnitID is non-empty. The banner itself uses the unit
            // id from Application.getListItemBannerID.
            if(this.getContext() != null && !ChannelHelper.isEgoFM(getContext()) && StringUtils.isNotEmpty(getContext().getString(ResourceIds.string.weatherAdUnitID))) {
                this.loadAd();
            }
        }

        // Make sure we track only if we are currently visible
        if(visible == true) {
            // Track the screen and 1plusX
            final String currentTabId    = ((MainActivityBase)this.getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();
            final List<TabConfigDataObject> currentTabs = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + currentTabId + "'", TabConfigDataObject.class);
            // Only the first matching row is used. With no row, the title is tracked as empty and
            // the 1plusX call is skipped.
            final TabConfigDataObject currentTab = currentTabs.isEmpty() ? null : currentTabs.get(0);
            String currentTabTitle = "";

            if(currentTab != null) {
                currentTabTitle = currentTab.getTitle();
            }

            TrackingHelper.getInstance(this.getContext()).trackScreen(this.getContext(), currentTabId, currentTabTitle);

            if(currentTab != null) {
                // getDataType is the same value that loadUrl loads as the page URL.
                TrackingHelper.getInstance(this.getContext()).trackPageLoad1PlusX(this.getContext(), currentTab.getDataType(), null);
            }
        }
    }

    // Set the data of the fragment
    @Override
    public void onSetData(Object... data) {
        // data must have at least one non-null element, or this line throws.
        String text = data[0].toString();

        // Regular expression to match the URL part
        String regex = "url:(https?://\\S+)";

        // Compile the regular expression pattern
        Pattern pattern = Pattern.compile(regex);

        // Create a matcher with the input text
        Matcher matcher = pattern.matcher(text);

        // Check if the pattern is found in the text
        if (matcher.find()) {
            // Extract the URL from the first capturing group
            intentUrl = matcher.group(1);
        }
    }

    // Load the url of the current tab, or the url passed in with the data
    private void loadUrl() {
        // A tab config row takes precedence over intentUrl, which is loaded only when the current
        // tab has no row. Only null counts as missing, so an empty data type is still loaded.
        boolean foundData = false;
        final String currentTabId = ((MainActivityBase)this.getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();

        final List<TabConfigDataObject> currentTabs = Application.getDataManager().getDataByRawQuery("db", "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + currentTabId + "'", TabConfigDataObject.class);
        final TabConfigDataObject currentTab = currentTabs.isEmpty() ? null : currentTabs.get(0);
        this.url = (currentTab != null) ? currentTab.getDataType() : null;

        if((this.url != null)) {
            foundData = true;
        }

        if(foundData == true) {
            // Show the progress bar and load the url
            this.progressBar.setVisibility( View.VISIBLE );
            this.webView.setWebViewClient(new WebviewClient());
            this.webView.loadUrl(this.url);
        } else {
            if(StringUtils.isNotEmpty(intentUrl)){
                this.progressBar.setVisibility( View.VISIBLE );
                this.webView.setWebViewClient(new WebviewClient());
                this.webView.loadUrl(this.intentUrl);
            }
        }
    }

    private void loadAd() {

        if(this.getActivity() != null) {
            if(ChannelHelper.isEgoFM(this.getActivity()) == false) {
                this.adContainer.setVisibility(View.VISIBLE);

                AdManagerAdRequest adRequest = new AdManagerAdRequest.Builder().build();

                // This replaces any earlier banner, so repeated visibility changes do not stack ad
                // views in the container.
                addPlacementView();

                if (this.adView != null) {
                    // Ad size and unit id are set in addPlacementView, because both must be set
                    // before loadAd.
                    this.adView.loadAd(adRequest);
                }
            }
        }
    }

    private void removePlacementView() {
        if(this.getActivity() != null) {
            if(ChannelHelper.isEgoFM(this.getActivity()) == false) {
                if (this.adView != null) {
                    if(adView.getParent() != null) {
                        ((ViewGroup) this.adView.getParent()).removeView(adView);
                    }
                }
            }
        }
    }

    /**
     * Add the placement view.
     */
    private void addPlacementView() {

        // The old view is detached before it is destroyed.
        if (this.adView != null) {
            removePlacementView();
            this.adView.destroy();
        }

        this.adView = new AdManagerAdView(adContainer.getContext());
        // Create a layout params object.

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // Adjust the background color and gravity.

        adView.setBackgroundColor(Color.TRANSPARENT);

        layoutParams.gravity = 81;
        adContainer.addView(adView, layoutParams);

        // Add the placement listener.

        adView.setAdSizes(AdSize.BANNER);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdClicked() {
                // Code to be executed when the user clicks on an ad.
                Log.d(TAG, "onAdClicked");
            }

            @Override
            public void onAdClosed() {
                // Code to be executed when the user is about to return
                // to the app after tapping on an ad.
                Log.d(TAG, "onAdClosed");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                // Code to be executed when an ad request fails.
                Log.d(TAG, "onAdFailedToLoad: "+adError.toString());
            }

            @Override
            public void onAdImpression() {
                // Code to be executed when an impression is recorded
                // for an ad.
                Log.d(TAG, "onAdImpression");
            }

            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                Log.d(TAG, "onAdLoaded");
            }

            @Override
            public void onAdOpened() {
                // Code to be executed when an ad opens an overlay that
                // covers the screen.
                Log.d(TAG, "onAdOpened");
            }
        });
        // The ad unit id comes from the Application, not from a resource string.
        adView.setAdUnitId(Application.getInstance().getListItemBannerID());

        // Add the ad view to the container.
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        // adView was already added above, and the check just before detaches it. addView throws
        // IllegalStateException for a view that already has a parent.
        adContainer.addView(adView, layoutParams);

    }

    // Custom WebViewClient used to show the progress bar while the page is loading and clear old web history
    private class WebviewClient extends WebViewClient {

        private final String PACKAGE_NAME_WHATSAPP = "com.whatsapp";


        private WebviewClient() {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        // Open non-http schemes in external apps
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                // On non-EgoFM channels, only non-empty schemes other than http or https leave the
                // WebView. Relative or web URLs return false and load in place.
                if(ChannelHelper.isEgoFM(view.getContext()) == false && StringUtils.isNotEmpty(scheme) && (!StringUtils.equalsIgnoreCase("http", scheme) && !StringUtils.equalsIgnoreCase("https", scheme))){

                    // A whatsapp link without the app installed opens its store page instead. The
                    // market URI is tried first, then the web store if no app handles market.
                    if(StringUtils.equalsIgnoreCase(scheme, "whatsapp") && !checkIfWhatsappIsInstalled()) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + PACKAGE_NAME_WHATSAPP)));
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + PACKAGE_NAME_WHATSAPP)));
                        }
                        return true;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK with SINGLE_TOP opens the external app in its own task and reuses
                    // its top activity if it is already there.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);


                    getActivity().startActivity(intent);
                    return true;
                }
            }catch (Exception e){
                Log.e(TAG, e.getMessage());
            }
            return false;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);

            // Hide progress bar
            progressBar.setVisibility( View.GONE );

            // Clear the history after the url of a newly entered tab was loaded
            if(clearHistory == true) {
                // History is cleared only after the load finishes, so the new page is kept as the
                // sole entry. Back then cannot return to the previous tab's pages.
                webView.clearHistory();
                clearHistory = false;
            }

            // Enable the forward and backward buttons on this page if available
            backButton.setSelected(view.canGoBack());
            // This refreshes the button states after each load, including navigation started from
            // links.
            forwardButton.setSelected(view.canGoForward());

            try {
                // A missing key reads as false. Missing meta-data throws NullPointerException,
                // which is caught below and leaves the container unchanged.
                boolean homeWebnavEnabled =  getActivity().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean("homeWebnav.enabled");
                final boolean isTabHome = StringUtils.equals(title, "HOME");

                // The container is hidden only for a title of exactly "HOME" with homeWebnav
                // disabled. It is never made visible again here.
                if(homeWebnavEnabled == false && webview_control_container != null && isTabHome) {
                    webview_control_container.setVisibility(View.GONE);
                }
            } catch (NullPointerException | PackageManager.NameNotFoundException e) {
                Log.e(TAG, "Failed to load meta-data, NullPointer: " + e.getMessage());
            }
        }

        private boolean checkIfWhatsappIsInstalled() {
            PackageManager pm = getActivity().getPackageManager();
            try {
                // GET_ACTIVITIES is only a lookup flag. The NameNotFoundException is what signals
                // that the app is absent.
                pm.getPackageInfo("com.whatsapp", PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
    }
}
