/*
 * Drives the GDPR, TCF and CCPA initial-view deciders over one DeviceStorage and checks when each
 * answers FIRST_LAYER or NONE. Each test decides first with nothing stored, then stores a consent
 * or CCPA timestamp some days back and checks both sides of a day limit. The helpers build options
 * from the flags a case varies.
 */
package app.consent.initialview;

import static app.consent.ConsentLayer.FIRST_LAYER;
import static app.consent.ConsentLayer.NONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.usercentrics.sdk.v2.settings.data.CCPASettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import gdpr.GdprOptions;
import logging.Logger;
import privacy.Ccpa;
import storage.DeviceStorage;

@RunWith(RobolectricTestRunner.class)
public class InitialViewDecidersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final DeviceStorage storage = new DeviceStorage(context);
    private static final SharedInitialViewOptions PLAIN = new SharedInitialViewOptions(false, false);

    private static long daysAgo(int days) {
        return System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
    }

    private static GDPRInitialViewOptions gdpr(boolean euOnly, int remindDays, boolean inEu, SharedInitialViewOptions shared) {
        return new GDPRInitialViewOptions(new GdprOptions(euOnly, remindDays), inEu, shared);
    }

    private static TCFInitialViewOptions tcf(boolean purposeChanged, boolean noConsent, boolean periodEnded, int settingsVersion, SharedInitialViewOptions shared) {
        // Only four TCF inputs vary; the second, sixth and seventh arguments stay false, 2 and
        // false.
        return new TCFInitialViewOptions(purposeChanged, false, noConsent, periodEnded, settingsVersion, 2, false, shared);
    }

    @Test
    public void gdprAsksForMissingOrDueConsentAndRespectsEuOnly() {
        GdprInitialViewDecider decider = new GdprInitialViewDecider(Logger.INSTANCE, storage);
        // With no stored consent the first layer shows; euOnly hides it outside the EU unless the
        // first shared flag is set.
        assertEquals(FIRST_LAYER, decider.decide(gdpr(false, 0, true, PLAIN)));
        assertEquals(NONE, decider.decide(gdpr(true, 0, false, PLAIN)));
        assertEquals(FIRST_LAYER, decider.decide(gdpr(true, 0, false, new SharedInitialViewOptions(true, false))));

        storage.saveConsentTimestamp(daysAgo(40));
        // Consent is 40 days old: remindAfterDays 0 never reshows, 30 reshows since 40 is past 30,
        // and 50 does not since 40 is below 50.
        assertEquals(NONE, decider.decide(gdpr(false, 0, true, PLAIN)));
        assertEquals(FIRST_LAYER, decider.decide(gdpr(false, 30, true, PLAIN)));
        assertEquals(NONE, decider.decide(gdpr(false, 50, true, PLAIN)));
        assertEquals(FIRST_LAYER, decider.decide(gdpr(false, 0, true, new SharedInitialViewOptions(false, true))));
    }

    @Test
    public void tcfResurfacesOnChangesAndAfter390Days() {
        TcfInitialViewDecider decider = new TcfInitialViewDecider(Logger.INSTANCE, storage);
        SharedInitialViewOptions versionChanged = new SharedInitialViewOptions(false, true);
        // With the second shared flag set, settings version 4 keeps NONE while 2 reshows; a
        // changed purpose reshows, as does having no consent.
        assertEquals(NONE, decider.decide(tcf(false, false, false, 4, versionChanged)));
        assertEquals(FIRST_LAYER, decider.decide(tcf(true, false, false, 4, versionChanged)));
        assertEquals(FIRST_LAYER, decider.decide(tcf(false, false, false, 2, versionChanged)));
        assertEquals(FIRST_LAYER, decider.decide(tcf(false, true, false, 4, PLAIN)));

        storage.saveConsentTimestamp(daysAgo(389));
        // Reshowing after the period needs both periodEnded and a consent at least 390 days old:
        // 389 days gives NONE, 390 gives FIRST_LAYER, and 390 without periodEnded gives NONE.
        assertEquals(NONE, decider.decide(tcf(false, false, true, 4, PLAIN)));
        storage.saveConsentTimestamp(daysAgo(390));
        assertEquals(FIRST_LAYER, decider.decide(tcf(false, false, true, 4, PLAIN)));
        assertEquals(NONE, decider.decide(tcf(false, false, false, 4, PLAIN)));
    }

    @Test
    public void ccpaFollowsTheOptOutFirstVisitAndReshowTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        Ccpa ccpa = new Ccpa(preferences);
        CcpaInitialViewDecider decider = new CcpaInitialViewDecider(Logger.INSTANCE, storage, ccpa);
        CCPASettings settings = new CCPASettings(true, TimeUnit.DAYS.toMillis(30));
        CCPAInitialViewOptions options = new CCPAInitialViewOptions(settings, null, PLAIN);

        // With no US Privacy string yet the first layer shows; "1YNN", not opted out, shows
        // nothing.
        assertEquals(FIRST_LAYER, decider.decide(options));
        preferences.edit().putString("IABUSPrivacy_String", "1YNN").commit();
        assertEquals(NONE, decider.decide(options));
        // A non-null second option together with the second shared flag brings the first layer
        // back.
        assertEquals(FIRST_LAYER, decider.decide(new CCPAInitialViewOptions(settings, "VCDPA", new SharedInitialViewOptions(false, true))));

        preferences.edit().putString("IABUSPrivacy_String", "1YYN").commit();
        // DeviceStorage has no setter for the CCPA time, so the test writes its file and key
        // directly, with commit so decide sees it.
        context.getSharedPreferences("usercentrics_device_storage", Context.MODE_PRIVATE).edit()
                .putLong("ccpa_timestamp", daysAgo(10)).commit();
        // Opted out ("1YYN"): 10 days since the choice is within the 30-day reshow time, and 31
        // days is past it.
        assertEquals(NONE, decider.decide(options));
        context.getSharedPreferences("usercentrics_device_storage", Context.MODE_PRIVATE).edit()
                .putLong("ccpa_timestamp", daysAgo(31)).commit();
        assertEquals(FIRST_LAYER, decider.decide(options));

        decider.reset();
        assertNull(ccpa.privacyData().optedOut());
    }
}
