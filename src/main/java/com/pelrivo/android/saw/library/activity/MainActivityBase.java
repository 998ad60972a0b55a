/*
 * Base activity for the app's main tabbed screen, extended by subclasses that supply
 * showDetailOverlay, updateLayout, the header view and tabManagerHelper, which several methods
 * here use without a null check. Between onResume and onPause it listens for network changes and
 * for the data manager's "tabconfig" and "stream" keys. New tab config rebuilds the tabs, and
 * stream data drives a one-time player setup that may auto-start the current stream. The player
 * service is bound from onStart to onStop. checkExtras turns a push payload in a launch intent
 * into a dialog, a stream start, an external URL or a tab switch.
 */
package com.pelrivo.android.saw.library.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrivo.android.library.data.DataContainer;
import com.pelrivo.android.library.data.DataManager;
import com.pelrivo.android.library.util.DialogHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.util.NetworkConnectionHelper;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.ResourceIds;
import com.pelrivo.android.saw.library.data.TabConfigDataObject;
import com.pelrivo.android.saw.library.fcm.FCMRegistrationIdSender;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamError;
import com.pelrivo.android.saw.library.mediaplayer.state.StreamType;
import com.pelrivo.android.saw.library.util.ChannelHelper;
import com.pelrivo.android.saw.library.util.PushUtils;
import com.pelrivo.android.saw.library.util.TabManagerHelper;
import com.pelrivo.android.saw.library.util.tracking.cpd.CPDHelper;
import com.pelrivo.breakingpush.BreakingPush;

import java.util.List;

import text.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MainActivityBase extends AppCompatActivity implements DataManager.IDataListener<TabConfigDataObject>, NetworkConnectionHelper.NetworkStateReceiverListener {
    private static final String TAG = MainActivityBase.class.getSimpleName();

    public static final String SETTINGS_KEY_LAST_PLAYED_STREAM = "LAST_PLAYED_STREAM";
    /**
     * Used only in a log message here; handleExtras reads the payload key "tablink" as a literal.
     */
    public static final String BUNDLE_EXTRA_KEY_TABLINK = "tablink";

    protected List<TabConfigDataObject> tabConfig = null;
    private int numberOfTabIconsToLoad = 0;
    private boolean currentylLoadsTabIcons = false;
    /**
     * Set outside this class; hideHeader does nothing while it is null.
     */
    public FrameLayout header = null;
    public View headerDivider = null;

    /**
     * Must be assigned before checkExtras, onBackPressed or a tab config refresh runs, as they use
     * it without a null check.
     */
    protected TabManagerHelper tabManagerHelper = null;

    /**
     * A separate listener object is needed because this class already implements
     * DataManager.IDataListener for TabConfigDataObject, and Java does not let one class implement
     * the same generic interface twice with different type arguments.
     */
    private StreamDataListener streamDL = null;

    /**
     * Stays true until initialPlayerSetup finds a current stream, so that setup completes at most
     * once per activity instance, across any number of resumes and stream refreshes.
     */
    private boolean activityStart = true;

    /**
     * Routes the tablink from handleExtras. Returns true for a null intent, an intent relaunched
     * from history, one without extras, an empty tablink, or an http link opened externally;
     * returns false for a tab switch or a "stream" link with no uid; a stream uid returns whatever
     * startStreamFromNotificationDeeplink reports.
     */
    protected boolean checkExtras(Intent intent) {
        if (intent == null) {
            return true;
        }

        // An intent relaunched from recents is only logged; its payload is neither shown nor
        // routed.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) {
            Log.i(TAG, "caught intent from history " + intent);
        } else if (intent.getExtras() != null) {
            Log.d(TAG, " check extras :: " + intent.getExtras());
            String tablinkOrStreamUid = handleExtras(intent);
            if (StringUtils.isEmpty(tablinkOrStreamUid)) {
                Log.d(TAG, "no " + BUNDLE_EXTRA_KEY_TABLINK + " found in extras");
                return true;
            }
            // The "stream" prefix is checked first, so "stream/42" starts the stream with uid
            // "42", while "stream/" alone yields an empty uid and returns false.
            if (StringUtils.startsWith(tablinkOrStreamUid, "stream")) {
                String uid = StringUtils.substringAfter(tablinkOrStreamUid, "stream/");
                if (StringUtils.isEmpty(uid)) {
                    return false;
                }
                return Application.getInstance().startStreamFromNotificationDeeplink(uid);
            } else {
                Log.d(TAG, "jump to tab: " + tablinkOrStreamUid);
                // An http or https link leaves the app through openURLExtern instead of selecting
                // a tab.
                if (StringUtils.startsWith(tablinkOrStreamUid, "http")) {
                    openURLExtern(tablinkOrStreamUid);
                    return true;
                }

                // Any other non-empty value is taken as a tab name.
                tabManagerHelper.tabManager.selectTab(tablinkOrStreamUid);

                return false;
            }
        } else {
            Log.d(TAG, "no extras found " + intent);
        }
        return true;
    }

    /**
     * Opens a given URL in an external App/Browser
     *
     * @param urlString the URL to open
     */
    private void openURLExtern(final String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        startActivity(intent);
    }

    /**
     * Extracts any possible payload from call
     *
     * @param intent Messagebundle, which may contain a tabLink
     * @return a tabLink if found, else empty string
     */
    private String handleExtras(Intent intent){
        // Only a non-empty "payload" string extra is read and parsed as JSON; optString yields an
        // empty string for each missing key. A JSON error, including one from the indented log
        // output, is logged and an empty string is returned.
        try {
            Bundle basBundle = intent.getExtras();
            if (basBundle != null && basBundle.keySet().contains("payload") && StringUtils.isNotEmpty(basBundle.getString("payload"))){
                JSONObject jsonObject = new JSONObject(basBundle.getString("payload"));
                final String tablink = jsonObject.optString("tablink");
                final String message = jsonObject.optString("message");
                final String title = jsonObject.optString("title");

                Log.d(TAG, "handleExtras :: payload = " + (jsonObject.toString(2)));

                // A dialog is considered only when both message and title are present; otherwise
                // the tablink is still returned at the end.
                if (!StringUtils.isEmpty(message) && !StringUtils.isEmpty(title)) {
                    // Foreground with a tablink: the decision dialog is shown without waiting for
                    // a choice, and the tablink is returned below, so checkExtras routes it
                    // straight away; both buttons dismiss the dialog.
                    if (Application.isAppInForeground() && StringUtils.isNotEmpty(tablink)) {
                        String okButtonText = getString(ResourceIds.string.alert_button_ok);
                        String cancelButtonText = getString(ResourceIds.string.alert_button_cancel);
                        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                        }
                                    });
                                }
                                dialog.dismiss();
                            }
                        };
                        DialogHelper.showDecisionDialog(this, title, message, okButtonText, cancelButtonText, onClickListener);

                    } else {
                        // Reached when the app is in the background or the tablink is empty; a
                        // background push with a tablink shows no dialog and is only returned.
                        if (tablink.isEmpty()) {
                            int res_id = ResourceIds.string.push_last_message;
                            // A message without tablink is shown only once; the last shown message is stored on-device
                            if (SettingsHelper.contains(this, getString(res_id)) && SettingsHelper.getString(this, getString(res_id)).equals(message)){
                                // Same text as the stored one: no dialog, and the empty tablink is
                                // returned.
                                return  tablink ;
                            }

                            DialogHelper.showInfoDialog(this, title, message, null);
                            // Stored after showing, so the next payload with this exact message is
                            // skipped, while a different message replaces the stored one.
                            SettingsHelper.set(this, getString(res_id), message);

                        } else {
                            // handled in checkExtras
                            // but return it here for easier handling in checkExtras!
                        }
                    }
                }
                return tablink;
            }
        }catch (JSONException e) {
            android.util.Log.e(TAG, "handleExtras: ");
        }

        return "";
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // The back press is ignored when tabManager.onBackPressed() returns true. Outside the "player" tab,
        // and on channels other than Rockland, back goes to the player tab instead of leaving.
        if (!tabManagerHelper.tabManager.onBackPressed()) {
            if (tabManagerHelper.tabManager.getCurrentTabName().equals("player") || ChannelHelper.isRockland(this)) {
                super.onBackPressed();
            } else {
                tabManagerHelper.tabManager.selectTab("player");
            }
        }
    }

    public abstract void showDetailOverlay(final String tabLink);

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Applied right after super.onCreate and before any subclass sets content, so views
        // inflated later use it; force false keeps attributes the theme already sets.
        getTheme().applyStyle(ResourceIds.style.OptOutEdgeToEdgeEnforcement, false);

        // Created here so the same instance is registered in onResume and unregistered in onPause.
        streamDL = new StreamDataListener();
    }

    @Override
    public void onDataRefresh(@NonNull final String dataKey, @NonNull final DataContainer<TabConfigDataObject> dataContainer) {
        // Tab setup changes views, so it is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only a NEW data state rebuilds the tabs; other states of the container are
                // ignored.
                if (DataContainer.DataState.NEW.equals(dataContainer.getDataState())) {
                    // Read before the refresh so the first setup can be told apart from later
                    // ones: only the first selects the "player" tab here.
                    final boolean tabManagerWasInitialized = tabManagerHelper.isInitialized();

                    tabManagerHelper.refreshTabManagerSetup();

                    if (!tabManagerWasInitialized) {
                        tabManagerHelper.tabManager.selectTab("player");
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Guarded because a subclass may not have assigned tabManagerHelper.
        if (tabManagerHelper != null) {
            tabManagerHelper.clearErrorImages();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");

        // Unregister network state receiver
        unregisterReceiver(Application.getConnectionHelper());
        // Each registration made in onResume is undone here, so this activity is detached from
        // network and data callbacks while paused.
        NetworkConnectionHelper.removeListener(this);

        Application.getInstance().onActivityInBackground();

        Application.getDataManager().unregisterForData(this, "tabconfig");
        Application.getDataManager().unregisterForData(this.streamDL, "stream");
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        // Register network state receiver
        registerReceiver(Application.getConnectionHelper(), Application.getConnectionIntentFilter());
        // Paired with removeListener in onPause; the receiver registered above is unregistered
        // there too.
        NetworkConnectionHelper.addListener(this);

        Application.getInstance().onActivityInForeground();

        // The third argument is passed as true for both keys; initialPlayerSetup runs now when the
        // streams are stored already (a view may have had them synced), else from the stream
        // listener.
        Application.getDataManager().registerForData(this, "tabconfig", true);
        Application.getDataManager().registerForData(this.streamDL, "stream", true);
        initialPlayerSetup();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");

        // The notification permission is requested only while PushUtils reports it was never
        // asked.
        if (!PushUtils.isNotificationPermissionAsked(this)) {
            PushUtils.requestNotificationPermission(this);
        }

        // Bound in onStart and unbound in onStop. initialPlayerSetup does nothing while
        // Player.servicebound is false, so it then runs only on a later stream refresh or resume.
        Player.bind(getApplicationContext());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");

        Player.unbind(getApplicationContext());
    }

    @Override
    public void networkAvailable(){
        Log.i(TAG, "networkAvailable");

        // restart a running live stream if its URL no longer matches the one for the current connection
        if ((Player.getInstance().isPlaying() || Player.getInstance().isPreparing()) && Player.getInstance().dataObject().type() == StreamType.LIVE) {
            // A restart happens only when the playing URI equals neither the URL decorated by
            // CPDHelper nor the plain URL that getStreamURLDependingOnConnectivity gives for the
            // current stream.
            if (!StringUtils.equals(CPDHelper.decorateURL(this,
                            Player.getInstance().getStreamURLDependingOnConnectivity((StreamDataObject) Player.getInstance().dataObject()),
                            Player.getInstance().
                                    dataObject().getStreamKey()),
                            Player.getInstance().
                                    getService().getPlayingMedia().getUri())
                    && !StringUtils.equals(
                            Player.getInstance().
                                    getStreamURLDependingOnConnectivity(
                                            (StreamDataObject) Player.getInstance().
                                                    dataObject()),
                                            Player.getInstance().getService().getPlayingMedia().getUri()))
            {
                // Stopping and then playing restarts the current data object.
                Player.getInstance().
                        stop();
                Player.getInstance().
                        play();
            }
        }
        Log.d(TAG, "ConnectionState: " + NetworkConnectionHelper.checkState(getApplicationContext()));
    }

    @Override
    public void networkUnavailable(){
        // Each lost-connection report from NetworkConnectionHelper opens a new info dialog.
        DialogHelper.showInfoDialog(this, getString(ResourceIds.string.alert_title_no_connection), getString(ResourceIds.string.alert_message_no_connection), null);
    }

    /**
     * Reports the push id to BreakingPush only when the launch intent's URI scheme equals the
     * breaking_push_app_id string resource and the push id extra is present.
     */
    public void onApplicationOpenByDeepLink() {
        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null && data.getScheme() != null && data.getScheme().equals(getString(ResourceIds.string.breaking_push_app_id))) {
                if (intent.hasExtra(BreakingPush.EXTRA_KEY_PUSH_ID)) {
                    String pushId = intent.getStringExtra(BreakingPush.EXTRA_KEY_PUSH_ID);
                    BreakingPush.getInstance().onApplicationOpenByDeepLink(pushId);
                }
            }
        }
    }

    /**
     * Sends the stored "PUSH_ENABLED" setting to FCMRegistrationIdSender; on the SAW channel it
     * also subscribes BreakingPush to "DEF" when enabled, or unsubscribes from everything when
     * disabled.
     */
    public void pushNotification(){
        boolean pushNotificationState = SettingsHelper.getBoolean(getApplicationContext(), "PUSH_ENABLED");
        FCMRegistrationIdSender.setPushNotificationStatus(this, pushNotificationState);

        if (ChannelHelper.isSAW(getApplicationContext())){
            if (!pushNotificationState) {
                BreakingPush.getInstance().unSubscribeAll();
            } else {
                BreakingPush.getInstance().subscribe("DEF");
            }
        }
    }

    public TabManagerHelper getTabManagerHelper() {
        return tabManagerHelper;
    }

    /**
     * On the MusikWelt channel the title and subtitle are fixed texts and the given title goes to
     * the extra field, hidden for "Webradios". Elsewhere an empty title leaves the header as it
     * is; on SAW with API 26 or later the title auto-sizes between 12 and 15 sp in 1 sp steps.
     */
    public void setHeaderTitle (String title){
        if (ChannelHelper.isMusikWelt(this)) {
            ((TextView) findViewById(ResourceIds.id.tv_header_title)).setText("SAW-Musikwelt");
            ((TextView) findViewById(ResourceIds.id.tv_header_sub_title)).setText("Musik wie Du sie magst!");

            if (title.equals("Webradios")) {
                findViewById(ResourceIds.id.tv_header_extra).setVisibility(View.GONE);
            } else {
                findViewById(ResourceIds.id.tv_header_extra).setVisibility(View.VISIBLE);
                ((TextView) findViewById(ResourceIds.id.tv_header_extra)).setText(title);
            }
        }else {
            if (StringUtils.isNotEmpty(title)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ChannelHelper.isSAW(getApplicationContext())) {
                    ((TextView) findViewById(ResourceIds.id.tv_header_title)).setAutoSizeTextTypeUniformWithConfiguration(12, 15, 1, TypedValue.COMPLEX_UNIT_SP);
                }
                ((TextView) findViewById(ResourceIds.id.tv_header_title)).setText(title);
            }
        }
    }

    public void updateHeader() {

    }

    public void hideHeader(boolean hideHeader) {
        if (header != null) {
            if (hideHeader) {
                header.setVisibility(View.GONE);
            } else {
                header.setVisibility(View.VISIBLE);
            }
        }
    }

    public void showBackButton() {
        this.findViewById(ResourceIds.id.btn_back_header).setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the header layout does not shift
     * when it is hidden.
     */
    public void hideBackButton() {
        this.findViewById(ResourceIds.id.btn_back_header).setVisibility(View.INVISIBLE);
    }

    public interface HeaderInfoProvider {
        String getHeaderText();
    }

    public abstract void updateLayout(String tablink);

    /**
     * Points the player at the application's current stream once per activity instance. It needs a
     * bound player service and a current StreamDataObject; when the player is already playing it
     * is left alone, but the setup still counts as done.
     */
    private void initialPlayerSetup() {
        Log.d(TAG, "initialPlayerSetup: activityStart=" + activityStart);
        if (activityStart && Player.servicebound && Player.getInstance() != null) {

            StreamDataObject inputSDO = Application.getInstance().getCurrentStreamDataObject();

            if (inputSDO != null) {
                if (!Player.getInstance().isPlaying()) {
                    // Read on the calling thread and captured by the runnable below.
                    final boolean autoStart = SettingsHelper.getBoolean(MainActivityBase.this, "AUTO_START_STREAM");

                    final MainActivityBase activity = this;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The current stream is read again inside the runnable, so it may
                            // differ from inputSDO if it changed before the runnable ran.
                            Player.getInstance().setDataObject(activity, Application.getInstance().getCurrentStreamDataObject());

                            Player.getInstance().registerForStreamError(new OnStreamError() {
                                @Override
                                public void onStreamError(PlayableDataObject data, String message, Throwable cause) {
                                    // nothing to do
                                }

                                @Override
                                public void onStreamStartFailed(PlayableDataObject data) {
                                    // A failed start is recorded in Player as a pending play.
                                    Player.getInstance().setPendingPlay();
                                }
                            }, Application.getInstance().getCurrentStreamDataObject());

                            // Playback starts only when the "AUTO_START_STREAM" setting is on;
                            // otherwise the stream is only set.
                            if (autoStart) {
                                Player.getInstance().dataObject().play(MainActivityBase.this);
                            }
                        }
                    });

                }
                // Cleared even when the player was already playing, so later calls skip setup.
                activityStart = false;
            }
        }
    }

    /**
     * Any refresh of the "stream" key, whatever its data state, reruns initialPlayerSetup; after
     * the first success that call returns at once.
     */
    private class StreamDataListener implements DataManager.IDataListener<StreamDataObject> {

        @Override
        public void onDataRefresh(@NonNull String dataKey, @NonNull DataContainer<StreamDataObject> dataContainer) {
            initialPlayerSetup();
        }
    }
}
