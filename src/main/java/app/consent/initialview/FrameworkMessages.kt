/*
 * Fills the framework placeholder in log messages, using CCPA when no framework is given.
 */
package app.consent.initialview

internal object FrameworkMessages {
    fun formatMessage(message: String, framework: String?) = message.replace("##us_framework##", framework ?: "CCPA")
}
