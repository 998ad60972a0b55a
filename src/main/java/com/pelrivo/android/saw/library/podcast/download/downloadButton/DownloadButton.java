/*
 * Draws a download button as a FrameLayout that stacks an image under a platform spinner, and
 * changes their look through the ZButtonState values IDEAL, PREPARING, PROGRESS and FINISHED.
 * Styled attributes first fill the colour and drawable fields; then both children are built and
 * the button starts in IDEAL. setState sends each state to a private method that shows or hides
 * the spinner and swaps the image, and setProgress moves the button into PROGRESS and then into
 * FINISHED once the value reaches the maximum. Saved state keeps the children's state inside this
 * view's own Bundle, and errors and warnings go through a logger filtered by LogLevel.
 */
package com.pelrivo.android.saw.library.podcast.download.downloadButton;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.saw.library.R;

public class DownloadButton extends FrameLayout {

    private static final String TAG = DownloadButton.class.getSimpleName();


    /**
     * Platform spinner that is made visible and indeterminate only in PROGRESS; the other states
     * hide it.
     */
    private android.widget.ProgressBar newProgressBar;
    /**
     * Only setProgress reads this bar, and only when it is non-null.
     */
    private ProgressBar progressBar;
    private ImageView imageView;
    /**
     * Last state passed to setState; it stays null if the attribute constructor fails before
     * initialise runs.
     */
    ZButtonState state;


    /**
     * Defaults are black for finished progress, light grey for the track and a start at -90
     * degrees; XML attributes can override each one.
     */
    private int progressBar_finishedColor = Color.rgb(0, 0, 0);
    private int progressBar_unfinishedColor = Color.rgb(204, 204, 204);
    private int progressBar_startingDegree = -90;
    /**
     * will be used as default image if the imageResource_preparing equals 0
     */
    private int imageResource_Ideal = 0;
    /**
     * A resource id of 0 means no drawable was given for that state.
     */
    private int imageResource_preparing = 0;
    private int imageResource_progress = 0;
    private int imageResource_done = 0;
    /**
     * FULL lets every priority through, so a new button logs verbosely until setLogLevel changes
     * it.
     */
    private LogLevel logLevel = LogLevel.FULL;


    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        try {
            // Attributes are stored before initialise so that the first image and the spinner size
            // already use the XML drawables.
            final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.downloadButton, 0, 0);
            storeAttributes(a);

            initialise();

        } catch (Exception e) {
            // An exception here skips initialise, so neither child exists and state stays null
            // until a later state call creates the views.
            log(Log.ERROR, TAG, "could not initialise", e);
        }
    }


    /**
     * Without attributes every drawable id stays 0, and the colours and degree keep their
     * defaults.
     */
    public DownloadButton(final Context context) {
        super(context);
        initialise();
    }

    private void downloading() {
        try {
            // Each state method builds a missing child instead of styling it; building uses the
            // idle image, so the state's own image is applied only on the next call.
            if (newProgressBar == null) {
                initialiseProgressBar();
            } else {
                newProgressBar.setVisibility(VISIBLE);
                newProgressBar.setIndeterminate(true);
            }

            if (imageView == null) {
                initialiseImage();
            } else {
                imageView.setImageResource(imageResource_progress);
                imageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error on setting view to downloading", e);
        }

    }

    private void finished() {
        try {
            if (newProgressBar == null) {
                initialiseProgressBar();
            } else {
                newProgressBar.setVisibility(INVISIBLE);
                newProgressBar.setIndeterminate(false);
            }

            if (imageView == null) {
                initialiseImage();
            } else {
                imageView.setImageResource(imageResource_done);
                imageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error on setting view to finished", e);
        }
    }

    private void ideal() {
        try {
            if (newProgressBar == null) {
                initialiseProgressBar();
            } else {
                newProgressBar.setVisibility(INVISIBLE);
            }

            if (imageView == null) {
                initialiseImage();
            } else {
                imageView.setImageResource(imageResource_Ideal);
                imageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error on setting view to ideal", e);
        }
    }

    /**
     * The image is added before the spinner, so the FrameLayout draws the spinner on top of the
     * image.
     */
    private void initialise() {
        initialiseImage();
        initialiseProgressBar();
        setState(ZButtonState.IDEAL);


    }

    private void initialiseImage() {
        try {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageView.setClickable(false);
            imageView.setImageResource(imageResource_Ideal);
            final LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            addView(imageView, layoutParams);
        } catch (Exception e) {
            log(Log.ERROR, TAG, "could not initialise image", e);
        }
    }

    private void initialiseProgressBar() {
        try {
            newProgressBar = new android.widget.ProgressBar(getContext());
            // The spinner starts GONE; the state methods later switch it between VISIBLE and
            // INVISIBLE.
            newProgressBar.setVisibility(GONE);
            newProgressBar.setClickable(false);

            // The spinner is made smaller than the preparing drawable by this dp distance so that
            // it fits inside the drawable's outline.
            final int distance = LayoutHelper.getPixelsFromDp(getContext(), 15.9f);
            final int strokeSize = LayoutHelper.getPixelsFromDp(getContext(), 1.5f);

            Drawable preparingImage;
            preparingImage = imageResource_preparing == 0 ? null : ContextCompat.getDrawable(getContext(), imageResource_preparing);

            int height = 0;
            int width = 0;

            // With no preparing drawable, both base sizes are 0 and the spinner size is just the
            // negative distance.
            if (preparingImage == null) {
                height = 0;
                width = 0;
            } else {
                height = preparingImage.getIntrinsicHeight();
                width = preparingImage.getIntrinsicWidth();
            }


            final LayoutParams layoutParams = new LayoutParams(
                    width - distance,
                    height - distance,
                    Gravity.CENTER);

            addView(newProgressBar, layoutParams);
        } catch (Exception e) {
            log(Log.ERROR, TAG, "could not initialise ProgressBar", e);
        }
    }


    /**
     * ERROR is always written. WARN and INFO need FULL or BASIC, VERBOSE and DEBUG need FULL, and
     * any other priority is dropped.
     */
    private void log(int logLevel, String tag, String message, Throwable e) {
        switch (logLevel) {
            case Log.VERBOSE:
                if (this.logLevel == LogLevel.FULL) {
                    if (e == null)
                        Log.v(tag, message);
                    else
                        Log.v(tag, message, e);
                }
                break;
            case Log.DEBUG:
                if (this.logLevel == LogLevel.FULL) {
                    if (e == null)
                        Log.d(tag, message);
                    else
                        Log.d(tag, message, e);
                }
                break;
            case Log.INFO:
                if (this.logLevel == LogLevel.FULL || this.logLevel == LogLevel.BASIC) {
                    if (e == null)
                        Log.i(tag, message);
                    else
                        Log.i(tag, message, e);
                }
                break;
            case Log.WARN:
                if (this.logLevel == LogLevel.FULL || this.logLevel == LogLevel.BASIC) {
                    if (e == null)
                        Log.w(tag, message);
                    else
                        Log.w(tag, message, e);
                }
                break;
            case Log.ERROR:
                if (e == null)
                    Log.e(tag, message);
                else
                    Log.e(tag, message, e);
                break;
            default:
                break;
        }
    }


    private void preparing() {
        try {
            if (newProgressBar == null) {
                initialiseProgressBar();
            } else {
                newProgressBar.setVisibility(INVISIBLE);
            }

            if (imageView == null) {
                initialiseImage();
            } else {
                // A missing preparing drawable falls back to the idle image, so PREPARING then
                // looks the same as IDEAL.
                if (imageResource_preparing == 0) {
                    imageView.setImageResource(imageResource_Ideal);
                } else {
                    imageView.setImageResource(imageResource_preparing);
                }
                imageView.setVisibility(VISIBLE);
            }
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error on setting view to preparing", e);
        }
    }

    private void storeAttributes(TypedArray a) {
        // Each lookup uses the field's current value as its default, so any attribute left out of
        // the XML keeps the value set in the declaration.
        progressBar_finishedColor = a.getColor(R.styleable.downloadButton_progressColor, progressBar_finishedColor);
        progressBar_unfinishedColor = a.getColor(R.styleable.downloadButton_trackColor, progressBar_unfinishedColor);
        progressBar_startingDegree = a.getInt(R.styleable.downloadButton_progressStartingDegree, progressBar_startingDegree);

        imageResource_Ideal = a.getResourceId(R.styleable.downloadButton_idealDrawable, imageResource_Ideal);
        imageResource_preparing = a.getResourceId(R.styleable.downloadButton_preparingDrawable, imageResource_preparing);
        imageResource_progress = a.getResourceId(R.styleable.downloadButton_progressDrawable, imageResource_progress);
        imageResource_done = a.getResourceId(R.styleable.downloadButton_doneDrawable, imageResource_done);

        // The TypedArray is recycled here and must not be read after this call.
        a.recycle();
    }


    /**
     * restores only this view's own state; the children are restored in onRestoreInstanceState
     */
    @Override
    protected void dispatchRestoreInstanceState(final SparseArray<Parcelable> container) {
        // Thawing only this view keeps the children from reading the container shared with the
        // rest of the hierarchy; onRestoreInstanceState restores them from its own Bundle instead.
        dispatchThawSelfOnly(container);
    }

    @Override
    protected void dispatchSaveInstanceState(final SparseArray<Parcelable> container) {
        // Freezing only this view keeps the children's entries out of the shared container;
        // onSaveInstanceState stores them in this view's Bundle.
        dispatchFreezeSelfOnly(container);
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public ZButtonState getState() {
        return state;
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // A Bundle is expected to come from onSaveInstanceState and to use the same "superState"
        // and children keys; any other Parcelable goes straight to the parent class.
        if (state instanceof Bundle) {
            final Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
            final ChildrenViewStateHelper childrenViewStateHelper = ChildrenViewStateHelper.newInstance(this);
            final SparseArray<Parcelable> childrenStates = bundle.getSparseParcelableArray(ChildrenViewStateHelper.DEFAULT_CHILDREN_STATE_KEY);
            childrenViewStateHelper.restoreChildrenState(childrenStates);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // The parent's state and the children's states are wrapped in one Bundle, which
        // onRestoreInstanceState unpacks in the same order.
        final Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        final ChildrenViewStateHelper childrenViewStateHelper = ChildrenViewStateHelper.newInstance(this);
        final SparseArray<Parcelable> childrenStates = childrenViewStateHelper.saveChildrenState();
        state.putSparseParcelableArray(ChildrenViewStateHelper.DEFAULT_CHILDREN_STATE_KEY, childrenStates);
        return state;
    }

    /**
     * reset the download progressBar to its initial state
     * according to the possibility that it was set dynamically before.
     * <p>
     * This method also set the progress to zero.
     */
    public void reset() {
        // This call goes straight to Log.d, so it ignores logLevel.
        Log.d(TAG, "RESET");
        try {


            // A missing child is only logged with an empty warning, and the reset then goes on
            // with whatever views exist.
            if (newProgressBar == null) {
                log(Log.WARN, TAG, "", null);
            } else {
                newProgressBar.setProgress(0);
                newProgressBar.setVisibility(INVISIBLE);
            }

            if (imageView == null) {
                log(Log.WARN, TAG, "", null);
            } else {
                imageView.setImageResource(imageResource_Ideal);
            }

            // setState(IDEAL) runs ideal() again, which hides the spinner and sets the idle image
            // a second time.
            setState(ZButtonState.IDEAL);
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error on resting view", e);
        }

    }


    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Set the current progress to the specified value.
     *
     * @param progress The new progress, between 0 and max. (unless it is indeterminate).
     */
    public void setProgress(int progress) {
        try {
            // The first call switches to PROGRESS, which shows the spinner as indeterminate and
            // sets the progress image.
            if (state != ZButtonState.PROGRESS) {
                setState(ZButtonState.PROGRESS);
            }
            if (progressBar != null) {
                progressBar.setProgress(progress);
                // Only exact equality finishes the button: with a maximum of 100, a value of 100
                // switches to FINISHED, but 101 leaves it in PROGRESS.
                if (progressBar.getMax() == progress) {
                    setState(ZButtonState.FINISHED);
                }
            }
        } catch (Exception e) {
            log(Log.ERROR, TAG, "error while setting the progress to: " + progress, e);
        }
    }

    /**
     * Set the current state of the button to the specified value.
     *
     * @param state The new state, see {@link ZButtonState} states
     */
    public void setState(ZButtonState state) {
        // A null state makes this enum switch throw a NullPointerException, because the switch is
        // outside any try block.
        switch (state) {
            case IDEAL:
                ideal();
                break;
            case PREPARING:
                preparing();
                break;
            case PROGRESS:
                downloading();
                break;
            case FINISHED:
                finished();
                break;
            default:
                break;
        }
        // The field is set only after the views are updated, so the state methods never see the
        // new value.
        this.state = state;

        // invalidate asks for a redraw so that the new look shows on the next frame.
        invalidate();
    }
}
