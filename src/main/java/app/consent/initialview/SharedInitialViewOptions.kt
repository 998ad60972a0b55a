package app.consent.initialview

/**
 * The options every framework's decider reads: the manual resurface flag set on the Admin
 * Interface and whether the settings version changed since the last consent.
 */
data class SharedInitialViewOptions(
    val reshowTcf: Boolean,
    val hasSettingsVersionChanged: Boolean,
)
