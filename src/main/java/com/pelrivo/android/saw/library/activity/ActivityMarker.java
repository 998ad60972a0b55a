/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.pelrivo.android.saw.library.activity;

public abstract class ActivityMarker {
}
