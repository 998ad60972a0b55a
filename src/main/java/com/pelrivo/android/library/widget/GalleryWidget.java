package com.pelrivo.android.library.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.pelrivo.android.library.LibraryResources;
import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.library.util.Log;

/**
 * Horizontal gallery that inflates every adapter item into one LinearLayout and, once a touch or
 * click ends, polls the scroll position until it settles and then snaps to a grid of equal item
 * widths.
 */
public class GalleryWidget extends HorizontalScrollView implements View.OnClickListener {
   
    private static final String TAG = GalleryWidget.class.getSimpleName();
    
    /**
     * Poll interval of the scroller task; a position unchanged across one interval counts as
     * stopped.
     */
    private static final int SCROLLER_TASK_DELAY = 50; // in ms
    
    /**
     * Values of the snap attribute; 0 disables snapping entirely.
     */
    private static final int SNAP_LEFT = 1;
    private static final int SNAP_CENTER = 2;
    private static final int SNAP_RIGHT = 3;
    
    /**
     * Number of items copied before and after the real items in endless mode, so the view can jump
     * between matching copies without a visible gap.
     */
    private static final int ENDLESS_OVERLAP_ITEMS = 3;
    
    private WidgetState currentState = WidgetState.STILL;
    private AdapterDataSetObserver adapterDataSetObserver;
    private LinearLayout contentContainer;
    private ListAdapter listAdapter;
    
    // initial position of the ScrollView. Used with scrollerTask
    private int initialPositionX;
    private int initialPositionY;
    private int gridScrollMinDistance;

    private OnGalleryItemSnappedListener onGalleryItemSnappedListener;
    private ConfigurableHorizontalScrollView.ConfigurableHorizontalScrollViewListener configurableHorizontalScrollViewListener;
    
    private ScrollerTask scrollerTask;
    private int gridItemWidth;
    private int padding;
    private int snap;
    private boolean endless;
    private boolean directSnap;
    
    // childcount at the  beginning and end of an endless list which must 
    // also be added in order to allow an endless scroll
    private int additionalItemsLeft;
    private int additionalItemsRight;
    // pixel sizes of the content view maximum left and maximum right
    private int leftBorder;
    private int rightBorder;
    // currently selected element
    private int selectedItemIndex;
    
    public GalleryWidget(Context context) {
        this(context, null);
    }
    
    public GalleryWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public GalleryWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // Defaults are set before the styled attributes are read, which then override snap,
        // endless and directSnap.
        snap = 0;
        endless = false;
        contentContainer = null;
        adapterDataSetObserver = null;
        listAdapter = null;
        gridItemWidth = 0;
        gridScrollMinDistance = 0;
        padding = 0;
        additionalItemsLeft = 0;
        additionalItemsRight = 0;
        onGalleryItemSnappedListener = null;
        configurableHorizontalScrollViewListener = null;
        leftBorder = 0;
        rightBorder = 0;
        selectedItemIndex = 0;
        
        TypedArray typedArray = context.obtainStyledAttributes(attrs, LibraryResources.styleable.GalleryWidget);
        snap = typedArray.getInt(LibraryResources.styleable.GalleryWidget_snap, 0);
        endless = typedArray.getBoolean(LibraryResources.styleable.GalleryWidget_endless, false);
        directSnap = typedArray.getBoolean(LibraryResources.styleable.GalleryWidget_directSnap, false);
        
        // A movement of at most 5dp between two polls counts as small enough to snap.
        gridScrollMinDistance = LayoutHelper.getPixelsFromDp(context, 5.0f);
        
        // create content container which holds all child items
        contentContainer = new LinearLayout(context);
        // The widget holds this one container as its only direct child, as a HorizontalScrollView
        // requires.
        contentContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        contentContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(contentContainer);
        
        init();
    }
    
    private enum WidgetState
    {
        STILL,
        MOVING,
        SCROLLING,
        SWITCHING
    }
    
    public interface OnGalleryItemSnappedListener {
        public void onGalleryItemSnapped(GalleryWidget galleryWidget, View view, int selectorPosition);
    }
    
    /**
     * Returning false always lets the scroll view handle the touch itself; this listener only
     * tracks state and starts polling on release.
     */
    class GalleryWidgetOnTouchListner implements View.OnTouchListener {

        /*
         * (non-Javadoc)
         * IMPORTANT: return true if implemented widget implemented by user should not react to this action.
         * false, if you should act on this and all subsequently events as well
         * 
         * @see View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            
            if (listAdapter == null)
            {
                Log.w(TAG, "can't act without listadapter set");
            }
            else
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        currentState = WidgetState.MOVING;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        currentState = WidgetState.SCROLLING;
                        initialPositionX = getScrollX();
                        initialPositionY = getScrollY();
                        // The starting position is recorded first so the task can tell whether
                        // scrolling still moves after the delay.
                        removeCallbacks(scrollerTask);
                        postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
                        break;
                }
            }
            
            return false;
        }
    }
    
    class ScrollerTask implements Runnable {

        /**
         * With a padding of 20, a 1000px container and a 300px view, targets below 740 are
         * accepted.
         */
        private boolean scrollPossible(int targetPositionX)
        {
            // allow a tolerance of twice the padding at the right end
            return targetPositionX < contentContainer.getMeasuredWidth() - getMeasuredWidth() + (2 * padding); 
        }
        
        /**
         * Rounds to the nearest item: with gridItemWidth 100 and a scroll of 149, (149 + 50) / 100
         * gives 1; with 150 it gives 2. Divides by gridItemWidth, so callers must check it is
         * non-zero.
         */
        private int getCurrentGridItemIndex()
        {
            int snapCorrection = 0;
            
            if (snap == SNAP_CENTER)
            {
                // centered snapping needs no correction
            }
            else if (snap == SNAP_RIGHT)
            {
                // For right snapping, the right edge of the view decides the item, so the view
                // width less one item is added first.
                snapCorrection = getMeasuredWidth() - gridItemWidth;
            }

            /*
             * NOTE: we always do rounding up here:
             * round( x / gridItemsWidth) = (x + gridItemWidth/2)/gridItemsWidth 
             */
            return (initialPositionX + gridItemWidth / 2 + snapCorrection) / gridItemWidth;
        }
        
        public void run() {
            boolean stopped = true;

            int newPositionX = getScrollX();
            int newPositionY = getScrollY();
            
            // position where we want to smooth scroll to (grid)
            int targetPositionX = -1;
            // grid item index the current position (may difer from targetPositionX based on snap settings of the widget)
            int currentSelectorPosition = -1;
            
            // snap only if enabled and the last step was small or direct snap is set
            if ((snap != 0) && ((Math.abs(initialPositionX - newPositionX) <= gridScrollMinDistance) || directSnap))
            {
                // we have to calculate the scroll position we want to smooth scroll to
                if (gridItemWidth != 0)
                {
                    currentSelectorPosition = getCurrentGridItemIndex();
                    
                    targetPositionX = currentSelectorPosition * gridItemWidth;
                    // snap to the right
                    if (snap == SNAP_RIGHT)
                    {
                        targetPositionX = targetPositionX - (getMeasuredWidth() - gridItemWidth);
                    }

                    // only smooth to target position if it's different from the current scroll position AND if the scroll possible
                    if (targetPositionX != newPositionX && scrollPossible(targetPositionX)) {
                        smoothScrollTo(targetPositionX, 0);
                        stopped = false;
                    }
                }
                else
                {
                    Log.w(TAG, "can't determine grid position as gridItemWidth is 0");
                }
            }
            
            // Listeners fire only once a poll sees no movement at all, on both axes.
            if (stopped && (initialPositionX - newPositionX == 0) && (initialPositionY - newPositionY == 0))
            {
                if (configurableHorizontalScrollViewListener != null) {
                    configurableHorizontalScrollViewListener.onScrollStopped(newPositionX, newPositionY, currentSelectorPosition);
                }
                if (snap != 0 && currentSelectorPosition != -1 && onGalleryItemSnappedListener != null) {
                    // The listener gets the container child, but an index with the endless copies
                    // on the left removed.
                    onGalleryItemSnappedListener.onGalleryItemSnapped(GalleryWidget.this, contentContainer.getChildAt(currentSelectorPosition), currentSelectorPosition - additionalItemsLeft);
                }

                // Set to -1 - additionalItemsLeft when snapping did not run.
                selectedItemIndex = currentSelectorPosition - additionalItemsLeft;
                
                currentState = WidgetState.STILL;
            }
            else
            {
                // Still moving: record the new position and poll again.
                initialPositionX = getScrollX();
                initialPositionY = getScrollY();
                postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
            }
        }
        
    }
    
    /**
     * Sub-class in order to when observing the adapter for changes
     */
    class AdapterDataSetObserver extends DataSetObserver {

        /* (non-Javadoc)
         * @see android.database.DataSetObserver#onChanged()
         */
        @Override
        public void onChanged() {
            // Rebuilds every child on each change; the item width is only measured once, while it
            // is still 0.
            updateContainerEntries();
            
            if (gridItemWidth == 0) {
                calculateContentContainer();
            }
        }
        
    }
    
    /**
     * Calculates the width of a grid item at the next possible.
     */
    private void calculateContentContainer()
    {
        // Waits for the next layout pass, since measured widths are 0 until then, and removes
        // itself after a single run.
        contentContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            
            @TargetApi(16)
            private void removeLayoutListener() {
                contentContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            
            @Override
            public void onGlobalLayout() {
                calculateContentContainerInner();
                removeLayoutListener();
            }
        });
    }
    
    private void calculateContentContainerInner()
    {
        int childCount = listAdapter != null ? listAdapter.getCount() : 0;
        if (childCount > 0 && contentContainer.getMeasuredWidth() > 0) {
            // All items, copies included, are assumed equally wide: a 1200px container with no
            // padding and 4 items plus 3 copies on each side gives 120px each.
            gridItemWidth = (contentContainer.getMeasuredWidth() - 2 * padding) / (childCount + additionalItemsLeft + additionalItemsRight);  
        }
        
        if (snap == SNAP_CENTER)
        {
            if (gridItemWidth > 0)
            {
                // Center snapping pads both sides by half the leftover width, so item 0 can sit in
                // the middle: view 480 and item 120 give padding 180.
                padding = (getMeasuredWidth() - gridItemWidth) / 2;
            }
        }
        contentContainer.setPadding(padding, 0, padding, 0);
        
        if (snap != 0 && onGalleryItemSnappedListener != null && contentContainer.getChildCount() > 0)
        {
            scrollToItemAtIndex(selectedItemIndex, false);
            // The child index adds the left copies back, because selectedItemIndex counts real
            // items only.
            onGalleryItemSnappedListener.onGalleryItemSnapped(GalleryWidget.this, contentContainer.getChildAt(selectedItemIndex + additionalItemsLeft), selectedItemIndex);        }
    }
    
    
    private void init()
    {
        scrollerTask = new ScrollerTask();
        
        setOnTouchListener(new GalleryWidgetOnTouchListner());
    }

    /**
     * Scrolls to item at index. In case the widget is configured to be endless, 
     * calling this method might trigger additional scrolling.
     * 
     * @param index needs to be a correct index in the adapter.
     */
    private void scrollToItemAtIndex(int index, boolean smooth)
    {
        // Index is in adapter terms; the left endless copies are added to get the container
        // position.
        selectedItemIndex = index;
        
        // Computes the offset in container children, without checking that the index is inside the
        // adapter range.
        index = index + additionalItemsLeft;
        
        int childAtIndexPosX = index * gridItemWidth;
        if (snap == SNAP_RIGHT)
        {
            childAtIndexPosX -= (getMeasuredWidth() - gridItemWidth);
        }
        
        if (smooth)
        {
            smoothScrollTo(childAtIndexPosX, 0);
        }
        else
        {
            scrollTo(childAtIndexPosX, 0);
        }
    }
    
    private void updateContainerEntries()
    {
        if (listAdapter != null)
        {
            View selectedView = null;
            Object selectedItemTag = null;
            
            // we need to properly handle the case where we got the first data after
            // the user has already selected one - in that case we can not simply reset
            // the selection. We have to store the currently selected element, add the 
            // potential necessary "endless" girds left and right of the element 
            // and then select the element that was already there before.
            
            // 1. get current selected item
            if (selectedItemIndex != 0)
            {
                // The selected item is looked up by its tag, so the same item can be reselected
                // after the children are rebuilt.
                selectedView = contentContainer.getChildAt(selectedItemIndex + additionalItemsLeft);
                if (selectedView != null)
                {
                    selectedItemTag = selectedView.getTag();
                }
            }
            
            // 2. update and select items
            contentContainer.removeAllViews();

            int itemCount = listAdapter.getCount();

            // add all child items
            for (int index = 0; index < itemCount; index++) {
                View child = listAdapter.getView(index, null, this);
                child.setOnClickListener(this);
                contentContainer.addView(child);
            }
            
            // add missing items at the beginning and end
            additionalItemsLeft = 0;
            if (endless) {
                // Walks back from the last item, inserting each one at position 0, so the copies
                // keep adapter order; fewer than three items give fewer copies.
                for (int index = itemCount - 1; index > itemCount - 1 - ENDLESS_OVERLAP_ITEMS; index--)
                {
                    if (index < 0)
                    {
                        continue;
                    }
                    
                    View child = listAdapter.getView(index, null, this);
                    child.setOnClickListener(this);
                    contentContainer.addView(child, 0);
                    additionalItemsLeft++;
                }
            }
            
            additionalItemsRight = 0;
            if (endless) {
                // The first items are appended again after the end, at most ENDLESS_OVERLAP_ITEMS
                // of them.
                for (int index = 0; index < Math.min(itemCount, ENDLESS_OVERLAP_ITEMS); index ++)
                {
                    View child = listAdapter.getView(index, null, this);
                    child.setOnClickListener(this);
                    contentContainer.addView(child);
                    additionalItemsRight++;
                }
            }
            
            // 3. select item again
            if (selectedItemTag != null)
            {
                selectItem(selectedItemTag, false);
            }
        }
    }

    public ListAdapter getListAdapter() {
        return listAdapter;
    }

    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // simulate mouse action up
        postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
        
        // actively select clicked item with smooth scrolling 
        selectItem(v.getTag(), true);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.HorizontalScrollView#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /* (non-Javadoc)
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {

        Log.d(TAG, "scroll from [" + oldl + "] to [" + l + "]");
        super.onScrollChanged(l, t, oldl, oldt);
        
        /*
         * In case this recycling view is endless, we have to do some extra scrolling.
         */
        if (endless)
        {
            // calculate how much the left border moved outside of the visible range
            leftBorder = gridItemWidth * (additionalItemsLeft - 1);
            // The right border mirrors the left one around the real items.
            rightBorder = contentContainer.getMeasuredWidth() - leftBorder - getMeasuredWidth();
            
            // we have scrolled to the left past the border --> jump to the matching position on the right
            int recycleOffset = 0;
            // Scrolling left into the left copies jumps to the last real item; scrolling right
            // past the right border jumps to the first real item. The matching copies look the
            // same, so the jump is not seen.
            if ((l <= leftBorder) && (l < oldl))
            {
                recycleOffset = ((additionalItemsLeft + listAdapter.getCount() - 1) * gridItemWidth);
            }
            // we have scrolled to the right past the border --> jump to the matching position on the left
            else if ((l >= rightBorder) && (l > oldl))
            {
                recycleOffset = ((additionalItemsLeft) * gridItemWidth);
            }

            // do recycle scrolling if needed
            if (recycleOffset != 0)
            {
                scrollTo(recycleOffset, 0);
            }
        }
    }

    /**
     * Aims to select the element whenever possible.
     * 
     * @param tag
     * @param smooth
     */
    public void selectItem(Object tag, boolean smooth)
    {
        // Only real items are searched, so the endless copies, which share tags, are never
        // matched. A null tag matches nothing.
        for (int index = 0 + additionalItemsLeft; index <  contentContainer.getChildCount() - additionalItemsRight; index++)
        {
            if (tag != null && tag.equals(contentContainer.getChildAt(index).getTag()))
            {
                scrollToItemAtIndex(index - additionalItemsLeft, smooth);
                break;
            }
        }
    }
    
    /**
     * Neither neighbour method checks the range; polling then reports the item it lands on.
     */
    public void selectNextLeft() {
        postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
        scrollToItemAtIndex(selectedItemIndex - 1, true);
    }
    
    public void selectNextRight() {
        postDelayed(scrollerTask, SCROLLER_TASK_DELAY);
        scrollToItemAtIndex(selectedItemIndex + 1, true);
    }
    
    public void setListAdapter(ListAdapter adapter) {
        
        // The old adapter stops reporting changes before the new one is registered and the
        // container rebuilt.
        if (this.listAdapter != null)
        {
            this.listAdapter.unregisterDataSetObserver(adapterDataSetObserver);
        }
        
        if (adapter != null) {
          adapter.registerDataSetObserver(adapterDataSetObserver = new AdapterDataSetObserver());
        }

        this.listAdapter = adapter;
        updateContainerEntries();
        calculateContentContainer();
    }
    
    /**
     * @param onGalleryItemSnappedListener the onGalleryItemSnappedListener to set
     */
    public void setOnGalleryItemSnappedListener(OnGalleryItemSnappedListener onGalleryItemSnappedListener) {
        this.onGalleryItemSnappedListener = onGalleryItemSnappedListener;
    }
    
}
