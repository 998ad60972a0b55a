package com.mig35.carousellayoutmanager;

/*
 * Stand-in for the carousel layout manager library (com.mig35:carousellayoutmanager, not served):
 * the scale and translation a CarouselLayoutManager.PostLayoutListener gives a child.
 */
public class ItemTransformation {

    final float scaleX;
    final float scaleY;
    final float translationX;
    final float translationY;

    public ItemTransformation(float scaleX, float scaleY, float translationX, float translationY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.translationX = translationX;
        this.translationY = translationY;
    }
}
