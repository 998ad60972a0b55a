/*
 * Screen form factors, each paired with its lowercase string value.
 */
package analytics.tracking

enum class FormFactor(val value: String) {
    TV("tv"),
    TABLET("tablet"),
    MOBILE("mobile")
}
