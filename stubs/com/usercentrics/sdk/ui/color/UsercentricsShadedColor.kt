// Stand-in for the Usercentrics consent SDK's shaded colour (the SDK is not served here):
// a base colour in hex and its three lighter shades, as ColorShader builds them.
package com.usercentrics.sdk.ui.color

data class UsercentricsShadedColor(
    val color100: String,
    val color80: String,
    val color16: String,
    val color2: String
)
