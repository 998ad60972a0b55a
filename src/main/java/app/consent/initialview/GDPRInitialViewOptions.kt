package app.consent.initialview

import gdpr.GdprOptions

/**
 * Combined with showOnlyToEuUsers in GdprInitialViewDecider.
 */
data class GDPRInitialViewOptions(
    val gdprOptions: GdprOptions?,
    // Indicates whether the user is in the EU at the time of the check.
    val isInEU: Boolean,
    val sharedInitialViewOptions: SharedInitialViewOptions,
)
