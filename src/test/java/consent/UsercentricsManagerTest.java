/*
 * Exercises the UsercentricsManager singleton with a Robolectric app context. The callbacks
 * capture the latest service consents and TCF vendor lists it reports, and clicks on a layer's
 * children make the user's choices. It covers a first run that needs consent, a decision that
 * hides the layers, and a second init that reports the stored vendors again.
 */
package consent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsercentricsManagerTest {
    private List<UsercentricsServiceConsent> consents;
    private List<TCFVendor> vendors;

    /**
     * Each callback overwrites its field, so a field holds only the latest list, and null means
     * nothing has arrived since it was last reset.
     */
    private final CmpCallbacks callbacks = new CmpCallbacks() {
        @Override
        public void onUsercentricsServiceConsents(List<UsercentricsServiceConsent> servicesConsents) {
            consents = servicesConsents;
        }

        @Override
        public void onTCFVendorList(List<TCFVendor> vendorsList) {
            vendors = vendorsList;
        }
    };

    private static ViewGroup layer(ViewGroup parent, String name) {
        // Asserts that the parent holds exactly one layer whose first child is a TextView titled
        // name, and returns that layer so the test can click its children.
        ViewGroup layer = (ViewGroup) parent.getChildAt(0);
        assertEquals(1, parent.getChildCount());
        assertEquals(name, ((TextView) layer.getChildAt(0)).getText().toString());
        return layer;
    }

    @Test
    public void firstLayerIsShownUntilADecisionIsHandedOn() {
        Context context = RuntimeEnvironment.getApplication();
        UsercentricsManager manager = UsercentricsManager.getInstance();
        manager.setCallback(callbacks);
        manager.init(context);
        assertTrue(manager.isCmpRequired(context));
        // The first init reports no vendor list.
        assertNull(vendors);

        FrameLayout parent = new FrameLayout(context);
        manager.showFirstLayer(parent, context);
        layer(parent, "First layer");
        // The second layer replaces the first, since layer again requires a single child.
        manager.showSecondLayer(parent, context);
        // After a click on child 2 of the second layer, the parent is hidden and empty and both
        // consents come back denied.
        layer(parent, "Second layer").getChildAt(2).performClick();

        assertEquals(View.GONE, parent.getVisibility());
        assertEquals(0, parent.getChildCount());
        assertEquals("AdsWizz", vendors.get(0).getName());
        assertEquals(Boolean.FALSE, vendors.get(0).getConsent());
        assertFalse(consents.get(0).getStatus());
        assertFalse(manager.isCmpRequired(context));

        // Reset so the next assertion proves that the second init reported vendors again.
        vendors = null;
        manager.init(context);
        assertEquals(2, vendors.size());

        manager.showFirstLayer(parent, context);
        // A click on child 1 of the first layer turns vendor 1 and the first service consent to
        // true.
        layer(parent, "First layer").getChildAt(1).performClick();
        assertEquals(Boolean.TRUE, vendors.get(1).getConsent());
        assertTrue(consents.get(0).getStatus());
    }
}
