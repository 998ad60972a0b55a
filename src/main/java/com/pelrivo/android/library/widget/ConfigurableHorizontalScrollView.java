/*
 * A horizontal scroll view that can have scrolling turned off and that reports every scroll change
 * to a listener. After the finger lifts, scrollerTask polls the scroll position every
 * SCROLLER_TASK_DELAY milliseconds. It reports onScrollStopped once two polls in a row see the
 * same position. In grid mode, a poll that moved at most gridScrollMinDistance snaps to the
 * nearest multiple of gridItemWidth and reports that item index. setGridItemWidth must give a
 * positive width before grid-mode polling runs, because the snap divides by it.
 */
package com.pelrivo.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.LayoutHelper;

public class ConfigurableHorizontalScrollView extends HorizontalScrollView
{
    /**
     * Value of the mode attribute that turns on snapping; the default 0 never snaps.
     */
    private static final int MODE_GRID = 1;

    /**
     * Poll interval for scrollerTask, in milliseconds.
     */
    private static final int SCROLLER_TASK_DELAY = 100;

    private int mode = 0;
    private int initialPositionX;
    private int initialPositionY;
    private Runnable scrollerTask;
    private boolean scrollEnabled = true;  
    private ConfigurableHorizontalScrollViewListener configurableHorizontalScrollViewListener = null;
    private int gridItemWidth = 0;
    /**
     * 5 dp converted to pixels. Movement between polls at or below this triggers the grid snap.
     */
    private int gridScrollMinDistance = 0;

    public interface ConfigurableHorizontalScrollViewListener
    {
        void onScrollChanged(ConfigurableHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
        void onScrollStopped(int scrollX, int scrollY, int scrolledItemPosition);
    }

    public ConfigurableHorizontalScrollView(Context context)
    {
        this(context, null, 0);
    }

    public ConfigurableHorizontalScrollView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ConfigurableHorizontalScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Read all the attrs
        TypedArray attributeArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.ConfigurableHorizontalScrollView);

        mode = attributeArray.getInt(LibraryResources.styleable.ConfigurableHorizontalScrollView_mode, 0);
        scrollEnabled = attributeArray.getBoolean(LibraryResources.styleable.ConfigurableHorizontalScrollView_scrollEnabled, true);
        gridScrollMinDistance = LayoutHelper.getPixelsFromDp(context, 5);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // With scrolling disabled, no poller or touch listener is installed, so onScrollStopped
        // never fires.
        if (!scrollEnabled)
            return;

        scrollerTask = new Runnable()
        {
            public void run()
            {
                int   newPositionX  = getScrollX();
                int newPositionY    = getScrollY();

                int diff, scrolledItemPosition = -1;
                boolean scrolledPosition = true;
                // The snap target is computed from the previous poll's position. For example,
                // width 200 and initialPositionX 310 give (310 + 100) / 200 = 2, so the target is
                // 400.
                if (mode == MODE_GRID && Math.abs(diff = (initialPositionX - newPositionX)) <= gridScrollMinDistance)
                {
                    // Snap to the nearest grid item
                    scrolledItemPosition = (initialPositionX + gridItemWidth / 2) / gridItemWidth;
                    // If the view is not yet at the target, it starts a smooth scroll. The stop
                    // check below then fails and polling continues.
                    if ((scrolledPosition = (scrolledItemPosition * gridItemWidth == newPositionX)) == false)
                        smoothScrollTo(scrolledItemPosition * gridItemWidth, 0);
                }

                // In grid mode, a stop always passes through the snap branch, because zero
                // movement is within the threshold. scrolledItemPosition is therefore -1 only
                // outside grid mode.
                if (scrolledPosition && (initialPositionX - newPositionX == 0) && (initialPositionY - newPositionY) == 0)
                {
                    // has stopped
                    if (configurableHorizontalScrollViewListener != null)
                    {
                        configurableHorizontalScrollViewListener.onScrollStopped(newPositionX, newPositionY, scrolledItemPosition);
                    }
                }
                else
                {
                    // The current position becomes the baseline for the next poll.
                    initialPositionX = getScrollX();
                    initialPositionY = getScrollY();
                    ConfigurableHorizontalScrollView.this.postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
                }
            }
        };

        setOnTouchListener(new OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_UP)  // If the user has lift the finger
                {
                    initialPositionX = getScrollX();
                    initialPositionY = getScrollY();
                    // Removing pending callbacks keeps repeated lifts from running several pollers
                    // at once.
                    ConfigurableHorizontalScrollView.this.removeCallbacks(scrollerTask);
                    ConfigurableHorizontalScrollView.this.postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
                }
                // Returning false lets the normal scroll handling process every touch.
                return false;
            }
        });
    }

    public int getGridItemWidth()
    {
        return gridItemWidth;
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // When scrolling is disabled, touches are neither intercepted nor consumed, so they reach
        // children and parents.
        if (scrollEnabled)
            return super.onInterceptTouchEvent(ev);
        else
            return false;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY)
    {
        super.onScrollChanged(x, y, oldX, oldY);
        // Also fires for scrolls caused by the grid snap's smoothScrollTo.
        if (configurableHorizontalScrollViewListener != null)
            configurableHorizontalScrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        if (scrollEnabled)
            return super.onTouchEvent(ev);
        else
            return false;
    }

    public void setConfigurableHorizontalScrollViewListener(ConfigurableHorizontalScrollViewListener configurableHorizontalScrollViewListener)
    {
        this.configurableHorizontalScrollViewListener = configurableHorizontalScrollViewListener;
    }

    public void setGridItemWidth(int gridItemWidth)
    {
        this.gridItemWidth = gridItemWidth;
    }
}
