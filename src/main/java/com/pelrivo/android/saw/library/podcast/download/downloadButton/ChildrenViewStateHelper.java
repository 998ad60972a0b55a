/*
 * Saves each child's hierarchy state into a Bundle under a fixed key, and stores that Bundle in a
 * SparseArray at the child's index. Restoring reads the bundles back by the same indices. Because
 * lookup goes by position rather than view id, the children must be in the same order on restore.
 */
package com.pelrivo.android.saw.library.podcast.download.downloadButton;

import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Saves and restores the view states of a ViewGroup's children by child index, so children made in
 * code (without unique ids) keep their own states.
 */
public class ChildrenViewStateHelper {

    public static final String DEFAULT_CHILDREN_STATE_KEY = "childrenState";

    private final ViewGroup viewGroup;

    private ChildrenViewStateHelper(ViewGroup viewGroup) {
        this.viewGroup = viewGroup;
    }

    public static ChildrenViewStateHelper newInstance(ViewGroup viewGroup) {
        return new ChildrenViewStateHelper(viewGroup);
    }

    public SparseArray<Parcelable> saveChildrenState() {
        SparseArray<Parcelable> childrenStates = new SparseArray<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            SparseArray<Parcelable> childState = new SparseArray<>();
            // saveHierarchyState fills a separate array for each child, so view ids only need to
            // be unique within one child's subtree.
            viewGroup.getChildAt(i).saveHierarchyState(childState);
            Bundle bundle = new Bundle();
            bundle.putSparseParcelableArray(DEFAULT_CHILDREN_STATE_KEY, childState);
            childrenStates.append(i, bundle);
        }
        return childrenStates;
    }

    public void restoreChildrenState(SparseArray<Parcelable> childrenStates) {
        // A null array restores nothing. A child past the saved count finds no bundle and keeps
        // its current state.
        for (int i = 0; childrenStates != null && i < viewGroup.getChildCount(); i++) {
            Bundle bundle = (Bundle) childrenStates.get(i);
            if (bundle != null) {
                viewGroup.getChildAt(i).restoreHierarchyState(bundle.getSparseParcelableArray(DEFAULT_CHILDREN_STATE_KEY));
            }
        }
    }
}
