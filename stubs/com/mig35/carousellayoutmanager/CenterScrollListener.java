package com.mig35.carousellayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

/*
 * Stand-in for the carousel layout manager library (not served): once a scroll comes to rest, it
 * scrolls on until the item nearest the centre is centred.
 */
public class CenterScrollListener extends RecyclerView.OnScrollListener {

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE && recyclerView.getLayoutManager() instanceof CarouselLayoutManager) {
            CarouselLayoutManager layoutManager = (CarouselLayoutManager) recyclerView.getLayoutManager();
            int offset = layoutManager.getOffsetToCenter();
            if (offset != 0) {
                if (layoutManager.canScrollHorizontally()) {
                    recyclerView.smoothScrollBy(offset, 0);
                } else {
                    recyclerView.smoothScrollBy(0, offset);
                }
            }
        }
    }
}
