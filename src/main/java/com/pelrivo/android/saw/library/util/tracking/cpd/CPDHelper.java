/*
 * Keeps an advertising-ID-based user id and a list of audience segments in settings, and adds them
 * to stream URLs as query parameters. setUserId reads the advertising ID on a background thread,
 * stores it, and then calls setSegments, which fetches segments from a targeting endpoint and
 * stores them as comma-separated text. decorateURL reads these stored values synchronously, so a
 * URL built before both background tasks finish has no listener id and no segments. The class also
 * holds event and attribute-name constants for CPD tracking.
 */
package com.pelrivo.android.saw.library.util.tracking.cpd;

import text.StringUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelrivo.android.library.util.SettingsHelper;
import com.pelrivo.android.saw.library.Application;
import com.pelrivo.android.saw.library.interfaces.UserCentricsInterface;
import com.pelrivo.android.saw.library.util.TrackingHelper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CPDHelper {

    public static final String CPD_PUBID              = "cpd_pubid";
    public static final String KRUX_CONSENT_NAME      = "1plusX AG";
    /**
     * Settings key for the consent flag that CPDPageViewParameter turns into the "1" or "0"
     * consent values.
     */
    public static final String PREF_KRUX_CONSENT      = "pref_salesforce_consent_status";

    /**
     * Each key already ends in "=", so values are appended right after it with no separator.
     */
    private static final String ADSWIZZ_KEY_GDPR       = "aw_0_req.gdpr=";
    private static final String ADSWIZZ_KEY_USERCONSENT = "aw_0_req.userConsent=";
    private static final String ADSWIZZ_KEY_USERCONSENT_1PLUSX = "aw_0_req.userConsentV2=";
    private static final String ADSWIZZ_KEY_LISTENER_ID = "listenerId=";
    private static final String DMP_KEY_PLAYER_ID       = "aw_0_1st.playerid=";   //Player id params used by CPD
    private static final String DMP_KEY_1PLUSX_SEGMENTS = "aw_0_1st.1plusxAudience=";
    private static final String PREF_KEY_KRUX_SEGMENTS  = "krux_segments";
    private static final String PREF_KEY_KRUX_UID       = "krux_uid";

    private static final String TAG = CPDHelper.class.getSimpleName();
    /**
     * Gson maps a JSON array held under an Object value to a List, which is why setSegments gets
     * list text with square brackets from the "s" entry.
     */
    static Map<String, Object> JSONToMap(String body) {
        return new Gson().fromJson(body, new TypeToken<HashMap<String, Object>>(){}.getType());
    }

    public static final String CPD_PODCAST_PLAY                 = "aodPlay";
    public static final String CPD_PODCAST_CONTENT_PLAYED       = "podcast_content_played";
    public static final String CPD_PODCAST_CONTENT_LISTENING_HOUR = "podcast_content_listening_hour";
    public static final String CPD_PODCAST_CONTENT_EPISODE_ID   = "podcast_content_episode_id";
    public static final String CPD_PODCAST_CONTENT_EPISODE_NAME = "podcast_content_episode_name";
    public static final String CPD_PODCAST_CONTENT_SERIES_ID    = "podcast_content_series_id";
    public static final String CPD_PODCAST_CONTENT_SERIES_NAME  = "podcast_content_series_name";

    public static final String CPD_STREAM_PLAY                  = "streamPlay";
    public static final String CPD_STREAM_CONTENT_PLAYED        = "stream_content_played";
    public static final String CPD_STREAM_CONTENT_LISTENING_HOUR = "stream_content_listening_hour";
    public static final String CPD_STREAM_CONTENT_NAME          = "stream_content_name";
    public static final String CPD_STREAM_CONTENT_ID            = "stream_content_id";
    public static final String CPD_STREAM_TAXONOMY_IAB_NAME     = "stream_taxonomy_IAB_name";
    public static final String CPD_STREAM_TAXONOMY_IAB_ID       = "stream_taxonomy_IAB_id";

    /**
     * All three constants share the value "init", so they cannot be told apart by value;
     * CPDPageViewParameter returns CPD_APP_START for CPD_SEND.
     */
    public static final String CPD_APP_START                    = "init";
    public static final String CPD_FORM_SUBMISSION              = "init";
    public static final String CPD_CONTENT_PAGE_LOADED          = "init";

    public static final String CPD_SITE_CONTENT_DOMAIN      = "site_content_domain";
    public static final String CPD_TECH_DEVICE_OS           = "tech_device_os";
    public static final String CPD_TECH_DEVICE_NAME         = "tech_device_name";
    public static final String CPD_TECH_DEVICE_VERSION      = "tech_device_version";
    public static final String CPD_TECH_DEVICE_SCREEN_RESOLUTION = "tech_device_screen_resolution";
    public static final String CPD_FORM_CONTENT_NAME        = "form_content_name";
    public static final String CPD_FORM_DECLARED_NAME       = "form_declared_name";
    public static final String CPD_FORM_DECLARED_CITY       = "form_declared_city";
    public static final String CPD_FORM_DECLARED_PHONE      = "form_declared_phone";
    public static final String CPD_FORM_DECLARED_EMAIL      = "form_declared_email";
    public static final String CPD_OPE_ALT_USER_IDS         = "ope_alt_user_ids";
    public static final String CPD_EMETRIQ_PARTNER_SEGMENTS = "partner_emetriq_segments_app";
    public static final String CPD_ID_ADSWIZZ               = "id_adswizz";

    /**
     * Counts comma-separated pieces of the stored segments. Empty gives "0", text with no comma
     * gives "1", and "x, y, z" gives "3".
     */
    static String getSegmentsLength(Context context) {
        String segments = getSegments(context);

        if (StringUtils.isEmpty(segments)) {
            return "0";
        }

        String[] segmentsArray = segments.split(",");

        return String.valueOf(segmentsArray.length);
    }

    /**
     * Returns "" until setUserId has stored an advertising ID.
     */
    public static String getUserId(Context context) {
        return SettingsHelper.getString(context, PREF_KEY_KRUX_UID, "");
    }

    public static void setUserId(Context context, OkHttpClient client) {

        // AsyncTask.execute queues the work on AsyncTask's serial executor. The advertising-ID
        // lookup must not run on the main thread. If it throws, the error is logged and no id or
        // segments are stored.
        AsyncTask.execute(() -> {
            try {
                final AdvertisingIdClient.Info gaidInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                final String adId = gaidInfo.getId();

                SettingsHelper.set(context, PREF_KEY_KRUX_UID, adId);

                // The advertising ID doubles as the cpid in the segment lookup; setSegments queues
                // its own task, which runs after this one.
                setSegments(context, client, adId);

            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        });
    }

    public static void setSegments(Context context, OkHttpClient client, String adswizz) {
        AsyncTask.execute(() -> {
            // The id is the cpid, and the idSpace is always the CPD_ID_ADSWIZZ constant.
            // HttpUrl.parse returns null for text it cannot parse, and then nothing is fetched or
            // stored.
            HttpUrl httpUrl = HttpUrl.parse(String.format("https://crossplan.profiles.tagger.opecloud.com/v1/targeting?cpid=%s&idSpace=%s", adswizz, CPD_ID_ADSWIZZ));

            if (httpUrl == null) {
                return;
            }

            Request request = new Request.Builder()
                    .url(httpUrl.url())
                    .build();

            try {
                // execute() blocks, which is acceptable only because this runs on the background
                // executor. A non-success status closes the response and leaves any segments
                // stored earlier in place.
                final Response response = client.newCall(request).execute();

                if(!response.isSuccessful()) {
                    response.close();
                    return;
                }

                final ResponseBody responseBody = response.body();
                // A null body counts as empty, so it too keeps the earlier segments.
                final String body = responseBody != null ? responseBody.string() : "";

                if (StringUtils.isEmpty(body)) {
                    response.close();
                    return;
                }

                final Map<String, Object> result = JSONToMap(body);
                // A missing "s" entry makes get return null, and the toString call throws inside
                // the try, which is only logged. For a body of {"s":["x","y"]}, the list prints as
                // "[x, y]" and is stored as "x, y".
                final String segments = result.get("s").toString();
                String cleanedSegments = segments.replace("[", "").replace("]", "");

                SettingsHelper.set(context, PREF_KEY_KRUX_SEGMENTS, cleanedSegments);

                response.close();

            } catch (Exception e) {
                Log.e(TAG, "setUserId: " + e.getMessage());
            }
        });
    }

    static String getSegments(Context context) {
        return SettingsHelper.getString(context, PREF_KEY_KRUX_SEGMENTS, "");
    }

    private static String addNecessaryParamsToUrl(final Context context, String url, String playerId) {
        url += "?" + DMP_KEY_PLAYER_ID + playerId + "_android";
        Application application = Application.getInstance();

        // The consent string and gdpr flag are added only when the Application implements
        // UserCentricsInterface and shouldShowCMP() returns false. The TC string is appended as
        // returned, without URL encoding.
        if (application instanceof UserCentricsInterface && !((UserCentricsInterface) application).shouldShowCMP()) {
            final String keyTcstring   = TrackingHelper.getInstance(context).getUsercentricsKeyTcstring(context);
            url += "&" + ADSWIZZ_KEY_USERCONSENT_1PLUSX + keyTcstring;

            if (SettingsHelper.getBoolean(context, "pref_adswizz_consent")) {
                url += "&" + ADSWIZZ_KEY_GDPR + "true";
            } else {
                url += "&" + ADSWIZZ_KEY_GDPR + "false";
            }
        }

        // Segments come before the listener id, so the parameter order is player id, consent
        // values, segments, listener id.
        url = addDMPParameter(context, url);

        String userId = getUserId(context);

        if (StringUtils.isNotEmpty(userId)) {
            url += "&" + ADSWIZZ_KEY_LISTENER_ID + userId;
        }

        return url;
    }

    /**
     * Public entry point. It returns the decorated URL and logs it at debug level.
     */
    public static String decorateURL(final Context context, final String url, final String playerId) {
        final String output = addNecessaryParamsToUrl(context, url, playerId);
        Log.d(TAG, "decorateURL: " + output);
        return output;
    }

    private static String addDMPParameter(Context context, String url) {
        // The stored text is appended as saved, including the spaces left by list formatting, such
        // as "x, y".
        String segments = getSegments(context);
        if (StringUtils.isNotEmpty(segments)) {
            url += "&" + DMP_KEY_1PLUSX_SEGMENTS + segments;
        }
        return url;
    }
}
