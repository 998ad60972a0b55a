package com.pelrivo.android.saw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelrivo.android.library.util.SettingsHelper;

import ads.AdsWizzConfig;
import ads.AdsWizzHelper;
import consent.UsercentricsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCFConsentTest {
    private static void decide(Context app, boolean secondLayer, int button) {
        FrameLayout parent = new FrameLayout(app);
        if (secondLayer)
            UsercentricsManager.getInstance().showSecondLayer(parent, app);
        else
            UsercentricsManager.getInstance().showFirstLayer(parent, app);
        ((ViewGroup) parent.getChildAt(0)).getChildAt(button).performClick();
    }

    @Test
    public void vendorConsentIsStoredAndReinitsAdsWizzOnlyWhenItChanged() {
        Context app = RuntimeEnvironment.getApplication();
        AdsWizzHelper.initializations.clear();
        AdsWizzHelper.initialize(new AdsWizzConfig());

        decide(app, false, 1); // accept all
        assertTrue(SettingsHelper.getBoolean(app, "pref_adswizz_consent"));
        assertTrue(SettingsHelper.getBoolean(app, "pref_salesforce_consent_status"));
        assertEquals(2, AdsWizzHelper.initializations.size());
        assertEquals(AdsWizzConfig.ConsentState.GRANTED, AdsWizzHelper.initializations.get(1).consentState);

        // the next start hands on the same consent
        UsercentricsManager.getInstance().init(app);
        assertEquals(2, AdsWizzHelper.initializations.size());

        decide(app, true, 2); // deny all
        assertFalse(SettingsHelper.getBoolean(app, "pref_adswizz_consent", true));
        assertFalse(SettingsHelper.getBoolean(app, "pref_salesforce_consent_status", true));
        assertEquals(3, AdsWizzHelper.initializations.size());
        assertEquals(AdsWizzConfig.ConsentState.DENIED, AdsWizzHelper.initializations.get(2).consentState);
    }
}
