/*
 * Builds the consent-history section of the consent UI. createHistorySection inflates the shared
 * section layout, sets its title and hides its description. It then fills the content area with an
 * inflated table whose header gets a rounded, bordered background and the date and status
 * captions. addHistoryRow appends one row per entry, each with a status icon, label and date, and
 * the finished table is added to the section.
 */
package app.ui.sections

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.ui.components.UCImageView
import com.usercentrics.sdk.ui.components.UCTextView
import extensions.dpToPixel
import extensions.inflater
import icons.Icons
import resources.Layouts
import resources.ViewIds
import theme.ConsentTheme

internal object HistorySectionRenderer {

    @JvmStatic
    fun createHistorySection(
        context: Context,
        parent: ViewGroup,
        theme: ConsentTheme,
        historySectionPM: HistorySectionModel
    ): View {
        val colors = theme.colors
        val view = context.inflater().inflate(Layouts.section, parent, false)

        val headline = view.findViewById<UCTextView>(ViewIds.sectionTitle)
        headline.text = historySectionPM.title
        headline.n(theme, shouldEllipsize = true)

        val message = view.findViewById<UCTextView>(ViewIds.sectionDescription)
        // This section has no description text, so the slot is hidden and takes no space.
        message.visibility = View.GONE

        val rows = view.findViewById<FlexboxLayout>(ViewIds.sectionContent)

        val historyTable =
            context.inflater().inflate(Layouts.historyTable, parent, false) as TableLayout

        val searchBar = historyTable.findViewById<View>(ViewIds.historyTableHeader)
        val headerDate = historyTable.findViewById<UCTextView>(ViewIds.historyHeaderDate)
        val headerStatus = historyTable.findViewById<UCTextView>(ViewIds.historyHeaderStatus)

        // 2dp corners and a 1dp border in the theme border color; the fill is set only when the
        // theme supplies a background color.
        val backgroundDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = 2.dpToPixel(context).toFloat()
            setStroke(1.dpToPixel(context), colors.borderColor)
            colors.backgroundColor?.let { setColor(it) }
        }

        searchBar.background = backgroundDrawable

        headerDate.text = historySectionPM.dateHeader
        headerStatus.text = historySectionPM.statusHeader

        headerDate.j(theme)
        headerStatus.j(theme)

        // Rows are added in the order of entries; an empty list leaves only the header.
        historySectionPM.entries.forEach { historyRow ->
            addHistoryRow(context, historyTable, theme, historySectionPM, historyRow)
        }

        rows.addView(historyTable)
        return view
    }

    private fun addHistoryRow(
        context: Context,
        historyTable: TableLayout,
        theme: ConsentTheme,
        historySectionPM: HistorySectionModel,
        historyRow: HistoryRow
    ) {
        val colors = theme.colors
        // Inflated against the table so the row gets table layout params, but it is not attached
        // until addView below.
        val rowView = context.inflater().inflate(Layouts.historyRow, historyTable, false).also {
            it.background =
                InsetDrawable(GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    setColor(Color.TRANSPARENT)
                    cornerRadius = 2.dpToPixel(context).toFloat()
                    setStroke(1.dpToPixel(context), colors.borderColor)
                }, 0, (-2).dpToPixel(context), 0, 0)
        }

        val imageView = rowView.findViewById<UCImageView>(ViewIds.historyRowIcon)
        // A status of true shows the positive icon; false shows the negative one.
        imageView.setImageDrawable(
            if (historyRow.status) Icons.positiveIcon(context)
            else Icons.negativeIcon(context)
        )
        imageView.k(theme)

        val labelView = rowView.findViewById<UCTextView>(ViewIds.historyRowLabel)
        labelView.text = historyRow.label
        labelView.j(theme)

        val dateView = rowView.findViewById<UCTextView>(ViewIds.historyRowDate)
        dateView.text = historyRow.date
        dateView.j(theme)

        historyTable.addView(rowView)
    }

}
