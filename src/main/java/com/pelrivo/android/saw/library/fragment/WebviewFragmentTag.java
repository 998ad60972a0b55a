/*
 * Declares an empty abstract class that has no fields or methods.
 */
package com.pelrivo.android.saw.library.fragment;

public abstract class WebviewFragmentTag {
}
