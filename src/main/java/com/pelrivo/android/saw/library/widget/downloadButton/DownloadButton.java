/*
 * Implements a download button as a FrameLayout that stacks an ImageView under a platform spinner
 * ProgressBar and switches their drawables and visibility for four ZButtonState values. Drawable
 * ids and colours come from XML attributes, which must be read before the child views are built.
 * setState, setProgress and reset route through one private helper per state; each helper creates
 * a missing child view lazily or otherwise updates the existing one, and catches and logs its own
 * exceptions. Child view state is saved inside this view's own Bundle rather than by the
 * framework's per-child pass.
 */
package com.pelrivo.android.saw.library.widget.downloadButton;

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
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.saw.library.R;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ChildrenViewStateHelper;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.LogLevel;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ProgressBar;
import com.pelrivo.android.saw.library.podcast.download.downloadButton.ZButtonState;

@SuppressWarnings("unused")
public class DownloadButton extends FrameLayout {

   private static final String TAG = "DownloadButton";

   private ProgressBar progressBar;
   private int progressBar_finishedColor = Color.rgb(0, 0, 0);
   private int progressBar_unfinishedColor = Color.rgb(204, 204, 204);
   private int progressBar_startingDegree  = -90;

   /**
    * Drawable resource ids for each state, where 0 means none was given; they keep these defaults
    * unless storeAttributes overwrites them from XML.
    */
   private int imageResource_Ideal = 0;
   private int imageResource_preparing = 0;
   private int imageResource_progress = 0;
   private int imageResource_done = 0;

   private ImageView      imageView;
   private android.widget.ProgressBar newProgressBar;

   private LogLevel logLevel = LogLevel.FULL;
   /**
    * Holds the last state passed to setState; it stays null if the attribute constructor throws
    * before initialise runs.
    */
   ZButtonState state;

   /**
    * Without attributes every drawable id stays 0, so the image view is created with no picture.
    */
   public DownloadButton(Context context){
      super(context);
      initialise();
   }

   public DownloadButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      // storeAttributes must run before initialise, because initialise builds the image and
      // spinner from the drawable ids it reads.
      try {
         TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.downloadButton, 0, 0);
         storeAttributes(a);
         initialise();
      }
      catch (Exception e) {
         log(Log.ERROR, TAG, "could not initialise", e);
      }
   }

   /**
    * Shows the spinner in indeterminate mode over the progress drawable; if the image view does
    * not exist yet, initialiseImage creates it with the idle drawable instead.
    */
   private void downloading() {
      try {
         if (newProgressBar == null) {
            initialiseProgressBar();
         } else {
            newProgressBar.setVisibility(View.VISIBLE);
            newProgressBar.setIndeterminate(true);
         }
         if (imageView == null) {
            initialiseImage();
         } else {
            imageView.setImageResource(imageResource_progress);
            imageView.setVisibility(View.VISIBLE);
         }
      }
      catch(Exception e){
         log(Log.ERROR, TAG, "error on setting view to downloading", e);
      }
   }

   /**
    * Hides the spinner and turns off indeterminate mode, then shows the done drawable.
    */
   private void finished() {
      try{
         if (newProgressBar == null) {
            initialiseProgressBar();
         } else {
            newProgressBar.setVisibility(View.INVISIBLE);
            newProgressBar.setIndeterminate(false);
         }
         if (imageView == null) {
            initialiseImage();
         } else {
            imageView.setImageResource(imageResource_done);
            imageView.setVisibility(View.VISIBLE);
         }
      }
      catch(Exception e){
         log(Log.ERROR, TAG, "error on setting view to finished", e);
      }
   }

   /**
    * Hides the spinner but leaves its indeterminate flag as it was.
    */
   private void ideal(){
      try {
         if (newProgressBar == null) {
            initialiseProgressBar();
         } else {
            newProgressBar.setVisibility(View.INVISIBLE);
         }
         if (imageView == null) {
            initialiseImage();
         } else {
            imageView.setImageResource(imageResource_Ideal);
            imageView.setVisibility(View.VISIBLE);
         }
      }
      catch(Exception e){
         log(Log.ERROR, TAG, "error on setting view to ideal", e);
      }
   }

   /**
    * Order matters: the image is added first so the spinner, added second, draws on top of it in
    * the FrameLayout.
    */
   private void initialise() {
      initialiseImage();
      initialiseProgressBar();
      setState(ZButtonState.IDEAL);
   }

   private void initialiseImage(){
      try {
         imageView = new ImageView(getContext());
         imageView.setScaleType(ImageView.ScaleType.FIT_XY);
         imageView.setClickable(false);
         imageView.setImageResource(imageResource_Ideal);
         LayoutParams imageParams;
         imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
         addView(imageView, imageParams);
      }
      catch (Exception e){
         log(Log.ERROR, TAG, "could not initialise image", e);
      }
   }

   private void initialiseProgressBar(){
      try {
         newProgressBar = new android.widget.ProgressBar(getContext());
         newProgressBar.setVisibility(View.GONE);
         newProgressBar.setClickable(false);

         // The spinner is sized from the preparing drawable's intrinsic size, shrunk on both axes
         // by the pixel equivalent of 15.9dp, and centred over the image.
         float yOffSet = 15.9f;
         int pxOffSet = LayoutHelper.getPixelsFromDp(getContext(), yOffSet);
         float radiusDp = 1.5f;
         int pxRadius = LayoutHelper.getPixelsFromDp(getContext(), radiusDp);
         Drawable drawable = imageResource_preparing == 0 ? null : ContextCompat.getDrawable(getContext(), imageResource_preparing);
         int width = 0;
         int height = 0;
         if (drawable != null) {
            height = drawable.getIntrinsicHeight();
            width = drawable.getIntrinsicWidth();
         }
         LayoutParams progressBarParams = new LayoutParams(width - pxOffSet, height - pxOffSet, Gravity.CENTER);
         addView(newProgressBar, progressBarParams);
      } catch(Exception e){
         log(Log.ERROR, TAG, "could not initialise ProgressBar", e);
      }
   }

   /**
    * Filters by logLevel: DEBUG and VERBOSE print only at FULL, INFO and WARN at FULL or BASIC,
    * and ERROR always prints; any other priority, such as ASSERT, is dropped.
    */
   private void log(int logType, String tag, String message, Throwable tr) {
      switch(logType){
         case Log.DEBUG:
            if(logLevel == LogLevel.FULL) {
               if (tr == null) {
                  Log.d(tag, message);
               } else {
                  Log.d(tag, message, tr);
               }
            }
            break;
         case Log.INFO:
            if(logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
               if (tr == null) {
                  Log.i(tag, message);
               } else {
                  Log.i(tag, message, tr);
               }
            }
            break;
         case Log.VERBOSE:
            if(logLevel == LogLevel.FULL) {
               if (tr == null) {
                  Log.v(tag, message);
               } else {
                  Log.v(tag, message, tr);
               }
            }
            break;
         case Log.WARN:
            if(logLevel == LogLevel.FULL || logLevel == LogLevel.BASIC) {
               if (tr == null) {
                  Log.w(tag, message);
               } else {
                  Log.w(tag, message, tr);
               }
            }
            break;
         case Log.ERROR:
            if (tr == null) {
               Log.e(tag, message);
            } else {
               Log.e(tag, message, tr);
            }
            break;

      }
   }

   /**
    * When no preparing drawable was configured, the idle drawable is shown in its place.
    */
   private void preparing() {
      try {
         if (newProgressBar == null) {
            initialiseProgressBar();
         } else {
            newProgressBar.setVisibility(View.INVISIBLE);
         }
         if (imageView == null) {
            initialiseImage();
         } else {
            if(imageResource_preparing == 0) {
               imageView.setImageResource(imageResource_Ideal);
            }else {
               imageView.setImageResource(imageResource_preparing);
            }
            imageView.setVisibility(View.VISIBLE);
         }
      }
      catch(Exception e){
         log(Log.ERROR, TAG, "error on setting view to preparing", e);
      }
   }

   /**
    * Each getter falls back to the field's current value, so attributes missing from the XML keep
    * the defaults. The TypedArray is recycled here and must not be read by the caller afterwards.
    */
   private void storeAttributes(TypedArray a) {
      progressBar_finishedColor = a.getColor(R.styleable.downloadButton_progressColor, progressBar_finishedColor);
      progressBar_unfinishedColor = a.getColor(R.styleable.downloadButton_trackColor, progressBar_unfinishedColor);
      progressBar_startingDegree = a.getInt(R.styleable.downloadButton_progressStartingDegree, progressBar_startingDegree);


      imageResource_Ideal = a.getResourceId(R.styleable.downloadButton_idealDrawable,imageResource_Ideal);
      imageResource_preparing = a.getResourceId(R.styleable.downloadButton_preparingDrawable,imageResource_preparing);
      imageResource_progress = a.getResourceId(R.styleable.downloadButton_progressDrawable, imageResource_progress);
      imageResource_done = a.getResourceId(R.styleable.downloadButton_doneDrawable, imageResource_done);
      a.recycle();
   }

   /**
    * Restores only this view itself, skipping the framework pass over its children; their state
    * comes back out of the Bundle in onRestoreInstanceState.
    */
   @Override
   protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
      dispatchThawSelfOnly(container);
   }

   /**
    * Saves only this view itself; child state goes into the Bundle built by onSaveInstanceState
    * instead of the shared container.
    */
   @Override
   protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
      dispatchFreezeSelfOnly(container);
   }

   public LogLevel getLogLevel() {
      return logLevel;
   }

   public ZButtonState getState() {
      return state;
   }

   @Override
   protected void onRestoreInstanceState(Parcelable state) {
      // Only a Bundle written by onSaveInstanceState is unpacked: the parent state under
      // "superState" and the children's array under the helper's key. Any other Parcelable goes
      // straight to the superclass.
      if (state instanceof Bundle) {
         Bundle bundle = (Bundle) state;
         final Parcelable superState = bundle.getParcelable("superState");
         super.onRestoreInstanceState(superState);
         ChildrenViewStateHelper.newInstance(this).restoreChildrenState(bundle.getSparseParcelableArray(ChildrenViewStateHelper.DEFAULT_CHILDREN_STATE_KEY));
         return;
      }
      super.onRestoreInstanceState(state);
   }

   @Override
   protected Parcelable onSaveInstanceState() {
      // Wraps the superclass state and the children's saved states in one Bundle, which
      // onRestoreInstanceState later reads back by the same two keys.
      Bundle bundle = new Bundle();
      bundle.putParcelable("superState", super.onSaveInstanceState());
      bundle.putSparseParcelableArray(ChildrenViewStateHelper.DEFAULT_CHILDREN_STATE_KEY, ChildrenViewStateHelper.newInstance(this).saveChildrenState());
      return bundle;
   }

   /**
    * Sets the spinner to 0 and hides it, shows the idle drawable, then calls setState(IDEAL),
    * which applies the idle view a second time and records the state. A missing child view is not
    * created here; an empty warning is logged instead.
    */
   public void reset() {
      Log.d(TAG, "RESET");
      try {
         if(newProgressBar == null) {
            log(Log.WARN,TAG, "", null);
         }else {
            newProgressBar.setProgress(0);
            newProgressBar.setVisibility(View.INVISIBLE);
         }
         if (imageView == null) {
            log(Log.WARN, TAG, "", null);
         } else {
            imageView.setImageResource(imageResource_Ideal);
         }
         setState(ZButtonState.IDEAL);
      }
      catch(Exception e){
         log(Log.ERROR, TAG, "error on resting view", e);
      }
   }

   public void setLogLevel(LogLevel logLevel) {
      this.logLevel = logLevel;
   }

   /**
    * The first call moves the button into PROGRESS. For example, with a bar maximum of 100,
    * setProgress(100) then switches to FINISHED, while 99 or 101 leave it in PROGRESS, because
    * only exact equality is tested.
    */
   public void setProgress(int progress) {
      try {
         if (this.state != ZButtonState.PROGRESS) {
            setState(ZButtonState.PROGRESS);
         }
         if(progressBar != null ) {
            progressBar.setProgress(progress);
            if (progressBar.getMax() == progress) {
               setState(ZButtonState.FINISHED);
            }
         }
      }
      catch (Exception e){
         log(Log.ERROR, TAG, "error while setting the progress to: " + progress, e);
      }
   }

   /**
    * The state is stored and the view invalidated even if the helper failed, since each helper
    * catches its own exceptions; a state with no case updates the field without changing any view.
    */
   public void setState(ZButtonState state) {
      switch (state) {
         case IDEAL: ideal(); break;
         case PREPARING: preparing(); break;
         case PROGRESS: downloading(); break;
         case FINISHED: finished(); break;
         default: break;
      }
      this.state = state;
      this.invalidate();
   }

}
