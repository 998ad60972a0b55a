/*
 * Declares a single no-argument callback, initCrossPlan, for implementing classes to provide.
 */
package com.pelrivo.android.saw.library.interfaces;

public interface CrossPlanInit {

    @SuppressWarnings("unused")
    void initCrossPlan();
}
