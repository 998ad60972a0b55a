/*
 * Decides whether the first TCF consent layer must be shown, using the resurface flags in
 * TCFInitialViewOptions and the stored consent timestamp. decide checks causes in a fixed order
 * and returns on the first match, logging the cause for each FIRST_LAYER result.
 */
package app.consent.initialview

import app.consent.ConsentLayer
import date.DateTime
import logging.Logger
import storage.DeviceStorage

internal class TcfInitialViewDecider(
    private val logger: Logger,
    private val deviceStorage: DeviceStorage,
) : TcfInitialViewStrategy {
    /**
     * Returns the negation of its argument; no stored state is read.
     */
    override fun isNoConsentGiven(noGdprConsentAction: Boolean) = !noGdprConsentAction

    override fun decide(tcfInitialViewOptions: TCFInitialViewOptions): ConsentLayer {
        val ucPolicyVersion = 4
        val tcfStringPolicyVersion = 2
        // True only when the settings policy version is 4 and the stored TC string policy version
        // is 2.
        val areBothPolicyVersions2 = tcfInitialViewOptions.settingsTCFPolicyVersion == ucPolicyVersion &&
                tcfInitialViewOptions.storedTcStringPolicyVersion == tcfStringPolicyVersion
        val hasNoTcfChanges = !tcfInitialViewOptions.resurfacePurposeChanged && !tcfInitialViewOptions.resurfaceVendorAdded

        // with exposes reshowTcf and hasSettingsVersionChanged of the shared options as bare names
        // inside the when.
        return with(tcfInitialViewOptions.sharedInitialViewOptions) {
            when {
                reshowTcf -> {
                    logger.debug("SHOW_CMP cause: The 'Manual Resurface option' on Admin Interface was triggered")
                    ConsentLayer.FIRST_LAYER
                }

                // A settings version change alone is ignored when both policy versions match and
                // no purpose changed and no vendor was added. This case must stay above the plain
                // version-change check, or it is never reached.
                areBothPolicyVersions2 && hasSettingsVersionChanged && hasNoTcfChanges -> ConsentLayer.NONE

                hasSettingsVersionChanged -> {
                    logger.debug("SHOW_CMP cause: Settings version has changed")
                    ConsentLayer.FIRST_LAYER
                }

                tcfInitialViewOptions.noGDPRConsentActionPerformed -> {
                    logger.debug("SHOW_CMP cause: [TCF] This user has not yet provided consent (not even on GDPR services)")
                    ConsentLayer.FIRST_LAYER
                }

                tcfInitialViewOptions.resurfacePurposeChanged -> {
                    logger.debug("SHOW_CMP cause: [TCF] The 'Resurface UI' option is enabled and selected vendors include undisclosed or changes in their declared Legal Basis")
                    ConsentLayer.FIRST_LAYER
                }

                tcfInitialViewOptions.resurfaceVendorAdded -> {
                    logger.debug("SHOW_CMP cause: [TCF] The 'Resurface UI' option is enabled and a new vendor was added from the GVL")
                    ConsentLayer.FIRST_LAYER
                }

                isTcfResurfaceDue(tcfInitialViewOptions.resurfacePeriodEnded, consentTimestamp) -> {
                    logger.debug("SHOW_CMP cause: [TCF] The 'Resurface UI' option is enabled configured time has passed")
                    ConsentLayer.FIRST_LAYER
                }

                tcfInitialViewOptions.resurfaceATPChanged -> {
                    logger.debug("SHOW_CMP cause: [TCF] The 'Resurface ATP list' option is enabled and Ad Technology Providers changed")
                    ConsentLayer.FIRST_LAYER
                }

                else -> ConsentLayer.NONE
            }
        }
    }

    private val consentTimestamp get() = deviceStorage.consentTimestamp()

    /**
     * Needs both resurfacePeriodEnded and a stored timestamp. Consent stored 400 days ago makes
     * the resurface due, and 389 days does not, because diffInDays must reach 390.
     */
    private fun isTcfResurfaceDue(resurfacePeriodEnded: Boolean, consentTimestamp: Long?) =
        resurfacePeriodEnded && consentTimestamp?.let { timestamp ->
            val consentDate = DateTime(timestamp)
            DateTime().diffInDays(consentDate) >= 390
        } == true
}
