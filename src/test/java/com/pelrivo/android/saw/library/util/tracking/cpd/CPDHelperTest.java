/*
 * Checks how CPDHelper.decorateURL adds query parameters to a stream URL as stored preferences
 * change. With nothing stored, only the player id is appended. Stored audience segments and a
 * listener id add two more parameters. The consent string and gdpr flag appear only after the user
 * accepts on the consent layer.
 */
package com.pelrivo.android.saw.library.util.tracking.cpd;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.FrameLayout;

import com.pelrivo.android.library.util.SettingsHelper;

import consent.UsercentricsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CPDHelperTest {
    private static final String URL = "http://127.0.0.1:8089/stream/live_hq.mp3";

    @Test
    public void streamUrlCarriesConsentOnlyOnceTheUserDecided() {
        Context app = RuntimeEnvironment.getApplication();
        // The player id parameter joins the given channel name with an android suffix, so "live"
        // becomes live_android.
        assertEquals(URL + "?aw_0_1st.playerid=live_android", CPDHelper.decorateURL(app, URL, "live"));

        // what the CMP and the 1plusX profile store
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("IABTCF_TCString", "CPtc").apply();
        SettingsHelper.set(app, "krux_segments", "s1, s2");
        SettingsHelper.set(app, "krux_uid", "uid-1");
        // The consent string is already stored at this point, yet no consent parameters appear,
        // because no decision has been made through the consent manager.
        assertEquals(URL + "?aw_0_1st.playerid=live_android&aw_0_1st.1plusxAudience=s1, s2&listenerId=uid-1",
                CPDHelper.decorateURL(app, URL, "live"));

        // the user accepts all on the first layer
        FrameLayout parent = new FrameLayout(app);
        UsercentricsManager.getInstance().showFirstLayer(parent, app);
        ((android.view.ViewGroup) parent.getChildAt(0)).getChildAt(1).performClick();
        assertEquals(URL + "?aw_0_1st.playerid=live_android&aw_0_req.userConsentV2=CPtc&aw_0_req.gdpr=true"
                + "&aw_0_1st.1plusxAudience=s1, s2&listenerId=uid-1", CPDHelper.decorateURL(app, URL, "live"));
        // The segment count comes back as a string: "s1, s2" yields "2".
        assertEquals("2", CPDHelper.getSegmentsLength(app));
    }
}
