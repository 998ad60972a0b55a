/*
 * Declares an empty abstract class with no members, so it cannot be instantiated directly.
 */
package com.pelrivo.android.saw.library.util;

public abstract class UtilityBaseOne
{

}
