package com.pelrivo.android.saw.library.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.navigation.TabNavigator;

import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.data.TextsDataObject;
import com.pelrivo.android.saw.library.fragment.ReporterFragment;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterface;
import com.pelrivo.android.saw.library.mediaplayer.view.PopupPlayer;
import com.pelrivo.android.saw.library.util.TabManagerHelper;
import com.pelrivo.android.saw.library.util.TrackingHelper;
import com.pelrivo.breakingpush.BreakingPush;

/**
 * The main screen: the header, the drawer with one item per tab of the tab config, the tab
 * content, the mini player and the popup player, and the consent layer when consent is due.
 * Once the tabs are set up, a push payload of the launch intent picks the tab or stream; else the
 * player tab shows.
 */
public class MainActivity extends MainActivityBase implements TabManagerHelper.OnInitializedListener {

    private DrawerLayout drawerLayout;
    private PopupPlayer popupPlayer;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below.
        setContentView(ResourceIds.layout.activity_main);

        header = findViewById(ResourceIds.id.header);
        headerDivider = findViewById(ResourceIds.id.header_divider);
        drawerLayout = findViewById(ResourceIds.id.drawer_layout);
        popupPlayer = findViewById(ResourceIds.id.popup_player);
        findViewById(ResourceIds.id.btn_menu_header).setOnClickListener(v -> toggleDrawer());
        // The header back button takes the same path as the system back key.
        findViewById(ResourceIds.id.btn_back_header).setOnClickListener(v -> onBackPressed());

        tabManagerHelper = new TabManagerHelper(this, new TabNavigator(this, ResourceIds.id.tab_container),
                (LinearLayout) findViewById(ResourceIds.id.drawer_menu));
        // Tabs stored from an earlier start are set up now; else the first "tabconfig" refresh does it.
        tabManagerHelper.setupTabs(this);

        // The consent layer shows only when the Application implements UserCentricsInterface and
        // reports consent as due.
        if (Application.getInstance() instanceof UserCentricsInterface
                && ((UserCentricsInterface) Application.getInstance()).shouldShowCMP()) {
            ((UserCentricsInterface) Application.getInstance()).showUsercentricsFirstLayer((ViewGroup) findViewById(ResourceIds.id.user_centrics_view));
        }

        onApplicationOpenByDeepLink();
        BreakingPush.getInstance().onMainActivityStart();
        TrackingHelper.getInstance(this).trackAppStart1PlusX(this);
    }

    @Override
    public void onInitilized() {
        // Runs once the tabs exist, so selectTab has a tab to pick. When checkExtras returns true,
        // the launch intent chose no tab, and the player tab shows.
        if (checkExtras(getIntent())) {
            tabManagerHelper.tabManager.selectTab(TabManagerHelper.FRAGMENT_TYPE_PLAYER);
        }
    }

    @Override
    public void onInitializedError() {
        // no tab config stored yet: the tabs come with the first "tabconfig" refresh
    }

    @Override
    public void showDetailOverlay(final String tabLink) {
        // A new WebView for each call; the dialog holds it until dismissed.
        WebView webView = new WebView(this);
        webView.loadUrl(tabLink);
        new AlertDialog.Builder(this).setView(webView).setPositiveButton(ResourceIds.string.alert_button_ok, null).show();
    }

    /**
     * Gives the header the background of the stream's colour, where the app has one.
     */
    @Override
    public void updateLayout(String tablink) {
        // 0 means the app has no header background for this stream, so the current one stays.
        int headerBackground = Application.getResourceHelper().getHeaderBackground(tablink);
        if (headerBackground != 0) {
            header.setBackgroundResource(headerBackground);
        }
    }

    public PopupPlayer getPopupPlayer() {
        return popupPlayer;
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Shows the upload terms ("texts" upload_disclaimer); accepting them sends the report.
     */
    public void showReportUploadTermsOverlay(final ReporterFragment.ReporterTermsAcceptListener listener) {
        // A missing text gives a dialog with null title and message; the buttons still work.
        TextsDataObject terms = Application.getDataManager().getSingleData("texts", "texts_upload_disclaimer", null, TextsDataObject.class);
        DialogHelper.showDecisionDialog(this, terms != null ? terms.getTitle() : null,
                terms != null ? Html.fromHtml(terms.getDescription()).toString().trim() : null,
                getString(ResourceIds.string.alert_button_ok), getString(ResourceIds.string.alert_button_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button but OK reports a cancel.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            listener.onAccepted();
                        } else {
                            listener.onCancelled();
                        }
                    }
                });
    }
}
