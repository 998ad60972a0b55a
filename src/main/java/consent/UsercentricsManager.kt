package consent

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.usercentrics.sdk.Usercentrics
import com.usercentrics.sdk.UsercentricsBanner
import com.usercentrics.sdk.UsercentricsServiceConsent

/**
 * The app's side of the Usercentrics CMP: starts the SDK, tells whether consent must be asked for,
 * shows the first and second layer in a view of the app and hands the user's consent to the
 * CmpCallbacks.
 */
class UsercentricsManager private constructor() {
    /**
     * Must be set before consents arrive. Consents that come while it is null are dropped, not
     * replayed.
     */
    var callback: CmpCallbacks? = null

    /** A consent given before is handed on at once. */
    fun init(context: Context) {
        // Must run before any Usercentrics.instance call below.
        Usercentrics.initialize(context)
        if (!isCmpRequired(context)) {
            // No banner is needed, so the stored consents go straight to the callback.
            onConsents(Usercentrics.instance.getConsents())
        }
    }

    fun isCmpRequired(context: Context) = Usercentrics.instance.shouldCollectConsent()

    fun showFirstLayer(parent: ViewGroup, context: Context) {
        // Shown before the banner fills it. onConsents hides it again once the user has decided.
        parent.visibility = View.VISIBLE
        UsercentricsBanner(context).showFirstLayer(parent) { onConsents(it, parent) }
    }

    fun showSecondLayer(parent: ViewGroup, context: Context) {
        parent.visibility = View.VISIBLE
        UsercentricsBanner(context).showSecondLayer(parent) { onConsents(it, parent) }
    }

    private fun onConsents(consents: List<UsercentricsServiceConsent>, parent: ViewGroup? = null) {
        parent?.visibility = View.GONE
        // Kept in a local, so the TCF lambda reports to this callback even if the field changes
        // before the data arrives.
        val callback = callback ?: return
        callback.onUsercentricsServiceConsents(consents)
        // The TCF data comes through a callback, so onTCFVendorList can arrive after
        // onUsercentricsServiceConsents has returned.
        Usercentrics.instance.getTCFData { callback.onTCFVendorList(it.vendors) }
    }

    companion object {
        @JvmStatic
        val instance = UsercentricsManager()
    }
}
