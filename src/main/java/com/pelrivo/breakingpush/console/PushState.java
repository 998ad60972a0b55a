package com.pelrivo.breakingpush.console;

/**
 * The states of a push reported to the console, sent by name.
 */
public enum PushState {
    /**
     * States are sent by name(), so renaming a constant changes what the console receives.
     */
    RECV, OPEN, DEL, BTN1, BTN2, BTN3, IMG_BTN, APP_OPEN, APP_CLOSE, ACTIVE
}
