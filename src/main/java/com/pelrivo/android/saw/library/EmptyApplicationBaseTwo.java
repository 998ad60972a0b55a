/*
 * Empty abstract placeholder class in the library package, with no members.
 */
package com.pelrivo.android.saw.library;

public abstract class EmptyApplicationBaseTwo {
}
