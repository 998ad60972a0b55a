package app.ui.sections

/** What the consent sections show: a history table, or a text with optional media and tags. */
data class HistorySectionModel(
    val title: String,
    val dateHeader: String,
    val statusHeader: String,
    val entries: List<HistoryRow>,
)

/**
 * date is ready text; nothing here parses or formats it.
 */
data class HistoryRow(val status: Boolean, val label: String, val date: String)

/**
 * title, description and media may be null; tags may be empty.
 */
data class TextSectionModel(
    val title: String?,
    val description: String?,
    val media: ConsentModel?,
    val tags: List<String>,
)

data class ConsentModel(val text: String)
