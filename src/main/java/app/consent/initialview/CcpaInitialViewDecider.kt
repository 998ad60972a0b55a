/*
 * Decides whether the first CCPA consent layer must be shown, using device storage, the Ccpa
 * privacy data and the shared resurface flags. decide checks causes in a fixed order and returns
 * on the first match, logging the cause whenever it returns FIRST_LAYER. reset clears the Ccpa
 * data, so later decide calls read fresh privacy data.
 */
package app.consent.initialview

import app.consent.ConsentLayer
import com.usercentrics.sdk.v2.settings.data.CCPASettings
import date.DateTime
import logging.Logger
import privacy.Ccpa
import storage.DeviceStorage

internal class CcpaInitialViewDecider(
    private val logger: Logger,
    private val deviceStorage: DeviceStorage,
    private val ccpa: Ccpa,
) : CcpaInitialViewStrategy {
    override val isEnabled = true

    override fun reset() {
        ccpa.clear()
    }

    override fun decide(ccpaInitialViewOptions: CCPAInitialViewOptions): ConsentLayer {
        // optedOut is compared with false below, so only an explicit false suppresses the layer;
        // any other value falls through to the later checks.
        val optedOut = ccpa.privacyData().optedOut()
        val consentTimestamp = deviceStorage.ccpaTimestamp()
        val isFirstInitialization = consentTimestamp == null
        val showOnFirstVisit = ccpaInitialViewOptions.ccpaOptions?.showOnFirstVisit() ?: false

        // Destructured by position, so these two names follow the component order of
        // SharedInitialViewOptions.
        val (reshowCcpa, hasSettingsVersionChanged) = ccpaInitialViewOptions.sharedInitialViewOptions

        // The manual resurface flag and a settings version change are tested first, so they
        // override the user's opt-out state.
        return when {
            reshowCcpa -> {
                logger.debug("SHOW_CMP cause: The 'Manual Resurface option' on Admin Interface was triggered")
                ConsentLayer.FIRST_LAYER
            }

            hasSettingsVersionChanged -> {
                logger.debug("SHOW_CMP cause: Settings version has changed")
                ConsentLayer.FIRST_LAYER
            }

            optedOut == false -> ConsentLayer.NONE

            isFirstInitialization && showOnFirstVisit -> {
                logger.debug(
                    FrameworkMessages.formatMessage(
                        "SHOW_CMP cause: [##us_framework##] The 'Show CMP on first time visit' option is enabled and it is the first initialization",
                        ccpaInitialViewOptions.framework,
                    )
                )
                ConsentLayer.FIRST_LAYER
            }

            isResurfaceTimePassed(ccpaInitialViewOptions.ccpaOptions, consentTimestamp) -> {
                logger.debug(
                    FrameworkMessages.formatMessage(
                        "SHOW_CMP cause: [##us_framework##] The 'Reshow ##us_framework## CMP' configured time has passed",
                        ccpaInitialViewOptions.framework,
                    )
                )
                ConsentLayer.FIRST_LAYER
            }

            else -> ConsentLayer.NONE

        }
    }

    /**
     * True only when reshowAfter and the stored timestamp are both non-null and the epoch gap from
     * consent to now exceeds reshowAfter; if either is null, it returns false.
     */
    private fun isResurfaceTimePassed(
        ccpaOptions: CCPASettings?,
        consentTimestamp: Long?,
    ) = ccpaOptions?.reshowAfter()?.let { resurfaceTime ->
        consentTimestamp?.let { timestamp ->
            val consentDate = DateTime(timestamp)
            DateTime().epochValue() - consentDate.epochValue() > resurfaceTime
        }
    } == true
}
