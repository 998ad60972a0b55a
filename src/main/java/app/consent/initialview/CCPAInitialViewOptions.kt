/*
 * Bundles the CCPA settings, framework label and shared flags that the CCPA decider reads.
 */
package app.consent.initialview

import com.usercentrics.sdk.v2.settings.data.CCPASettings

data class CCPAInitialViewOptions(
    val ccpaOptions: CCPASettings?,
    val framework: String?,
    val sharedInitialViewOptions: SharedInitialViewOptions,
)
