/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.pelrivo.android.saw.library.mediaplayer.view;

public abstract class MediaPlayerViewBase {

}
