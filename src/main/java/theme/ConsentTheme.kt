package theme

/** The colours the consent UI is drawn with; null: keep the view's own. */
data class ConsentTheme(val colors: ConsentColors)

/**
 * borderColor is required. The other two may be null to keep the view's own colour.
 */
data class ConsentColors(val borderColor: Int, val backgroundColor: Int?, val tintColor: Int?)
