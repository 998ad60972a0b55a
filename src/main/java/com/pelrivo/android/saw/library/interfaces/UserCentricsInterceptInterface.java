/*
 * Exposes getUserSessionData to JavaScript in a web view. Each call returns the Usercentrics
 * SessionDataProvider singleton's user session data as a string, after logging the call.
 */
package com.pelrivo.android.saw.library.interfaces;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.usercentrics.sdk.v2.SessionDataProvider;

public class UserCentricsInterceptInterface {
    private static final String TAG = "UserCentrix";

    // called from JavaScript in the web view
    @JavascriptInterface
    public String getUserSessionData() {
        Log.d(TAG, "getUserSessionData");
        return SessionDataProvider.getInstance().getUserSessionData();
    }
}
