/*
 * Tells which app build is running by checking the package name for fixed substrings. It also
 * decides whether a link scheme belongs to that build. A package name that contains several of the
 * substrings matches each of them.
 */
package com.pelrivo.android.saw.library.util;

import text.StringUtils;

import android.content.Context;

/**
 * the channel helper helps to assess the channel
 * we know at runtime
 */
public class ChannelHelper {

    public static boolean is1AWebradio(Context context) {
        return context.getPackageName().contains("app_1a_webradio");
    }

    public static boolean isEgoFM(Context context) {
        return context.getPackageName().contains("egofm");
    }

    /**
     * Each scheme is accepted only when the package name matches its build, so an unknown scheme,
     * or one from another build, returns false.
     */
    public static boolean isIntentFilterSchemeSupportedByApp(Context context, String scheme) {
        return (isSAW(context) && StringUtils.equals("saw", scheme))
                || (isMusikWelt(context) && StringUtils.equals("musikwelt", scheme))
                || (is1AWebradio(context) && StringUtils.equals("webradio1a", scheme))
                || (isRockland(context) && StringUtils.equals("rockland", scheme))
                ;
    }

    public static boolean isMusikWelt(Context context) {
        return context.getPackageName().contains("musikwelt");
    }

    public static boolean isRockland(Context context) {
        return context.getPackageName().contains("rockland");
    }

    public static boolean isSAW(Context context) {
        return context.getPackageName().contains("radiosaw");
    }
}
