// Stand-in for the Usercentrics consent SDK's TCF data (the SDK is not served here): the TCF
// vendors with the user's consent, null while the user has not decided.
package com.usercentrics.sdk.services.tcf.interfaces

/**
 * The SDK's TCFData also holds purposes and features; only vendors here.
 */
data class TCFData(val vendors: List<TCFVendor>)

data class TCFVendor(val consent: Boolean?, val name: String)
