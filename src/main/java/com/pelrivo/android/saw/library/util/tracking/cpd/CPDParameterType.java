package com.pelrivo.android.saw.library.util.tracking.cpd;

/**
 * What a CPD parameter describes: the page or stream, the user, or the user's consent.
 */
public enum CPDParameterType {
    /**
     * These are the kinds of CPD parameter, not their values.
     */
    PAGE,
    USER,
    CONSENT
}
