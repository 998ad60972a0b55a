/*
 * Supplies drawable resource ids, colors and drawables to the shared library through its
 * ResourceHelper interface. Fallback images are chosen with LayoutHelper.isTablet, and colors are
 * resolved against the caller's Context. Tab icons are looked up by name at run time through the
 * Application singleton's resources. Several members return 0 or null and ignore their arguments.
 */
package com.pelrivo.android.saw.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.pelrivo.android.library.util.LayoutHelper;
import com.pelrivo.android.saw.R;
import com.pelrivo.android.saw.library.Application;

public class ResourceHelper implements com.pelrivo.android.saw.library.util.ResourceHelper {

    @Override
    public int getFallbackProfilePic(Context context) {
        return LayoutHelper.isTablet(context)
                ? R.drawable.fallback_profile_pic
                : R.drawable.fallback_profile_pic;
    }

    @Override
    public int getFallbackPostPic(Context context) {
        return LayoutHelper.isTablet(context)
                ? R.drawable.fallback_post_pic
                : R.drawable.fallback_post_pic;
    }

    @Override
    public int getFallbackPodcastCover(Context context) {
        return LayoutHelper.isTablet(context)
                ? R.drawable.fallback_podcast_cover
                : R.drawable.fallback_podcast_cover;
    }

    /**
     * Tablets get fallback_stream_icon_tablet and other devices get fallback_stream_icon.
     */
    @Override
    public int getFallbackStreamIcon(Context context) {
        return LayoutHelper.isTablet(context)
                ? R.drawable.fallback_stream_icon_tablet
                : R.drawable.fallback_stream_icon;
    }

    @Override
    public int getFallbackStreamCover(Context context) {
        return LayoutHelper.isTablet(context)
                ? R.drawable.fallback_stream_cover
                : R.drawable.fallback_stream_cover;
    }


    @Override
    public int getDateTimeIcon() {
        return R.drawable.ic_date_time;
    }

    @Override
    public int getShareIcon() {
        return R.drawable.ic_btn_share;
    }

    /**
     * Returns 0 whatever colorName is, and 0 is never a valid resource id, so callers receive no
     * background resource.
     */
    @Override
    public int getBackground(String colorName) {
        return 0;
    }

    @Override
    public int getHeaderBackground(String colorName) {
        return 0;
    }

    /**
     * colorName is not read. The result is the resolved color value of R.color.fontLight rather
     * than a resource id, so callers apply it directly as a color.
     */
    @Override
    public int getForegroundColor(Context context, String colorName) {
        return ContextCompat.getColor(context, R.color.fontLight);
    }

    @Override
    public int getPlayerBackground(String colorName) {
        return 0;
    }

    @Override
    public int getPlayerHeaderBackground(String colorName) {
        return 0;
    }

    /**
     * Like getForegroundColor, the player text color is fontLight for every colorName.
     */
    @Override
    public int getPlayerForegroundColor(Context context, String colorName) {
        return ContextCompat.getColor(context, R.color.fontLight);
    }

    @Override
    public Drawable getMiniPlayerMainControlDrawable(Context context, String colorName) {
        return null;
    }

    @Override
    public Drawable getPopupPlayerMainControlDrawable(Context context, String colorName) {
        return null;
    }

    @Override
    public int getNotificationSmallIcon() {
        return R.drawable.ic_notification;
    }

    @Override
    public int getNotificationLargeIcon() {
        return R.drawable.ic_launcher;
    }

    @Override
    public int getHelpSkipImage() {
        return 0;
    }

    @Override
    public int getHelpCloseImage() {
        return 0;
    }

    /**
     * Builds the drawable name from the tab name and resolves it within the app's package, so
     * tabName "home" looks up tabicon_home_selected. getIdentifier returns 0 when no drawable has
     * that name, and callers must treat 0 as no icon.
     */
    @Override
    public int getTabSelectedIcon(String tabName) {
        return Application.getInstance().getResources().getIdentifier(
                "tabicon_" + tabName + "_selected",
                "drawable",
                Application.getInstance().getPackageName()
        );
    }

    /**
     * Mirrors getTabSelectedIcon with the _unselected suffix, so each tab needs both drawables for
     * its two states to resolve.
     */
    @Override
    public int getTabUnselectedIcon(String tabName) {
        return Application.getInstance().getResources().getIdentifier(
                "tabicon_" + tabName + "_unselected",
                "drawable",
                Application.getInstance().getPackageName()
        );
    }
}
