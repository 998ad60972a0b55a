package com.pelrivo.android.saw.library.util;

import text.StringUtils;
import sdk.SdkState;
import config.PropertyKey;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.activity.MainActivity;
import com.pelrivo.android.saw.library.mediaplayer.Player;
import com.pelrivo.android.saw.library.mediaplayer.data.PlayableDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.PodcastEpisodeDataObject;
import com.pelrivo.android.saw.library.mediaplayer.data.StreamDataObject;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamError;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStart;
import com.pelrivo.android.saw.library.mediaplayer.listener.interfaces.OnStreamStop;
import com.pelrivo.android.saw.library.tracking.EnumKonsoleEvents;
import com.pelrivo.android.saw.library.tracking.KonsoleEvents;
import com.pelrivo.android.saw.library.util.tracking.cpd.CPDHelper;
import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.ConfigurationManager;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;

/**
 * Process-wide singleton that forwards player stream events to Firebase, the Konsole event
 * endpoint and the 1+X SDK, and keeps the listening counters and eMetriq segments as instance
 * state.
 */
public class TrackingHelper
{


    private static final String TAG = TrackingHelper.class.getSimpleName();


    private static final String OP_TAG = "OP-Track ";


    /**
     * Shared preferences key for emetriq segments
     */
    public final static String EMETRIQ_SEGMENTS_STRING = "crossplan.emetriq.segments";

    /**
     * Shared preferences key for emetriq TC String
     */
    public final static String EMETRIQ_TCF_STRING = "crossplan.emetriq.tcstring";

    /**
     * Identifier string of Usercentrics TC String from shared preferences.
     */
    private final static String USERCENTRICS_KEY_TCSTRING = "IABTCF_TCString";

    /**
     * TrackingHelper private instance.
     */
    private static TrackingHelper mInstance;

    /**
     * Firebase
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Namespace "Detail"
     */
    public static final String TRACKING_DETAIL = "::detail::";

    /**
     * OnStreamStart event listener.
     */
    private OnStreamStart onStreamStart = new OnStreamStart()
    {
        @Override
        public void onStreamStart(PlayableDataObject playableDataObject)
        {
            if (Application.getInstance().getAppContext () != null && playableDataObject != null && StringUtils.isNotEmpty(playableDataObject.getName()))
            {
                trackStreamStart(Application.getInstance().getAppContext (), playableDataObject);
                trackKonsoleEvent(Application.getInstance().getAppContext (), EnumKonsoleEvents.STREAM_START);
            }

        }
    };

    /**
     * OnStreamStop event listener.
     */
    private OnStreamStop onStreamStop = new OnStreamStop()
    {
        @Override
        public void onStreamStopped(PlayableDataObject playableDataObject, boolean completed)
        {
            if (Application.getInstance().getAppContext () != null && playableDataObject != null && StringUtils.isNotEmpty(playableDataObject.getName()))
            {
                trackStreamStop(Application.getInstance().getAppContext (), playableDataObject.getName());
            }
        }
    };
    /**
     * OnStreamError event listener.
     */
    private OnStreamError onStreamError = new OnStreamError()
    {
        @Override
        public void onStreamStartFailed(PlayableDataObject playableDataObject) {

        }

        @Override
        public void onStreamError(PlayableDataObject playableDataObject, String message, Throwable throwable)
        {
            if (Application.getInstance().getAppContext () != null && playableDataObject != null && StringUtils.isNotEmpty(playableDataObject.getName()))
            {
                trackStreamStop(Application.getInstance().getAppContext (), playableDataObject.getName());
            }
        }
    };

    /**
     * Listened time for stream tracking.
     */
    private int listenedTimeStream = 0;

    /**
     * Listened time for podcast tracking.
     */
    private int listenedTimePodcast = 0;

    /**
     * Handler to trigger 1+X tracking calls for AOD and Stream.
     */
    private final Handler sendStreamTracking = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            // The heartbeat only reschedules itself through the track methods. If the player has
            // stopped, or the object type has changed to something else, nothing is posted and the
            // loop ends here.
            if (Player.getInstance().isPlaying() && Player.getInstance().dataObject() instanceof StreamDataObject) {
                dispatchStreamStart(TrackingHelper.this, Application.getInstance().getAppContext(), (StreamDataObject) Player.getInstance().dataObject(), true);

            } else if (Player.getInstance().isPlaying() && Player.getInstance().dataObject() instanceof PodcastEpisodeDataObject) {
                dispatchPodcastStart(TrackingHelper.this, Application.getInstance().getAppContext(), (PodcastEpisodeDataObject) Player.getInstance().dataObject(), true);

            }
        }
    };

    /**
     * Static trampoline so the handler can reach the private podcast tracker on this instance. The
     * heartbeat flag is a boxed Boolean; passing null would throw when it is unboxed.
     */
    static void dispatchPodcastStart(TrackingHelper object, Context context, PodcastEpisodeDataObject episode, Boolean heartbeat) {
        object.trackPodcastStart1PlusX(context, episode, heartbeat);
    }

    static void dispatchStreamStart(TrackingHelper object, Context context, StreamDataObject stream, Boolean heartbeat) {
        object.trackStreamStart1PlusX(context, stream, heartbeat);
    }

    /**
     * Current hour
     */
    private int currentHour;
    /** Next hour **/
    private int nextHour;

    private String deviceKey = "";

    private String eMetriqSegments = "";


    /**
     * Private constructor to initialize Firebase Analytics and register
     * the stream listeners at the player.
     *
     * @param context Custom Android {@link Context} of SAW application
     */
    private TrackingHelper(Context context) {
        // Initialize Firebase
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Register stream events to Player
        Player.getInstance().registerForStreamStart(onStreamStart, null);
        // The listeners are registered once per instance and never unregistered. Creating a second
        // instance would make every event tracked twice.
        Player.getInstance().registerForStreamStop(onStreamStop, null);
        Player.getInstance().registerForStreamError(onStreamError, null);
        // get push device key to create Ope alt user ID
        deviceKey = ConfigurationManager.getInstance().getDeviceKey();
        // Load current segments to apply to cross-domain profiling
        eMetriqSegments = SettingsHelper.getString(context, EMETRIQ_SEGMENTS_STRING, "");
    }

    /**
     * Returns the current instance of TrackingHelper if already exists; otherwise
     * creates a new instance.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @return Instance of {@link TrackingHelper}
     */
    public static TrackingHelper getInstance(Context context)
    {
        // Not synchronized, so the first call must happen on one thread. Only the first context is
        // kept, and later contexts are ignored.
        if (mInstance == null)
        {
            mInstance = new TrackingHelper(context);
        }
        return mInstance;
    }

    /**
     * Returns device key used for app push.
     *
     * @return {@link String} containing the device key.
     */
    private String getPushDeviceKey() {
        // The key may be unavailable at construction time, so it is fetched again lazily. The
        // payload builders read the deviceKey field directly, though, so they can still send
        // "uuid:" followed by an empty key.
        if (deviceKey == null || deviceKey.isBlank()) {
            deviceKey = ConfigurationManager.getInstance().getDeviceKey();
        }
        return deviceKey;
    }


    /**
     * Creates map including common payload parameters used for app start and page load calls.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @return {@link Map} of type {@link String}, {@link Object}
     */
    private Map<String, Object> getCommonPayloadForAppStartAndPageLoad(Context context) {
        Log.d(TAG, OP_TAG + "getCustomPayloadForAppStartAndPageLoad");
        Map<String, Object> customPayload = new HashMap<>();
        // Retrieve screen width and height pixels values
        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
        // Device data
        customPayload.put("tech_device_name", "Android " + Build.MANUFACTURER);
        customPayload.put("tech_device_version", "Android " + Build.VERSION.SDK_INT);
        customPayload.put("tech_device_os", "Android");
        customPayload.put("tech_device_screen_resolution", screenWidth + "x" + screenHeight);
        // Ope alt user IDs
        customPayload.put("ope_alt_user_ids", "uuid:" + deviceKey);
        // adswizz id
        String user_id = CPDHelper.getUserId(context);
        customPayload.put("id_adswizz", user_id);
        // emetriq segments, see updateEmetriqSegments(Context, String)
        customPayload.put("partner_emetriq_segments_app", eMetriqSegments);
        return customPayload;
    }

    /**
     * Creates map including payload parameters used for app start calls.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @return {@link Map} of type {@link String}, {@link Object}
     */
    private Map<String, Object> getCustomPayloadForAppStart(Context context) {
        Log.d(TAG, OP_TAG + "getCustomPayloadForAppStart");
        Map<String, Object> customPayload = new HashMap<>();
        // app start data
        customPayload.put("cpd_pubid", context.getResources().getString(R.string.crossplan_config_id));
        customPayload.put("site_content_domain", context.getResources().getString(R.string.cpd_kpa_domain));
        // add common data for app start and page load
        customPayload.putAll(getCommonPayloadForAppStartAndPageLoad(context));
        return customPayload;
    }

    /**
     * Creates map including payload parameters used for page load calls.
     *
     *
     * @param context Custom Android {@link Context} of SAW application
     * @return {@link Map} of type {@link String}, {@link Object}
     */
    private Map<String, Object> getCustomPayloadForPageLoad(Context context) {
        Log.d(TAG, OP_TAG + "getCustomPayloadForPageLoad");
        Map<String, Object> customPayload = new HashMap<>();
        // add common data for app start and page load
        customPayload.putAll(getCommonPayloadForAppStartAndPageLoad(context));
        return customPayload;
    }


    /**
     * Initialize TrackingHelper.
     *
     * @param context Custom Android {@link Context} of SAW application
     */
    public void init(Context context)
    {
        Log.d(TAG, "init");
        // Check TC String
        String tcString = getUsercentricsKeyTcstring(context);
        // With no consent string stored, no segment request is made and any earlier segments stay
        // in use.
        if (!StringUtils.isEmpty(tcString)) {
            // No segments stored yet, fetch them
            if (StringUtils.isEmpty(eMetriqSegments)) {
                // The early return skips the consent comparison. That is fine because a fresh
                // fetch also stores the current TC string.
                updateEmetriqSegments(context, tcString);
                return;
            }
            // Check if the user consent has changed
            if (!StringUtils.equals(tcString, SettingsHelper.getString(context, EMETRIQ_TCF_STRING, ""))) {
                updateEmetriqSegments(context, tcString);
            }
        }
    }

    /**
     * Tracks new app start.
     *
     * @param context Custom Android {@link Context} of SAW application
     */
    public void trackAppStart1PlusX(Context context) {
        Log.d(TAG, OP_TAG + "trackAppStart1PlusX");
        // Initialized
        if (!SdkState.isInitialized()) {
            Log.e(TAG, "trackAppStart1PlusX :: Ope is not initialized");
            return;
        }
        // Check if initialized & consent provided
        if (SdkState.isEnabled() && SdkState.canTrack()) {
            // We need to send an event to track app foreground by the user.
            // Item URI: app-start:open
            final String ITEM_URI = "app-start:open";
            Map<String, Object> opePayload = new HashMap<>();
            opePayload.put(PropertyKey.ITEM_URI, ITEM_URI);
            Log.d(TAG, OP_TAG + "trackAppStart1PlusX :: Item URI = " + ITEM_URI);

            Map<String, Object> customPayload = getCustomPayloadForAppStart(context);
            Log.d(TAG, OP_TAG + "trackAppStart1PlusX :: Custom Payload = " + JsonUtils.mapToJSON(customPayload));
            SdkState.sendEvent("init", opePayload, customPayload, true);
        } else {
            Log.e(TAG, "trackAppStart1PlusX :: Ope is not enabled or cannot track!");
        }
    }

    /**
     * Tracks a Firebase event with given category, action and label.
     *
     * @param context  Custom Android {@link Context} of SAW application
     * @param category Event category
     * @param action   Event action
     * @param label    Event label
     */
    public void trackEvent(Context context, String category, String action, String label)
    {
        if (mFirebaseAnalytics != null)
        {
            Bundle bundle = new Bundle();
            bundle.putString("category", category);
            bundle.putString("action", action);
            bundle.putString("label", label);
            mFirebaseAnalytics.logEvent("select_content", bundle);
        }
    }

    /**
     * Tracks specific form data
     * @param context {@link Context} of SAW application
     * @param subscriptionType {@link String} containing the subscription type text
     * @param fullName user {@link String}
     * @param emailAddress user {@link String}
     * @param phoneNumber user {@link String}
     * @param city user {@link String} (optional)
     */
    public void trackForm1PlusX(Context context, String subscriptionType, String fullName, String emailAddress, String phoneNumber, String city)
    {
        Log.d(TAG, OP_TAG + "trackForm1PlusX");
        // Initialized
        if (!SdkState.isInitialized()) {
            Log.e(TAG, "trackForm1PlusX :: Ope is not initialized");
            return;
        }
        // Check if initialized & consent provided
        if (SdkState.isEnabled() && SdkState.canTrack()) {
            Map<String, Object> opePayload = new HashMap<>();
            String ITEM_URI = context.getResources().getString(R.string.cpd_item_uri_prefix);
            ITEM_URI += ":form";
            opePayload.put(PropertyKey.ITEM_URI, ITEM_URI);
            // customPayload
            Map<String, Object> customPayload = new HashMap<>();
            // city data
            if (city != null && !city.isEmpty())
            {
                customPayload.put("form_declared_city", city);
            }
            // Email
            customPayload.put("form_declared_email", emailAddress);
            // Full name
            customPayload.put("form_declared_name", fullName);
            // Phone number
            customPayload.put("form_declared_phone", phoneNumber);
            // Form taxonomy
            String content_name = context.getResources().getString(R.string.cpd_kpa_domain) + " " + subscriptionType;
            customPayload.put("form_content_name", content_name);
            // Ope alt user IDs
            customPayload.put("ope_alt_user_ids", "uuid:" + deviceKey);

            // send event
            SdkState.sendEvent("init", opePayload, customPayload, true);
            Log.d(TAG, "trackForm1PlusX: " + customPayload);

        } else {
            Log.e(TAG, "trackForm1PlusX :: Ope is not enabled or cannot track!");
        }
    }

    /**
     * Tracks a Konsole event.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @param event   {@link EnumKonsoleEvents} value of which event to track
     */
    public void trackKonsoleEvent(Context context, EnumKonsoleEvents event)
    {
        if (!ChannelHelper.isSAW(context))
            return;
        Map<String, String> params = new HashMap<String, String>();
        String konsoleTrackingUrl = context.getString(R.string.konsole_tracking_url);
        String dk = BreakingPush.getInstance().getConfiguration("dk");

        // Without a device key the event is dropped. It is not queued or retried later.
        if(StringUtils.isEmpty(dk))
        {
            Log.e(TAG,"trackKonsoleEvent: Device key is empty. Cant send konsole event ->"+event.name());
            return;
        }

        // Basic params
        params.put("e", event.getValue());
        params.put("dk", dk);
        KonsoleEvents.getInstance().trackEvent(konsoleTrackingUrl, params);
    }

    /**
     * Tracks a new page load event.
     *
     * @param context  Custom Android {@link Context} of SAW application
     * @param pageType Type of the page
     * @param pageId   ID of the page, may be null
     */
    public void trackPageLoad1PlusX(Context context, String pageType, String pageId) {
        Log.d(TAG, OP_TAG + "trackPageLoad1PlusX :: pageType = " + pageType + ", pageId = " + pageId);
        // Initialized
        if (!SdkState.isInitialized()) {
            Log.e(TAG, "trackPageLoad1PlusX :: Ope is not initialized");
            return;
        }
        // Check if initialized & consent provided
        if (SdkState.isEnabled() && SdkState.canTrack()) {
            Map<String, Object> opePayload = new HashMap<>();
            // Check if page ID is present
            String itemURI = (pageId != null) ? pageType + ":" + pageId : pageType;
            opePayload.put(PropertyKey.ITEM_URI, itemURI);
            Log.d(TAG, OP_TAG + "trackPageLoad1PlusX :: Item URI = " + itemURI);

            Map<String, Object> customPayload = getCustomPayloadForPageLoad(context);
            Log.d(TAG, OP_TAG + "trackPageLoad1PlusX :: Custom Payload = " + JsonUtils.mapToJSON(customPayload));
            SdkState.sendPageEvent("init", opePayload, customPayload, true);
        } else {
            Log.e(TAG, "trackPageLoad1PlusX :: Ope is not enabled or cannot track!");
        }
    }

    /**
     * Sets the screen name for Firebase Analytics tracking.
     *
     * @param context    Custom Android {@link Context} of SAW application
     * @param screenName Screen name to be tracked
     */
    public void trackScreen(final Context context, final String screenName, String category)
    {
        Log.i(TAG, "Setting screen name: " + screenName);
        // Screen names are only set when given a MainActivity, because setCurrentScreen needs an
        // Activity and has to run on the UI thread. Other contexts are silently ignored. The
        // category argument is unused.
        if (mFirebaseAnalytics != null && context instanceof MainActivity)
        {
            ((MainActivity) context).runOnUiThread(
                    () -> mFirebaseAnalytics.setCurrentScreen((MainActivity) context, screenName, null));
        }
    }

    /**
     * Tracks stream start event for 1+X and Firebase tracking.
     *
     * @param context        Custom Android {@link Context} of SAW application
     * @param playableObject Stream to be tracked
     */
    public void trackStreamStart(Context context, PlayableDataObject playableObject) {
        Log.v(TAG, "Stream Log for " + playableObject.getName());
        boolean isStream = playableObject instanceof StreamDataObject;
        if (isStream) {
            trackStreamStart1PlusX(context, (StreamDataObject) playableObject, false);
        } else if (playableObject instanceof PodcastEpisodeDataObject) {
            trackPodcastStart1PlusX(context, (PodcastEpisodeDataObject) playableObject, false);
        }

        // Firebase gets stream_start only for live streams on the SAW channel. Podcast episodes
        // are tracked through 1+X only.
        if (mFirebaseAnalytics != null && ChannelHelper.isSAW(context) && isStream)
        {
            Bundle bundle = new Bundle();
            bundle.putString("channel", playableObject.getName());
            mFirebaseAnalytics.logEvent("stream_start", bundle);
        }

    }
    /**
     * Tracks stream start event for 1+X tracking calls.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @param streamDataObject Stream to be tracked
     * @param heartbeat        {@link Boolean} value indicating whether the activity was performed by the user
     *                         {@code true} not triggered by the user or {@code false} if the activity was
     *                         performed by the user
     */
    private void trackStreamStart1PlusX(Context context, StreamDataObject streamDataObject, Boolean heartbeat) {
        Log.d(TAG, OP_TAG + "trackStreamStart1PlusX");
        // Initialized
        if (!SdkState.isInitialized()) {
            Log.e(TAG, "trackStreamStart1PlusX :: Ope is not initialized");
            return;
        }
        // Check if initialized & consent provided
        if (SdkState.isEnabled() && SdkState.canTrack()) {
            Map<String, Object> customPayload = new HashMap<>();
            Map<String, Object> opePayload = new HashMap<>();
            // Stream item URI
            String streamURI = streamDataObject.getLink();
            opePayload.put(PropertyKey.ITEM_URI, streamURI);
            // Ope alt user IDs
            customPayload.put("ope_alt_user_ids", "uuid:" + deviceKey);
            // Listened time
            if (!heartbeat) {
                // Reset time and set current hour
                currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // At 23 o'clock this gives "23-24", not "23-0".
                nextHour = currentHour + 1;
                listenedTimeStream = 0;
            } else {
                // Increase listened time
                listenedTimeStream += 10;
                customPayload.put("stream_content_played", listenedTimeStream);

            }
            // Stream taxonomy
            String format = context.getResources().getString(R.string.cpd_kpa_stream_name);
            // The same resource format string is used for both name and id, so both carry the same
            // prefix and suffix around different values.
            String stream_content_name = String.format(format, streamDataObject.getShortName());
            String stream_content_id = String.format(format, streamDataObject.getStreamKey());
            customPayload.put("stream_content_name", stream_content_name);
            customPayload.put("stream_content_id", stream_content_id);
            customPayload.put("stream_content_listening_hour", currentHour + "-" + nextHour);
            // This checks the player's current object, not streamDataObject. The IAB fields are
            // sent only while the player holds some object.
            if (Player.getInstance().dataObject() != null) {
                customPayload.put("stream_taxonomy_IAB_name", streamDataObject.getCpTier2());
                customPayload.put("stream_taxonomy_IAB_id", streamDataObject.getCpUID());
            }

            Log.d(TAG, OP_TAG + "trackStreamStart1PlusX :: Ope Payload = " + opePayload);
            Log.d(TAG, OP_TAG + "trackStreamStart1PlusX :: Custom Payload = " + JsonUtils.mapToJSON(customPayload));
            SdkState.sendEvent("streamPlay", opePayload, customPayload, true);

            // Start heartbeat for 1+X calls, 1 call every 10 minutes
            sendStreamTracking.removeMessages(1);
            // 60 * 10000 ms is 600000 ms, ten minutes. Each heartbeat adds 10 to
            // listenedTimeStream, so that value counts minutes listened: 10, 20, 30 and so on.
            sendStreamTracking.sendEmptyMessageDelayed(1, 60 * 10000);

        } else {
            Log.e(TAG, "trackStreamStart1PlusX :: Ope is not enabled or cannot track!");
        }
    }

    /**
     * Tracks podcast episode start event for 1+X tracking calls.
     *
     * @param context          Custom Android {@link Context} of SAW application
     * @param episodeDataObject Episode to be tracked
     * @param heartbeat        {@link Boolean} value indicating whether the activity was performed by the user
     *                         {@code true} not triggered by the user or {@code false} if the activity was
     *                         performed by the user
     */
    private void trackPodcastStart1PlusX(Context context, PodcastEpisodeDataObject episodeDataObject, Boolean heartbeat) {
        Log.d(TAG, OP_TAG + "trackStreamStart1PlusX");
        // Initialized
        if (!SdkState.isInitialized()) {
            Log.e(TAG, "trackStreamStart1PlusX :: Ope is not initialized");
            return;
        }
        // Check if initialized & consent provided
        if (SdkState.isEnabled() && SdkState.canTrack()) {
            Map<String, Object> opePayload = new HashMap<>();
            opePayload.put(PropertyKey.ITEM_URI, episodeDataObject.getUrl());
            Map<String, Object> customPayload = new HashMap<>();
            // Ope alt user IDs
            customPayload.put("ope_alt_user_ids", "uuid:" + deviceKey);
            // Listened time
            if (heartbeat) {
                // Increase listened time
                listenedTimePodcast += 2;
                customPayload.put("podcast_content_played", listenedTimePodcast);
            } else {
                // Reset time and set current hour
                currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                nextHour = currentHour + 1;
                listenedTimePodcast = 0;
            }
            customPayload.put("podcast_content_listening_hour", currentHour + "-" + nextHour);
            // Podcast taxonomy
            BaseDataObject parent = episodeDataObject.parent();
            if (parent instanceof PodcastDataObject) {
                PodcastDataObject podcastDataObject = (PodcastDataObject) parent;
                customPayload.put("podcast_content_series_name", podcastDataObject.getName());
                customPayload.put("podcast_content_series_id", podcastDataObject.dataKey());
            } else {
                customPayload.put("podcast_content_series_name", episodeDataObject.getKey());
                customPayload.put("podcast_content_series_id", episodeDataObject.getParentGroup());
            }
            customPayload.put("podcast_content_episode_id", episodeDataObject.id());
            customPayload.put("podcast_content_episode_name", episodeDataObject.getTitle());

            SdkState.sendEvent("aodPlay", opePayload, customPayload, true);
            Log.d(TAG, OP_TAG + "trackPodcastStart1PlusX :: Ope Payload = " + opePayload);
            Log.d(TAG, OP_TAG + "trackPodcastStart1PlusX :: Custom Payload = " + JsonUtils.mapToJSON(customPayload));

            // Start heartbeat for 1+X calls, 1 call every 2 minutes
            this.sendStreamTracking.removeMessages(1);
            // 60 * 2000 ms is 120000 ms, two minutes, which matches the +2 step of
            // listenedTimePodcast. Both stream and podcast use message code 1, so the call above
            // cancels whichever heartbeat is pending.
            this.sendStreamTracking.sendEmptyMessageDelayed(1, 60 * 2000);


        } else {
            Log.e(TAG, "trackStreamStart1PlusX :: Ope is not enabled or cannot track!");
        }
    }

    /**
     * Resets the listened times and stops the 1+X heartbeat after a stream stop.
     *
     * @param context     Custom Android {@link Context} of SAW application
     * @param channelName Stream that was stopped
     */
    public void trackStreamStop(Context context, String channelName)
    {
        // stop heartbeat
        listenedTimeStream = 0;
        listenedTimePodcast = 0;
        // A null token removes every pending message and callback, which ends both the stream and
        // the podcast heartbeats.
        this.sendStreamTracking.removeCallbacksAndMessages(null);

        if (ChannelHelper.isSAW(context))
        {
            if (StringUtils.isNotEmpty(channelName))
            {

            }
        }
    }

    /**
     * Checks for changes on TC String from Usercentrics
     * and updates eMetriq segments if necessary.
     *
     * @param context Custom Android {@link Context} of SAW application
     */
    public void checkForTcStringChange(Context context) {
        Log.d(TAG, "checkForTcStringChange");
        String tcString = getUsercentricsKeyTcstring(context);
        // An empty current TC string still counts as a change here. updateEmetriqSegments then
        // returns early, so the stored segments are kept.
        if (!StringUtils.equals(tcString, SettingsHelper.getString(context, EMETRIQ_TCF_STRING, ""))) {
            Log.w(TAG, "TC String may have changed, update eMetriq segments now!");
            updateEmetriqSegments(context, tcString);
        }
    }

    /**
     * Get TC String from Usercentrics.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @return Usercentrics TC String
     */
    public String getUsercentricsKeyTcstring(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // An empty string is returned when no consent has been stored yet.
        return sp.getString(USERCENTRICS_KEY_TCSTRING, "");
    }

    /**
     * Retrieves and updates eMetriq segments using the TCString included in the user consent dialog.
     *
     * @param context Custom Android {@link Context} of SAW application
     * @param tcString {@link String}: User TCString
     */
    public void updateEmetriqSegments(final Context context, String tcString) {
        Log.d(TAG, "updateEmetriqSegments");
        if (StringUtils.isEmpty(tcString)) {
            Log.w(TAG, "Cannot update eMetriq segments -> TCString is null/empty!");
            return;
        }

        final String packageName = context.getApplicationContext().getPackageName();
        // This is a blocking network call, so it runs on a background executor. The
        // eMetriqSegments field is written from that thread without synchronization.
        AsyncTask.execute(() -> {
            try {
                // The advertising ID may be null if the user has limited ad tracking. The query
                // parameter is then added without a value.
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                String advertisingId = adInfo.getId();
                // Build url
                HttpUrl url = HttpUrl.parse("https://aps.xplosion.de/data").newBuilder()
                        .addQueryParameter("sid", "YOUR_EMETRIQ_SID")
                        .addQueryParameter("device_id", advertisingId)
                        .addQueryParameter("os", "android")
                        .addQueryParameter("app_id", packageName)
                        .addQueryParameter("keywords", "radio")
                        .addQueryParameter("gdpr_consent", tcString)
                        .build();
                // Build request
                Request request = new Request.Builder()
                        .url(url)
                        .get()
                        .build();
                // Create client and trigger request
                OkHttpClient client = new OkHttpClient.Builder().build();
                Call call = client.newCall(request);
                try (Response response = call.execute()) {
                    Log.d(TAG, "Fetched eMetriq segments, response :: " + response.code());
                    // read response
                    ResponseBody responseBody = response.body();
                    // On a non-2xx response or an empty body, neither the segments nor the TC
                    // string is saved. The next consent check will try again.
                    if (response.isSuccessful() && responseBody != null) {
                        String body = responseBody.string();
                        Log.d(TAG, "Fetched eMetriq segments :: " + body);
                        // Create a JSON array from the raw response and build a comma separated String
                        JSONArray jsonArray = new JSONArray(body);
                        String segments = "";
                        // This joins the array into one string; for example, ["a","b"] becomes
                        // "a,b". An element that is itself an empty string does not get a leading
                        // comma.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            if (StringUtils.isEmpty(segments)) {
                                segments += jsonArray.optString(i);
                            } else {
                                segments += "," + jsonArray.optString(i);
                            }
                        }
                        // Update the segments
                        eMetriqSegments = segments;
                        // Save to settings
                        SettingsHelper.set(context, EMETRIQ_SEGMENTS_STRING, segments);
                        // The TC string is saved only after the segments, and only on success.
                        // This is what lets init and checkForTcStringChange detect that the data
                        // is out of date.
                        SettingsHelper.set(context, EMETRIQ_TCF_STRING, tcString);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }


}
