// Stand-in for the Usercentrics consent SDK's CCPA settings (the SDK is not served here): show the
// CMP on the first visit, and reshow it once this many milliseconds have passed since the choice.
package com.usercentrics.sdk.v2.settings.data

class CCPASettings(private val firstVisit: Boolean, private val reshowAfterMillis: Long?) {
    fun showOnFirstVisit() = firstVisit

    fun reshowAfter() = reshowAfterMillis
}
