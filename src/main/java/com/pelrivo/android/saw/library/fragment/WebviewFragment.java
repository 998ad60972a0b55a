/*
 * Shows the web page configured for the current tab in a WebView with back, start and forward
 * buttons. loadUrl finds the tab's URL through a raw query for the tabconfig row whose k1 is the
 * current tab name, and the WebviewClient keeps links with the same host and path inside the
 * WebView while others open in an external app. onVisibilityChange blanks the page when hidden,
 * and when shown reloads it and tracks a screen view with the tab's configured title.
 * isViewInitialized stops loadUrl from running before onCreateView has bound the views.
 */
package com.pelrivo.android.saw.library.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.navigation.FragmentDataReceiver;

import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivityBase;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.List;

import text.StringUtils;

@Deprecated
public class WebviewFragment
        extends Fragment
        implements View.OnClickListener, FragmentDataReceiver {
    private static final String TAG = WebviewFragment.class.getSimpleName();
    private WebView webView = null;
    private ProgressBar progressBar = null;
    private Button backButton = null;
    private Button forwardButton = null;
    private Button startButton = null;
    private RelativeLayout adContainer;
    private int bannerPlacementId;
    /**
     * Set in onCreateView only after every view field is bound.
     */
    boolean isViewInitialized = false;
    /**
     * Last resolved URL; kept when the tab has no config row and used as the base for the
     * same-page check in WebviewClient.
     */
    private String url = null;

    // Doubles single quotes so the value can be placed inside an SQL string literal.
    private static String escapeSql(String value) {
        // Null stays null; a tab name with one apostrophe becomes one with two, so the quote stays
        // inside the SQL literal.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Does nothing before onCreateView has bound the views. Without a tabconfig row for the current
     * tab, the url stays as it was.
     */
    private void loadUrl() {
        if (isViewInitialized) {
            // Requires the host activity to be a MainActivityBase; otherwise the cast throws
            // ClassCastException.
            String frag = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();

            String query = "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + escapeSql(frag) + "'";
            List list = Application.getDataManager().getDataByRawQuery("db", query, TabConfigDataObject.class);
            // Only the first matching row is used.
            TabConfigDataObject tabDataObject = list.isEmpty() ? null : (TabConfigDataObject) list.get(0);

            // The URL comes from the row's getDataType value; with no row the previous url is
            // reloaded, and if there never was one nothing loads.
            url = tabDataObject != null ? tabDataObject.getDataType() : url;

            if (url != null) {
                progressBar.setVisibility(View.VISIBLE);
                webView.setWebViewClient(new WebviewClient());
                webView.loadUrl(url);

                // The ad container is shown only when the channel is not EgoFM and the
                // weatherAdUnitID string is non-empty.
                if (!ChannelHelper.isEgoFM(getActivity()) && StringUtils.isNotEmpty(getString(R.string.weatherAdUnitID))) {
                    adContainer.setVisibility(View.VISIBLE);
                    ChannelHelper.isEgoFM(getActivity());
                } else {
                    adContainer.setVisibility(View.GONE);
                }

            }
        }
    }

    private class WebviewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(webView, url);

            progressBar.setVisibility(View.GONE);

            // Buttons are refreshed after every page so they reflect the WebView's history.
            backButton.setEnabled(view.canGoBack());
            forwardButton.setEnabled(view.canGoForward());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Checked against the fragment's configured url, not the current page. Example: a link
            // that differs only in its query string keeps host and path, returns false and loads
            // here; a different path opens externally.
            Uri oldUri = Uri.parse(WebviewFragment.this.url);

            if (StringUtils.isEqual(oldUri.getHost(), uri.getHost()) && StringUtils.isEqual(oldUri.getPath(), uri.getPath())) {
                return false;
            }

            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(url));
            startActivity(browserIntent);
            // Returning true stops the WebView from loading the URL itself.
            return true; // return true --> because url will be loaded in an external app. THIS URL CANT BE LOADED IN THIS FRAGMENT!
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_webview, container, false);

        webView = view.findViewById(R.id.fragment_webview_webview);

        progressBar = view.findViewById(R.id.fragment_webview_progress);

        backButton = view.findViewById(R.id.fragment_webview_backButton);
        backButton.setOnClickListener(this);

        startButton = view.findViewById(R.id.fragment_webview_startButton);
        startButton.setOnClickListener(this);

        forwardButton = view.findViewById(R.id.fragment_webview_forwardButton);
        forwardButton.setOnClickListener(this);

        adContainer = view.findViewById(R.id.fragment_webview_ad_container);

        webView.getSettings().setJavaScriptEnabled(true);
        // With wide viewport off, pages are laid out at the WebView's own width.
        webView.getSettings().setUseWideViewPort(false);

        // Set before the loadUrl call below, so the first load happens as soon as the views exist.
        isViewInitialized = true;

        loadUrl();

        return view;
    }

    @Override
    public void onVisibilityChange(boolean visible) {

        // No view before onCreateView, so nothing is loaded or blanked; showing again reloads the
        // configured URL from the start.
        if (getView() != null) {
            if (visible) {
                loadUrl();
            } else {
                webView.loadUrl("about:blank");
            }
        }

        // Tracking runs on every show, even without a view; with no config row the title sent is
        // "".
        if (visible) {
            String frag = ((MainActivityBase) getActivity()).getTabManagerHelper().tabManager.getCurrentTabName();

            String query = "SELECT * FROM data WHERE typ='tabconfig' AND k1='" + escapeSql(frag) + "'";
            List list = Application.getDataManager().getDataByRawQuery("db", query, TabConfigDataObject.class);
            TabConfigDataObject tabConfigDataObject = list.isEmpty() ? null : (TabConfigDataObject) list.get(0);

            String title = tabConfigDataObject != null ? tabConfigDataObject.getTitle() : "";
            TrackingHelper.getInstance(getContext()).trackScreen(getContext(), frag, title);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_webview_backButton) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (id == R.id.fragment_webview_startButton) {
            // The start button reloads the tab's configured URL, i.e. returns to its start page.
            loadUrl();
        } else if (id == R.id.fragment_webview_forwardButton) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        }
    }

}
