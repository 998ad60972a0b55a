/*
 * Decides whether the first GDPR consent layer must be shown, reading the consent timestamp from
 * device storage on each access. decide tests causes in order and returns the first match, logging
 * each reason to show the layer. Unlike the CCPA path, a settings version change is tested last,
 * after missing consent and the reshow period.
 */
package app.consent.initialview

import app.consent.ConsentLayer
import date.DateTime
import gdpr.GdprOptions
import logging.Logger
import storage.DeviceStorage

internal class GdprInitialViewDecider(
    private val logger: Logger,
    private val deviceStorage: DeviceStorage,
) : GdprInitialViewStrategy {
    override fun isConsentMissing(): Boolean = consentTimestamp == null

    override fun decide(gdprInitialViewOptions: GDPRInitialViewOptions): ConsentLayer {
        // Holds showOnlyToEuUsers; when it is true and the user is outside the EU, decide returns
        // NONE before any consent checks.
        val isEnabled = gdprInitialViewOptions.gdprOptions?.showOnlyToEuUsers() ?: false
        val remindUserAfterInDays = gdprInitialViewOptions.gdprOptions?.remindUserAfterDays() ?: 0

        val isMissingConsent = isConsentMissing()

        val (reshowCmp, hasSettingsVersionChanged) = gdprInitialViewOptions.sharedInitialViewOptions

        return when {
            reshowCmp -> {
                logger.debug("SHOW_CMP cause: The 'Manual Resurface option' on Admin Interface was triggered")
                ConsentLayer.FIRST_LAYER
            }

            isEnabled && !gdprInitialViewOptions.isInEU -> ConsentLayer.NONE

            isMissingConsent -> {
                logger.debug("SHOW_CMP cause: [GDPR] This user has not yet provided consent")
                ConsentLayer.FIRST_LAYER
            }

            isReshowDue(remindUserAfterInDays, consentTimestamp) -> {
                logger.debug("SHOW_CMP cause: [GDPR] The 'Reshow GDPR CMP' option is enabled and the configured time has passed")
                ConsentLayer.FIRST_LAYER
            }

            hasSettingsVersionChanged -> {
                logger.debug("SHOW_CMP cause: Settings version has changed")
                ConsentLayer.FIRST_LAYER
            }

            else -> ConsentLayer.NONE
        }
    }

    override fun hasGdprConsentAction(
        gdprOptions: GdprOptions?,
        noGdprConsentAction: Boolean,
    ) = (gdprOptions?.showOnlyToEuUsers() ?: false) && !noGdprConsentAction

    private val consentTimestamp: Long? get() = deviceStorage.consentTimestamp()

    /**
     * A day count of zero disables reshowing. Otherwise, if consent was stored on day D and
     * daysAfter is 30, reshowing is due only once now is strictly later than D plus 30 days.
     */
    private fun isReshowDue(
        daysAfter: Int,
        consentTimestamp: Long?
    ) = daysAfter != 0 && consentTimestamp?.let { timestamp ->
        val reshowDate = DateTime(timestamp).addDays(daysAfter)
        DateTime().compareWith(reshowDate) > 0
    } == true
}
