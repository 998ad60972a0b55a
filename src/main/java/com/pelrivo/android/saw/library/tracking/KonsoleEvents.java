/*
 * Sends tracking events as HTTP POST requests. trackEvent checks its input and hands off to
 * postEvent, which parses the event name as a URL. It joins the map into a form-style body and
 * posts it on a background thread through AsyncTask.execute. A single lazily created instance is
 * shared through getInstance, and outcomes are only logged, never returned to the caller.
 */
package com.pelrivo.android.saw.library.tracking;

import text.StringUtils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class KonsoleEvents {

    private static final String TAG = "KonsoleEvents";

    private static KonsoleEvents instance;

    private KonsoleEvents() {
        //empty
    }

    /**
     * Lazily creates the shared instance on first call; later calls return that same object.
     */
    public static KonsoleEvents getInstance() {

        if (instance == null)
            instance = new KonsoleEvents();

        return instance;
    }

    private void postEvent(String theEventName, Map<String, String> theParams) {
        AsyncTask.execute(() -> {
            HttpURLConnection urlConnection = null;
            try {
                // A malformed event name throws MalformedURLException, an IOException, so it ends
                // in the catch below rather than escaping the task.
                URL aURL = new URL(theEventName);
                urlConnection = (HttpURLConnection) aURL.openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                StringBuilder aPostData = new StringBuilder();
                // Joins entries as key=value pairs separated by '&', in the map's iteration order,
                // e.g. {a=1, b=2} gives "a=1&b=2"; keys and values are appended as given.
                for (Map.Entry<String, String> param : theParams.entrySet()) {
                    if (aPostData.length() != 0)
                        aPostData.append('&');
                    aPostData.append(param.getKey());
                    aPostData.append('=');
                    aPostData.append(param.getValue());
                }
                byte[] aPostDataBytes = aPostData.toString().getBytes("UTF-8");
                urlConnection.getOutputStream().write(aPostDataBytes);
                // Only exactly 200 counts as success; any other code, including other 2xx codes,
                // is logged as a failure.
                int aResponseCode = urlConnection.getResponseCode();
                if (aResponseCode == HttpURLConnection.HTTP_OK)
                    Log.d(TAG, "POST request response: " + aResponseCode);
                else
                    Log.e(TAG, "POST request failed. Response code: " + aResponseCode);
            } catch (IOException e) {
                // Exceptions without a message are dropped silently.
                if (e.getMessage() != null)
                    Log.e(TAG, e.getMessage());
            } finally {
                // Runs on success and on failure, so the connection is released on every path once
                // it was opened.
                if (urlConnection != null)
                    urlConnection.disconnect();
            }
        });
    }

    public void trackEvent(String theEventName, Map<String, String> theParams) {
        // Rejects an empty name and a null or empty map before any thread is started.
        if (StringUtils.isEmpty(theEventName) || theParams == null || theParams.isEmpty()) {
            Log.e(TAG, "trackEvent: empty url or data");
            return;
        }
        postEvent(theEventName, theParams);
    }
}
