package com.pelrivo.android.saw.library.interfaces;

import android.view.ViewGroup;

/**
 * Implemented by an Application that asks for consent through the Usercentrics CMP.
 */
public interface UserCentricsInterface {

    void initUserCentrics();

    boolean shouldShowCMP();

    /**
     * MainActivity.onCreate calls this with its consent container when shouldShowCMP is true.
     */
    void showUsercentricsFirstLayer(ViewGroup parent);

    void showUsercentricsSecondLayer(ViewGroup parent);
}
