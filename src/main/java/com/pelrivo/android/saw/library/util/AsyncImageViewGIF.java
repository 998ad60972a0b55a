/*
 * A FrameLayout that shows an image fetched by ImageLoader on a background thread, lays a progress
 * overlay over it while loading, and can swap in an animated GIF when its button is tapped. The
 * public setImageURL checks the cache file, starts a loader thread when needed, and shows either
 * the cached bitmap or the dummy drawable. The loader calls onImageLoaded or onImageLoadError,
 * which post a message to handler; handler calls setImage(imageURL) on success and hides the
 * overlay in both cases. Setting imageView to null makes the next setImage build a new view, a
 * GifDecoderView or a plain ImageView chosen by isAnimatingGIF, so that flag must be set before
 * the view is dropped.
 */
package com.pelrivo.android.saw.library.util;

import text.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.ImageHelper;
import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.Log;
import com.pelrivo.android.library.widget.GifDecoderView;
import com.pelrivo.android.saw.library.ResourceIds;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class AsyncImageViewGIF extends FrameLayout implements ImageLoader.OnImageLoadedListener {

    private static final String TAG = AsyncImageViewGIF.class.getSimpleName();

    /**
     * Chooses the view type setImage creates and makes setImage decode the cached file as a GIF
     * instead of a bitmap; setImageURL(String) clears it and animateGIF sets it.
     */
    public boolean isAnimatingGIF = false;

    /**
     * The scaleType attribute value indexes this array, so 0 gives MATRIX and 3 gives FIT_CENTER.
     */
    private static final ImageView.ScaleType[] sScaleTypeArray = {ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY,
            ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER,
            ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE};

    /**
     * The loaderType attribute value indexes this array: 0 is NEVER, 1 is ONCE and 2 is ALWAYS.
     */
    private static final LoaderType[] loaderTypeArray = {LoaderType.NEVER, LoaderType.ONCE, LoaderType.ALWAYS};

    private Context context = null;
    /**
     * A full-size, centred LinearLayout around the spinner; setImageURL creates it on first need
     * and reuses it afterwards.
     */
    private LinearLayout progressBar = null;
    private ImageView imageView = null;
    private boolean imageLoaded = false;
    private ImageLoader.OnImageLoadedListener onImageLoadedListener;
    /**
     * true if a cached image may be used without reloading it
     */
    public boolean cacheable = true;
    /**
     * Null makes setImage fall back to FIT_CENTER.
     */
    private ImageView.ScaleType scaleType = null;
    private Drawable dummyDrawable = null;
    private LoaderType loaderType = null;
    /**
     * A non-empty value makes setImage and setGIFURL show the animate button; the public
     * setImageURL sets it back to null.
     */
    private String gifURL;
    /**
     * Values above 0 round the corners of still bitmaps only; the GIF branch ignores it.
     */
    public int radiusRoundCorners=0;

    private Button animateGIFButton;

    public AsyncImageViewGIF(Context context) {
        this(context, null);
    }

    public AsyncImageViewGIF(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Bound to the looper of the thread that builds the view, so loader callbacks reach the views
     * through it. Message 0 means success and 1 means error. imageURL is read when the message is
     * handled, so a URL set in the meantime is the one that gets shown.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "enter handle " + imageURL + ", " + progressBar);
            // success
            if (msg.what == 0) {
                setImage(imageURL);
            }
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
            Log.d(TAG, "exit handle " + imageURL + ", " + progressBar);
        }
    };

    /**
     * Missing attributes fall back to: cacheable true, scaleType null (FIT_CENTER later), no dummy
     * drawable, and LoaderType.ALWAYS.
     */
    public AsyncImageViewGIF(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        TypedArray a = context.obtainStyledAttributes(attrs, LibraryResources.styleable.AsyncImageView, defStyle, 0);
        cacheable = a.getBoolean(LibraryResources.styleable.AsyncImageView_cachable, true);
        int index = a.getInt(LibraryResources.styleable.AsyncImageView_scaleType, -1);
        scaleType = index >= 0 ? sScaleTypeArray[index] : null;
        dummyDrawable = a.getDrawable(LibraryResources.styleable.AsyncImageView_dummy);
        dummyDrawable = a.getDrawable(LibraryResources.styleable.AsyncImageView_dummy);
        index = a.getInt(LibraryResources.styleable.AsyncImageView_loaderType, -1);
        loaderType = index >= 0 ? loaderTypeArray[index] : LoaderType.ALWAYS;
    }

    private void setImage(String url) {
        try {
            // Recorded before the view is created, so LoaderType.ONCE shows the dummy only on the
            // call that builds the view.
            boolean firstTime = imageView == null;
            // create new imageview id necessary
            if (imageView == null) {
                if (isAnimatingGIF) {
                    imageView = new GifDecoderView(context);
                    imageView.setAdjustViewBounds(true);
                } else {
                    imageView = new ImageView(context);
                }
                // The new child takes this view's own layout width and height, so setImage
                // requires layout params to be set on this view.
                FrameLayout.LayoutParams params = new LayoutParams(getLayoutParams().width, getLayoutParams().height);
                imageView.setLayoutParams(params);

                if (scaleType != null) {
                    imageView.setScaleType(scaleType);
                } else {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
            // The order of the children sets the stacking: the image is added first, and the GIF
            // button after it draws on top.
            removeAllViews();

            addView(imageView);

            // The button is stacked again only while a GIF URL is pending and the GIF is not yet
            // animating; animateGIF removes it for good.
            if(StringUtils.isNotEmpty(gifURL)){
                if((animateGIFButton!=null)&&(!isAnimatingGIF)){
                    addView(animateGIFButton);
                }
            }

            // A null URL means nothing usable is cached. The dummy is shown every time with
            // ALWAYS, only for a freshly built view with ONCE, and never with NEVER.
            if (url == null) {
                if ((loaderType == LoaderType.ALWAYS) || ((loaderType == LoaderType.ONCE) && (firstTime))) {
                    imageView.setImageDrawable(dummyDrawable);
                }
                imageLoaded = false;
            } else {
                ViewGroup.LayoutParams lp = null;

                if(isAnimatingGIF){
                    // The GIF is read from the file the loader saved. The bitmap that start
                    // returns sizes a WRAP_CONTENT height to fit the full width.
                    File gifFile = ImageLoader.getFile(getContext(), url);
                    if(gifFile!=null) {
                        BufferedInputStream gifBuffer =  new BufferedInputStream(new FileInputStream(gifFile));
                        Bitmap gifBitmap = ((GifDecoderView) imageView).start(gifBuffer);
                        lp = imageView.getLayoutParams();
                        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            lp.height = LayoutHelper.getHeightForMatchParentWidth(context, gifBitmap);
                        }
                    }
                }else {
                    final Bitmap img = getImg(url);
                    if (img != null) {
                        lp = imageView.getLayoutParams();
                        if(radiusRoundCorners>0){
                            imageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(img,radiusRoundCorners,lp.width,lp.height));
                        }else{
                            imageView.setImageBitmap(img);
                        }

                        // A wrap-content height is set to 0 for now. The real height is computed
                        // in a posted Runnable, after layout has given getWidth a value: the
                        // Runnable passes the screen width minus this view's width to
                        // LayoutHelper.
                        if (lp.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                            lp.height = 0;
                            post(new Runnable() {
                                public void run() {
                                    // The anonymous Runnable reads private state through the
                                    // static accessors below.
                                    int screenW = contextOf(AsyncImageViewGIF.this).getResources().getDisplayMetrics().widthPixels;
                                    int w = screenW - getWidth();
                                    ViewGroup.LayoutParams lp = imageViewOf(AsyncImageViewGIF.this).getLayoutParams();
                                    lp.height = LayoutHelper.getHeightForMatchParentWidth(getContext(), img, w);
                                    imageViewOf(AsyncImageViewGIF.this).setLayoutParams(lp);
                                }
                            });
                        }
                    }
                }

                // Turning off adjustViewBounds and applying the params again makes the changed
                // height take effect.
                if (lp != null) {
                    imageView.setAdjustViewBounds(false);
                    imageView.setLayoutParams(lp);
                }
                imageLoaded = true;
            }
        } catch (Exception ex) {
            Log.e(TAG, "can't set image: " + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Static accessors that reach one instance's private fields and setImage from nested or
     * outside code.
     */
    static Context contextOf(AsyncImageViewGIF that) {
        return that.context;
    }

    static LinearLayout progressBarOf(AsyncImageViewGIF that) {
        return that.progressBar;
    }

    static String imageUrlOf(AsyncImageViewGIF that) {
        return that.imageURL;
    }

    static ImageView imageViewOf(AsyncImageViewGIF that) {
        return that.imageView;
    }

    static void setImageFor(AsyncImageViewGIF that, String url) {
        that.setImage(url);
    }

    static String getLogTag() {
        return TAG;
    }

    /**
     * Written by setImageURL before setImage runs; handler reads it when a load finishes.
     */
    private String imageURL = null;

    public String getImageURL() {
        return imageURL;
    }

    private boolean isImageInCache(String url) {
        return ImageLoader.getFile(getContext(), url).exists();
    }

    /**
     * Each call starts a new thread. The ImageLoader gets this view as its listener, and
     * isAnimatingGIF tells it whether a GIF is wanted.
     */
    private void loadImage(String url) {
        new Thread(new ImageLoader(getContext(), url,isAnimatingGIF, this)).start();
    }

    /**
     * loadAsync only controls the spinner, while the fetch runs whenever caching is off or no file
     * exists. With refresh=true the spinner shows exactly when a fetch starts. With refresh=false
     * it shows only for an uncached image and a loaderType that allows it. Example:
     * cacheable=false, cached, refresh=false: the cached image shows at once, a fetch runs with no
     * spinner, and the success message then sets the image again.
     */
    private void setImageURL(String url, boolean refresh) {
        boolean isNewImageView = imageView==null;

        boolean loadAsync = false;
        boolean inCache = false;
        // A URL rejected by StringUtils.isNotBlank does no lookup and no fetch, and leaves inCache false, so only
        // the dummy path runs.
        if (StringUtils.isNotBlank(url)) {
            inCache = isImageInCache(url);
            if (!cacheable || !inCache) {
                loadAsync = true;
            }
            if (!refresh) {
                if (!inCache) {
                    if ((loaderType == LoaderType.ALWAYS) || ((loaderType == LoaderType.ONCE) && (isNewImageView))) {
                        loadAsync = true;
                    } else {
                        loadAsync = false;
                    }
                } else {
                    loadAsync = false;
                }
            }
            // the image is always fetched unless a usable cached copy exists; loadAsync only drives the progress bar
            if (!cacheable || !inCache) {
                loadImage(url);
            }
        }
        imageURL = url;
        // A cached image is shown at once and the listener is told synchronously. Otherwise the
        // dummy path runs, except in GIF mode, where nothing is shown until the loader finishes.
        if (inCache) {
            setImage(url);
            if (onImageLoadedListener != null) {
                onImageLoadedListener.onImageLoaded(url);
            }
        } else {
            if(!isAnimatingGIF) {
                setImage(null);
            }
        }

        if (loadAsync) {
            if (progressBar == null) {
                ProgressBar p;
                // Before the first layout the width is 0, so the small spinner is chosen; above
                // 150 px the normal one is used.
                int w = this.getWidth();
                if (w > 150) {
                    p = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                } else {
                    p = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
                }
                p.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                progressBar = new LinearLayout(context);
                progressBar.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                progressBar.setGravity(Gravity.CENTER);
                progressBar.addView(p);
                addView(progressBar);
            } else if (progressBar.getParent() == null) {
                addView(progressBar);
            }
            progressBar.setVisibility(VISIBLE);
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(GONE);
            }
        }
    }

    @Override
    public void onImageLoaded(String url) {
        // The listener below is called on the loader's thread, before handler has set the image.
        handler.sendEmptyMessage(0);
        if (onImageLoadedListener != null) {
            onImageLoadedListener.onImageLoaded(url);
        }
    }

    @Override
    public void onImageLoadError(String url) {
        handler.sendEmptyMessage(1);
        if (onImageLoadedListener != null) {
            onImageLoadedListener.onImageLoadError(url);
        }
    }

    public void refresh() {
        // Uses the current URL with refresh=true, so a cacheable image that is already cached is
        // not fetched again.
        setImageURL(imageURL, true);
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public void setDummy(Drawable dummy) {
        this.dummyDrawable = dummy;
    }

    public void setGIFURL(String url){
        // Call this after the public setImageURL, because that method clears gifURL. The button is
        // 60 dp square and centred, and tapping it runs animateGIF.
        gifURL = url;

        if(StringUtils.isNotEmpty(gifURL)) {
            if (animateGIFButton == null) {
                animateGIFButton = new Button(context);
                animateGIFButton.setBackground(context.getDrawable(ResourceIds.drawable.animate_gif));
                LayoutParams lp = new LayoutParams(LayoutHelper.getPixelsFromDp(context, 60.0F), LayoutHelper.getPixelsFromDp(context, 60.0F));
                lp.gravity = Gravity.CENTER;
                animateGIFButton.setTextColor(Color.WHITE);
                animateGIFButton.setText("GIF");
                animateGIFButton.setLayoutParams(lp);
                animateGIFButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animateGIF();
                    }
                });
            }

            // Adds the button unless it is already attached to a parent.
            if (animateGIFButton.getParent() == null) {
                addView(animateGIFButton);
            }
        }
    }

    /**
     * Leaves GIF mode and drops the view, so the next setImage builds a plain ImageView.
     */
    public void setImageURL(String imageURL) {
        if(isAnimatingGIF) {
            isAnimatingGIF = false;
            imageView = null;
        }
        gifURL = null;
        setImageURL(imageURL, false);
    }

    /**
     * true once an image has been set on the view
     */
    public boolean isImageLoaded() {
        return this.imageLoaded;
    }

    /**
     * controls when the dummy image and the progress bar are shown
     */
    private static enum LoaderType {
        /**
         * Used in setImage and setImageURL. NEVER suppresses both the dummy and the spinner for a
         * non-refresh load that is not cached; ONCE allows them only when the image view is new.
         */
        NEVER, ONCE, ALWAYS;
    }

    /**
     * Decodes the loader's file from the app's private files directory. Returns null for a null
     * name, for a failure, or when BitmapFactory cannot decode the file.
     */
    public Bitmap getImg(String name) {
        if (name == null) {
            return null;
        }
        try {
            String file = ImageLoader.getFileName(name);
            return BitmapFactory.decodeFile(getContext().getFileStreamPath(file).getPath());
        } catch (Exception ex) {
            Log.e(TAG, "Exception " + ex.getLocalizedMessage());
        }
        return null;
    }

    public void setOnImageLoadedListener(ImageLoader.OnImageLoadedListener onImageLoadedListener) {
        this.onImageLoadedListener = onImageLoadedListener;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Does nothing without a GIF URL. Otherwise the order counts: the flag is set before imageView
     * is dropped, so setImage builds a GifDecoderView, and refresh=true shows the spinner whenever
     * a fetch starts.
     */
    public void animateGIF(){
        if(StringUtils.isNotEmpty(gifURL)) {
            removeView(animateGIFButton);
            isAnimatingGIF = true;
            imageView = null;
            setImageURL(gifURL,true);
        }
    }
}
