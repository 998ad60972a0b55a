/*
 * Builds a generic text section: the shared section layout with an optional title and description,
 * an optional media view, and one bordered tag chip per tag. The title and description are shown
 * only when non-blank and are hidden otherwise. Media, when present, is added to the content area
 * before the tags.
 */
package app.ui.sections

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import com.google.android.flexbox.FlexboxLayout
import com.usercentrics.sdk.ui.components.UCTextView
import extensions.dpToPixel
import extensions.inflater
import resources.Layouts
import resources.ViewIds
import theme.ConsentTheme
import consent.ui.ConsentTextView as SectionContentView
import viewutils.adjustFlexItem

internal object TextSectionRenderer {

    @JvmStatic
    fun createTextSection(
        context: Context,
        parent: ViewGroup,
        theme: ConsentTheme,
        textSectionPM: TextSectionModel
    ): View {
        val colors = theme.colors
        val sectionView: View = context.inflater()
            .inflate(Layouts.section, parent, false)

        val sectionHeadlineTextView = sectionView.findViewById<UCTextView>(ViewIds.sectionTitle)
        // A null or blank title hides the view, so no empty heading line remains.
        textSectionPM.title
            ?.takeIf { it.isNotBlank() }
            ?.let {
                sectionHeadlineTextView.text = it
                sectionHeadlineTextView.j(theme, centreTitle = true)
            } ?: run {
            sectionHeadlineTextView.visibility = View.GONE
        }

        val sectionMessageTextView = sectionView.findViewById<UCTextView>(ViewIds.sectionDescription)
        textSectionPM.description
            ?.takeIf { it.isNotBlank() }
            ?.let {
                // Visibility is set explicitly in both branches, so the result does not depend on
                // the layout's default.
                sectionMessageTextView.visibility = View.VISIBLE
                sectionMessageTextView.text = textSectionPM.description
                sectionMessageTextView.j(theme)
            } ?: run {
            sectionMessageTextView.visibility = View.GONE
        }

        val container = sectionView.findViewById<FlexboxLayout>(ViewIds.sectionContent)

        // The view is themed and bound before being added. adjustFlexItem runs after addView, when
        // the view is already a child of the flex container.
        textSectionPM.media?.let { audio ->
            val audioPlayer = SectionContentView(context)
            audioPlayer.applyTheme(theme)
            audioPlayer.bind(audio)
            container.addView(audioPlayer)
            adjustFlexItem(audioPlayer)
        }

        for (item in textSectionPM.tags) {
            val itemTextView = context.inflater()
                .inflate(Layouts.sectionTag, container, false) as UCTextView

            itemTextView.text = item

            // Each tag gets its own drawable, since a drawable instance holds its own state and
            // bounds.
            itemTextView.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 2.dpToPixel(context).toFloat()
                setStroke(1.dpToPixel(context), colors.borderColor)
                colors.backgroundColor?.let { setColor(it) }
            }

            itemTextView.j(theme)
            container.addView(itemTextView)
        }

        return sectionView
    }


}
