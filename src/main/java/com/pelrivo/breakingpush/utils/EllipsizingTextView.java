/*
 * A TextView that cuts its own text at draw time instead of using the built-in ellipsize. A text
 * change from outside is stored as the full text and marks the view stale. The next onDraw cuts
 * the text to three lines, then to the lines that fit the view's height, ending in "...". The
 * view's own setText calls run with programmaticChange set, so they do not overwrite the stored
 * full text. Listeners hear only when the ellipsized state flips.
 */
package com.pelrivo.breakingpush.utils;

import text.StringUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView
{

    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener
    {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private boolean isEllipsized;
    /**
     * Set by outside text changes and by setMaxLines; cleared once resetText has run in onDraw.
     */
    private boolean isStale;

    /**
     * True only while this class calls super.setText, telling onTextChanged to leave fullText and
     * isStale alone.
     */
    private boolean programmaticChange;

    private String fullText;

    private int maxLines = -1;

    /**
     * Kept in step with setLineSpacing, so the measuring layouts break lines the same way as the
     * drawn text.
     */
    private float lineSpacingMultiplier = 1.0F;
    private float lineAdditionalVerticalPadding = 0.0F;

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();

    public EllipsizingTextView(final Context context)
    {
        super(context);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public EllipsizingTextView(final Context context, final AttributeSet attrs, final int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public void addEllipsizeListener(final EllipsizeListener listener)
    {
        // Null is rejected here rather than failing later during notification; the same listener
        // added twice is notified twice.
        if (listener == null)
        {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    /**
     * Differs from Textview#getMaxLines() by actually returning the number passed in
     * setMaxLines or -1 if it was never called, whereas Textview#getMaxLines returns
     * Integer.MAX_VALUE if it was never called.
     *
     * @return int
     */
    @Override
    public int getMaxLines()
    {
        return maxLines;
    }

    public boolean isEllipsized()
    {
        return isEllipsized;
    }

    private Layout createWorkingLayout(final String workingText)
    {
        // Measures text at the view's width minus horizontal padding, with the current paint and
        // line spacing, so the line counts match what is drawn.
        return new StaticLayout(
                workingText,
                getPaint(),
                getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL,
                lineSpacingMultiplier,
                lineAdditionalVerticalPadding,
                false);
    }

    @Override
    protected void onDraw(final Canvas canvas)
    {
        if (isStale)
        {
            // Calls super directly because this class's setEllipsize does nothing; this turns the
            // built-in ellipsizing off before the text is cut.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after)
    {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange)
        {
            fullText = text.toString();
            isStale = true;
        }
    }

    private void resetText()
    {
        int imaxLines = getLineCount();
        int height = getHeight() + getScrollY();
        int maxLinesBasedOnHeight = getLayout().getLineForVertical(height);

        String baseText = fullText;
        // Over three lines, the text is cut at the end of the third line minus three characters,
        // so the ellipsis takes their place. A third line ending at character 120 keeps 117
        // characters plus "...".
        if (imaxLines > 3)
        {
            Layout layout = getLayout();
            // End of the third line
            int end = layout.getLineEnd(2);
            CharSequence subSequence = getText().subSequence(0, end - ELLIPSIS.length());
            baseText = subSequence + ELLIPSIS;
            // The flag keeps this setText from replacing fullText and from marking the view stale
            // again.
            programmaticChange = true;
            try
            {
                super.setText(baseText);
            } finally
            {
                programmaticChange = false;
            }
        }


        // The height-based pass starts from the three-line cut when one was made; the full text
        // stays stored for later redraws.
        String workingText = baseText;
        boolean ellipsized = false;
        if (maxLinesBasedOnHeight != -1)
        {
            final Layout layout = createWorkingLayout(workingText);
            final int linesCount = layout.getLineCount();

            if (linesCount > maxLinesBasedOnHeight)
            {
                // We have extra lines of text, attempt the ellipsize
                ellipsized = true;
                // Pick maximum number of lines
                int end = layout.getLineEnd(maxLinesBasedOnHeight - 1);
                // With three lines fitting, end is the end of line index 2, and trailing
                // whitespace is trimmed before the ellipsis is tried.
                workingText = baseText.substring(0, end).trim();

                Layout layoutWithEllipses = createWorkingLayout(workingText + ELLIPSIS);

                // Drop trailing words until the text with the ellipsis fits
                while (layoutWithEllipses.getLineCount() > maxLinesBasedOnHeight)
                {
                    final int lastSpace = workingText.lastIndexOf(' ');
                    // A single word too long to fit stops the loop, and the text keeps its
                    // overflow with the ellipsis appended.
                    if (lastSpace == -1)
                    {
                        break;
                    }
                    workingText = workingText.substring(0, lastSpace);
                    layoutWithEllipses = createWorkingLayout(workingText + ELLIPSIS);
                }
                workingText = workingText + ELLIPSIS;
            }
        }

        // Only update the text when it differs from what is shown
        if (!StringUtils.equals(workingText, String.valueOf(getText())))
        {
            programmaticChange = true;
            try
            {
                super.setText(workingText);
            } finally
            {
                programmaticChange = false;
            }
        }
        isStale = false;
        // Listeners are called only when the state changes, not on every redraw.
        if (ellipsized != isEllipsized)
        {
            isEllipsized = ellipsized;
            for (final EllipsizeListener listener : ellipsizeListeners)
            {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    public void removeEllipsizeListener(final EllipsizeListener listener)
    {
        ellipsizeListeners.remove(listener);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where)
    {
        // Ignored: ellipsizing is done in resetText()
    }

    @Override
    public void setLineSpacing(float add, float mult)
    {
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;

        super.setLineSpacing(add, mult);
    }

    @Override
    public void setMaxLines(int maxLines)
    {
        // Marks the view stale so the next draw cuts the text again; the value is also kept for
        // getMaxLines.
        super.setMaxLines(maxLines);

        this.maxLines = maxLines;
        isStale = true;
    }
}
