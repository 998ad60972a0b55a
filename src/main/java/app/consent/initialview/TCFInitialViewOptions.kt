/*
 * Carries the TCF resurface flags and the policy versions from settings and from the stored TC
 * string, which the TCF decider checks in order.
 */
package app.consent.initialview

data class TCFInitialViewOptions(
    val resurfacePurposeChanged: Boolean,
    val resurfaceVendorAdded: Boolean,
    val noGDPRConsentActionPerformed: Boolean,
    val resurfacePeriodEnded: Boolean,
    val settingsTCFPolicyVersion: Int,
    val storedTcStringPolicyVersion: Int,
    val resurfaceATPChanged: Boolean,
    val sharedInitialViewOptions: SharedInitialViewOptions,
)
