package com.mig35.carousellayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the carousel layout manager library (com.mig35:carousellayoutmanager, not served):
 * lays out items of equal size in one row (or column) around the centre of the RecyclerView,
 * scrolls them by touch or to a position, endlessly when circleLayout is set, lets a
 * PostLayoutListener scale and move each child by its distance from the centre (in items), and
 * tells the selection listeners when another item comes to the centre.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    public interface PostLayoutListener {
        ItemTransformation transformChild(View child, float itemPositionToCenterDiff, int orientation);
    }

    public interface OnCenterItemSelectionListener {
        void onCenterItemChanged(int adapterPosition);
    }

    private final int orientation;
    private final boolean circleLayout;
    private final List<OnCenterItemSelectionListener> selectionListeners = new ArrayList<>();
    private PostLayoutListener postLayoutListener;
    private int itemSize;
    /** the scroll position in pixels: item k is centred when it equals k * itemSize */
    private int scrollOffset;
    private int pendingPosition = RecyclerView.NO_POSITION;
    private int centerItemPosition = RecyclerView.NO_POSITION;

    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        this.orientation = orientation;
        this.circleLayout = circleLayout;
    }

    public void setPostLayoutListener(PostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void addOnItemSelectionListener(OnCenterItemSelectionListener listener) {
        selectionListeners.add(listener);
    }

    public int getCenterItemPosition() {
        return centerItemPosition;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean canScrollHorizontally() {
        return orientation == RecyclerView.HORIZONTAL;
    }

    @Override
    public boolean canScrollVertically() {
        return orientation == RecyclerView.VERTICAL;
    }

    @Override
    public void scrollToPosition(int position) {
        pendingPosition = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        int offset = nearestOffsetOf(position) - scrollOffset;
        recyclerView.smoothScrollBy(canScrollHorizontally() ? offset : 0, canScrollHorizontally() ? 0 : offset);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dx, recycler, state);
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        return scrollBy(dy, recycler, state);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (state.getItemCount() == 0) {
            removeAndRecycleAllViews(recycler);
            return;
        }
        if (itemSize == 0) {
            View view = recycler.getViewForPosition(0);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            itemSize = canScrollHorizontally() ? getDecoratedMeasuredWidth(view) : getDecoratedMeasuredHeight(view);
            removeAndRecycleView(view, recycler);
        }
        if (pendingPosition != RecyclerView.NO_POSITION) {
            scrollOffset = nearestOffsetOf(Math.min(pendingPosition, state.getItemCount() - 1));
            pendingPosition = RecyclerView.NO_POSITION;
        }
        fill(recycler, state);
    }

    /** @return the pixels to scroll to bring the item nearest the centre to the centre */
    int getOffsetToCenter() {
        return itemSize == 0 ? 0 : Math.round((float) scrollOffset / itemSize) * itemSize - scrollOffset;
    }

    private int scrollBy(int delta, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (getChildCount() == 0 || itemSize == 0) {
            return 0;
        }
        int offset = scrollOffset + delta;
        if (!circleLayout) {
            offset = Math.max(0, Math.min(offset, (state.getItemCount() - 1) * itemSize));
        }
        delta = offset - scrollOffset;
        scrollOffset = offset;
        fill(recycler, state);
        return delta;
    }

    /** the scroll offset that centres the position, in the turn of the circle nearest the current one */
    private int nearestOffsetOf(int position) {
        int count = getItemCount();
        if (!circleLayout || count == 0 || itemSize == 0) {
            return position * itemSize;
        }
        int turn = Math.round(((float) scrollOffset / itemSize - position) / count);
        return (position + turn * count) * itemSize;
    }

    private void fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int size = canScrollHorizontally() ? getWidth() - getPaddingLeft() - getPaddingRight() : getHeight() - getPaddingTop() - getPaddingBottom();
        float center = (float) scrollOffset / itemSize;
        // items reaching into the visible area; in a circle each position is shown once at most
        int reach = (int) Math.ceil((size / 2f) / itemSize) + 1;
        int first = (int) Math.floor(center) - reach;
        int last = (int) Math.ceil(center) + reach;
        if (circleLayout) {
            first = Math.max(first, Math.round(center) - (count - 1) / 2);
            last = Math.min(last, Math.round(center) + count / 2);
        } else {
            first = Math.max(first, 0);
            last = Math.min(last, count - 1);
        }
        for (int k = first; k <= last; k++) {
            View view = recycler.getViewForPosition(((k % count) + count) % count);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = getDecoratedMeasuredWidth(view);
            int height = getDecoratedMeasuredHeight(view);
            int start = Math.round(size / 2f + (k - center) * itemSize - itemSize / 2f);
            if (canScrollHorizontally()) {
                int top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - height) / 2;
                layoutDecoratedWithMargins(view, getPaddingLeft() + start, top, getPaddingLeft() + start + width, top + height);
            } else {
                int left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - width) / 2;
                layoutDecoratedWithMargins(view, left, getPaddingTop() + start, left + width, getPaddingTop() + start + height);
            }
            if (postLayoutListener != null) {
                ItemTransformation transformation = postLayoutListener.transformChild(view, k - center, orientation);
                view.setScaleX(transformation.scaleX);
                view.setScaleY(transformation.scaleY);
                view.setTranslationX(transformation.translationX);
                view.setTranslationY(transformation.translationY);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
        int position = ((Math.round(center) % count) + count) % count;
        if (position != centerItemPosition) {
            centerItemPosition = position;
            for (OnCenterItemSelectionListener listener : selectionListeners) {
                listener.onCenterItemChanged(position);
            }
        }
    }
}
