/*
 * Implemented by the app so the shared library code can ask for its drawables, colours and icons.
 * Most methods return an int, either a resource id or a colour; the two main-control methods
 * return a Drawable. Lookups taking a colour or tab name choose the resource for that theme colour
 * or tab.
 */
package com.pelrivo.android.saw.library.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Supplies the app's own drawables and colours to the shared library (fallback images, theme
 * colours, notification and tab icons).
 */
public interface ResourceHelper {

    int getFallbackProfilePic(Context context);

    int getFallbackPostPic(Context context);

    int getFallbackPodcastCover(Context context);

    int getFallbackStreamIcon(Context context);

    int getFallbackStreamCover(Context context);

    int getDateTimeIcon();

    int getShareIcon();

    /**
     * The implementer maps each colour name to a background resource id.
     */
    int getBackground(String colorName);

    int getHeaderBackground(String colorName);

    int getForegroundColor(Context context, String colorName);

    int getPlayerBackground(String colorName);

    int getPlayerHeaderBackground(String colorName);

    int getPlayerForegroundColor(Context context, String colorName);

    Drawable getMiniPlayerMainControlDrawable(Context context, String colorName);

    Drawable getPopupPlayerMainControlDrawable(Context context, String colorName);

    int getNotificationSmallIcon();

    int getNotificationLargeIcon();

    int getHelpSkipImage();

    int getHelpCloseImage();

    int getTabSelectedIcon(String tabName);

    int getTabUnselectedIcon(String tabName);
}
