/*
 * Tests that clicking accept-all on the first consent layer, then deny-all on the second, flips
 * both vendor consent flags in the app settings.
 */
package com.pelrivo.android.saw;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pelrivo.android.library.util.SettingsHelper;

import consent.UsercentricsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TCFConsentTest {
    /** Clicks a button of the consent layer: 1 accepts all, 2 denies all. */
    public static void decide(Context app, boolean secondLayer, int button) {
        // The layer is built into a fresh, unattached FrameLayout, and the button index counts the
        // children of the layer's root view, which is the parent's first child.
        FrameLayout parent = new FrameLayout(app);
        if (secondLayer)
            UsercentricsManager.getInstance().showSecondLayer(parent, app);
        else
            UsercentricsManager.getInstance().showFirstLayer(parent, app);
        ((ViewGroup) parent.getChildAt(0)).getChildAt(button).performClick();
    }

    @Test
    public void vendorConsentIsStored() {
        Context app = RuntimeEnvironment.getApplication();

        decide(app, false, 1); // accept all
        assertTrue(SettingsHelper.getBoolean(app, "pref_adswizz_consent"));
        assertTrue(SettingsHelper.getBoolean(app, "pref_salesforce_consent_status"));

        decide(app, true, 2); // deny all
        // The default of true makes these checks fail unless false was actually stored, so a
        // missing key cannot pass as a denial.
        assertFalse(SettingsHelper.getBoolean(app, "pref_adswizz_consent", true));
        assertFalse(SettingsHelper.getBoolean(app, "pref_salesforce_consent_status", true));
    }
}
