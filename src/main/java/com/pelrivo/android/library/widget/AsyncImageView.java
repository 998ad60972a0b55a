/*
 * Shows an image for a URL, using a local copy when one exists and caching is allowed, and
 * otherwise starting an ImageLoader on a new thread and showing a dummy drawable and a progress
 * overlay. The loader reports back through onImageLoaded or onImageLoadError, which post a message
 * to the handler. The handler then runs setImage with whatever imageURL holds at that moment and
 * hides the overlay. setImage rebuilds the single child image view when it is missing or when a
 * GIF needs a GifDecoderView. It also resizes that child when the layout height is WRAP_CONTENT.
 * loaderType decides when the dummy and the overlay appear.
 */
package com.pelrivo.android.library.widget;

import text.StringUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.ImageHelper;
import com.pelrivo.android.library.util.ImageLoader;
import com.pelrivo.android.library.util.ImageLoader.OnImageLoadedListener;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class AsyncImageView extends FrameLayout implements OnImageLoadedListener
{
    /**
     * Set by setImageURL from the file name. It makes setImage build a GifDecoderView and is also
     * passed to each ImageLoader.
     */
    public boolean isAnimGif = false;
    /**
     * A value above zero rounds the corners of plain bitmaps, using the child's layout width and
     * height. GIF frames are never rounded.
     */
    public int radiusRoundCorners = 0;
    private static final String TAG = "AsyncImageView";

    /**
     * NEVER hides the dummy and the progress overlay (a refresh still shows the overlay). ONCE
     * shows them only while no image view exists yet. ALWAYS shows them on every load.
     */
    private enum LoaderType
    {
        NEVER,
        ONCE,   // The first time
        ALWAYS  // Always
    }

    private OnImageLoadedListener onImageLoadedListener;
    private Context context = null;
    private String imageURL = null;
    private LinearLayout progressBar = null;
    private ImageView imageView = null;
    /**
     * Becomes true whenever setImage handles a non-null URL, even if no bitmap could be decoded.
     * setImage(null) resets it to false.
     */
    private boolean imageLoaded = false;
    /**
     * When false, a download starts even if a local copy exists.
     */
    public boolean cacheable = true;
    /**
     * The scaleType attribute's integer is used directly as an index, so the order here decides
     * the mapping.
     */
    private static final ScaleType sScaleTypeArray[] = {
        ScaleType.MATRIX,
        ScaleType.FIT_XY,
        ScaleType.FIT_START,
        ScaleType.FIT_CENTER,
        ScaleType.FIT_END,
        ScaleType.CENTER,
        ScaleType.CENTER_CROP,
        ScaleType.CENTER_INSIDE
    };
    private ScaleType scaleType = null;
    private Drawable dummyDrawable = null;
    /**
     * Indexed by the loaderType attribute's integer, in the same way as sScaleTypeArray.
     */
    private static final LoaderType[] loaderTypeArray = {
        LoaderType.NEVER,
        LoaderType.ONCE,
        LoaderType.ALWAYS
    };
    private LoaderType loaderType = null;

    public AsyncImageView(Context context)
    {
        this(context, null);
    }

    public AsyncImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Defaults when an attribute is absent: cacheable is true, scaleType is null (which becomes
     * FIT_CENTER in setImage), and loaderType is ALWAYS.
     */
    public AsyncImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.context = context;
        // Read all the attrs
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.AsyncImageView, defStyle, 0);
        
        cacheable = attributeArray.getBoolean(LibraryResources.styleable.AsyncImageView_cachable, true);

        int scaleTypeIndex = attributeArray.getInt(LibraryResources.styleable.AsyncImageView_scaleType, -1);
        scaleType = scaleTypeIndex >= 0 ? sScaleTypeArray[scaleTypeIndex] : null;

        dummyDrawable = attributeArray.getDrawable(LibraryResources.styleable.AsyncImageView_dummy);
        dummyDrawable = attributeArray.getDrawable(LibraryResources.styleable.AsyncImageView_dummy);
        
        int loaderTypeIndex = attributeArray.getInt(LibraryResources.styleable.AsyncImageView_loaderType, -1);
        loaderType = loaderTypeIndex >= 0 ? loaderTypeArray[loaderTypeIndex] : LoaderType.ALWAYS;
    }
    
    /**
     * Checks for the file that ImageLoader would write for this URL.
     */
    private boolean isImageInCache(String url)
    {
        return ImageLoader.getFile(getContext(), url).exists();
    }

    /**
     * Each call starts a new thread. The results come back through this view's listener methods.
     */
    private void loadImage(String url)
    {
        Thread t = new Thread(new ImageLoader(getContext(), url, isAnimGif, this));
        t.start();
    }

    /**
     * Builds or reuses the child view and fills it from the local file for the URL. A null URL
     * shows the dummy instead.
     */
    private void setImage(String url)
    {
        try
        {
            // This is also true when the child was detached, for example by an earlier
            // removeAllViews. It is computed before the rebuild, so the ONCE check below still
            // sees the pre-rebuild state.
            boolean noImageLoaded = imageView == null || imageView.getParent() != this;
    
            if (noImageLoaded || (isAnimGif && !(imageView instanceof GifDecoderView)))
            {
                // The progress overlay is removed along with everything else; setImageURL puts it
                // back when it shows it again.
                removeAllViews();
                if (isAnimGif)
                {
                    imageView = new GifDecoderView(context);
                    imageView.setAdjustViewBounds(true);
                }
                else
                {
                    imageView = new ImageView(context);
                }
                // Copies this view's own width and height, so layout params must already be set.
                // Otherwise the exception is caught below and only logged.
                imageView.setLayoutParams(new LayoutParams(getLayoutParams().width, getLayoutParams().height));
                imageView.setScaleType(scaleType != null ? scaleType : ScaleType.FIT_CENTER);
                addView(imageView);
            }
            if (url == null)
            {
                // With ONCE, the dummy goes only into a freshly built view, so a reused view keeps
                // its previous image.
                if (loaderType == LoaderType.ALWAYS || (loaderType == LoaderType.ONCE && noImageLoaded))
                {
                    imageView.setImageDrawable(dummyDrawable);
                }
                imageLoaded = false;
            }
            else
            {
                ViewGroup.LayoutParams llp = null;
                if (isAnimGif)
                {
                    // The decoder plays from a stream over the local file. The first frame it
                    // returns gives the aspect ratio.
                    File f = ImageLoader.getFile(getContext(), url);
                    if (f != null)
                    {
                        BufferedInputStream is = new BufferedInputStream(new FileInputStream(f));
                        Bitmap firstFrame = ((GifDecoderView) imageView).start(is);
                        llp = imageView.getLayoutParams();
                        if (llp.height == LayoutParams.WRAP_CONTENT)
                        {
                            // Replaces WRAP_CONTENT with the height that the first frame needs at
                            // full width.
                            llp.height = LayoutHelper.getHeightForMatchParentWidth(getContext(), firstFrame);
                        }
                    }
                }
                else
                {
                    final Bitmap img = getImg(url);
                    if (img != null)
                    {
                        llp = imageView.getLayoutParams();
                        if (radiusRoundCorners > 0)
                        {
                            imageView.setImageBitmap(ImageHelper.getRoundedCornerBitmap(img, radiusRoundCorners, llp.width, llp.height));
                        }
                        else
                        {
                            imageView.setImageBitmap(img);
                        }
                        if (llp.height == LayoutParams.WRAP_CONTENT)
                        {
                            // The height stays at zero until the posted task runs. That task runs
                            // after the current message, when getWidth reflects a layout pass.
                            llp.height = 0;
                            post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                    // For example, a 1080-pixel-wide screen and a 300-pixel-wide
                                    // view give a containerWidth of 780.
                                    int containerWidth = metrics.widthPixels - getWidth();
                                    ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
                                    layoutParams.height = LayoutHelper.getHeightForMatchParentWidth(getContext(), img, containerWidth);
                                    imageView.setLayoutParams(layoutParams);
                                }
                            });
                        }
                    }
                }
                // This is non-null only when a frame or bitmap was decoded. Turning off
                // adjustViewBounds keeps the explicit height from being overridden by the
                // drawable's aspect ratio.
                if (llp != null)
                {
                    imageView.setAdjustViewBounds(false);
                    imageView.setLayoutParams(llp);
                }
                imageLoaded = true;
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a missing file or missing layout params, is only logged. The
            // view keeps what it already showed.
            Log.e(TAG, "can't set image: " + e.getLocalizedMessage(), e);
        }
    }

    public String getImageURL()
    {
        return imageURL;
    }

    /**
     * Decodes the locally stored file for the URL from the app's private files directory. It
     * returns null for a null URL, an undecodable file or any exception.
     */
    public Bitmap getImg(String url)
    {
        if (url == null)
            return null;
        try
        {
            String fileName = ImageLoader.getFileName(url);
            String path = getContext().getFileStreamPath(fileName).getPath();
            Bitmap bm = BitmapFactory.decodeFile(path);
            return bm;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Exception " + e.getLocalizedMessage());
            return null;
        }
    }

    public boolean isImageLoaded()
    {
        return imageLoaded;
    }

    @Override
    public void onImageLoadError(String imageUrl)
    {
        // The display update is posted to the handler rather than done here. The listener is
        // called directly afterwards, on the thread that called this method.
        handler.sendEmptyMessage(GIF_NOT_LOADED);
        if (onImageLoadedListener != null)
            onImageLoadedListener.onImageLoadError(imageUrl);
    }

    @Override
    public void onImageLoaded(String imageUrl)
    {
        handler.sendEmptyMessage(GIF_LOADED);
        if (onImageLoadedListener != null)
            onImageLoadedListener.onImageLoaded(imageUrl);
    }

    /**
     * Message codes sent to the handler. Only GIF_LOADED triggers a reload; both codes hide the
     * overlay.
     */
    private static final int GIF_LOADED = 0;
    private static final int GIF_NOT_LOADED = 1;

    /**
     * Bound to the looper of the thread that constructed the view. On success it reloads from
     * imageURL at handling time, so only the most recently set URL is ever displayed.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            Log.d(TAG, "enter handle " + imageURL + ", " + progressBar);
            if (msg.what == GIF_LOADED)
            {
                setImage(imageURL);
            }
            if (progressBar != null)
            {
                progressBar.setVisibility(View.GONE);
            }
            Log.d(TAG, "exit handle " + imageURL + ", " + progressBar);
        }
    };

    /**
     * The progress overlay shows only if a download actually starts, that is when caching is off
     * or no local copy exists.
     */
    public void refresh()
    {
        setImageURL(imageURL, true);
    }

    public void setCacheable(boolean cacheable)
    {
        this.cacheable = cacheable;
    }

    /**
     * Takes effect the next time setImage runs with a null URL.
     */
    public void setDummy(Drawable dummyDrawable)
    {
        this.dummyDrawable = dummyDrawable;
    }

    public void setImageURL(String url)
    {
        setImageURL(url, false);
    }
    
    public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener)
    {
        this.onImageLoadedListener = onImageLoadedListener;
    }

    /**
     * Applies only to image views built afterwards. An existing child keeps its scale type.
     */
    public void setScaleType(ScaleType scaleType)
    {
        this.scaleType = scaleType;
    }

    /**
     * A non-empty URL decides the GIF mode, checks the cache and may start a download. A local
     * copy is then shown and reported at once; otherwise the dummy path runs until the handler
     * reloads. With cacheable false and a local copy, the old copy is shown and reported now, and
     * the download's completion reloads and reports again.
     */
    private void setImageURL(String url, boolean refresh)
    {
        boolean localCachable = false;
        boolean showProgress = false;
        // Unlike the check in setImage, this only tests for null.
        boolean noImageLoaded = imageView == null;

        // An empty URL fetches nothing, so setImage(null) shows the dummy and the overlay is
        // hidden.
        if (StringUtils.isNotEmpty(url))
        {
            // The GIF decision is based only on the file name, also accepting a trailing slash. It
            // is made before setImage, so the child view type follows the URL being set.
            isAnimGif = ImageLoader.getFileName(url).toLowerCase().endsWith("gif") || ImageLoader.getFileName(url).toLowerCase().endsWith("gif/");
            localCachable = isImageInCache(url);
            if (!cacheable || !localCachable)
            {
                if (refresh)
                {
                    showProgress = true;
                }
                else if (!localCachable)
                {
                    showProgress = loaderType == LoaderType.ALWAYS || (loaderType == LoaderType.ONCE && noImageLoaded);
                }
                // Fetch the remote image
                loadImage(url);
            }
        }

        // Stored before setImage and before any handler message, so the handler always reloads the
        // latest URL.
        imageURL = url;

        if (localCachable)
        {
            setImage(url);
            if (onImageLoadedListener != null)
                onImageLoadedListener.onImageLoaded(url);
        }
        else
            setImage(null);

        if (showProgress)
        {
            if (progressBar == null)
            {
                ProgressBar spinner;
                // getWidth is 0 before the first layout, so an early call gets the small spinner.
                if (getWidth() > 150)
                    spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                else
                    spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
                spinner.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                progressBar = new LinearLayout(context);
                progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                progressBar.setGravity(Gravity.CENTER);
                progressBar.addView(spinner);
                // Added after the image view, so the FrameLayout draws it on top.
                addView(progressBar);
            }
            else if (progressBar.getParent() == null)
                addView(progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }
        else if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }
}
