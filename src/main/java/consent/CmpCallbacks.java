package consent;

import com.usercentrics.sdk.UsercentricsServiceConsent;
import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import java.util.List;

/**
 * Receives the user's consent from the CMP: the consent of each service and the TCF vendor list.
 */
public interface CmpCallbacks {
    /**
     * Called first. onTCFVendorList follows only once the CMP's TCF data arrives.
     */
    void onUsercentricsServiceConsents(List<UsercentricsServiceConsent> servicesConsents);

    void onTCFVendorList(List<TCFVendor> vendorsList);
}
