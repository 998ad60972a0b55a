package com.pelrivo.android.saw.library.util;

import android.content.Context;

/**
 * Finds bundled resources by their name.
 */
public class ResourceIdentifire {

    /**
     * The drawable "icon_stream_" plus the stream key in lower case with hyphens as underscores,
     * or 0 when none is bundled.
     */
    public static int getDrawableForStreamIcon(Context context, String streamKey) {
        // The lookup happens by name at runtime, so a missing drawable returns 0 rather than
        // failing the build. For example, "NEW-ROCK" looks for icon_stream_new_rock.
        return context.getResources().getIdentifier("icon_stream_" + streamKey.toLowerCase().replace("-", "_"), "drawable", context.getPackageName());
    }

    /** The drawable "wetter_140_" plus the icon code, or 0 when none is bundled. */
    public static int getDrawableForWeatherIconBig(Context context, String iconKey) {
        // The icon code is used as given, so it must already be in resource-name form.
        return context.getResources().getIdentifier("wetter_140_" + iconKey, "drawable", context.getPackageName());
    }

    /** The drawable "wetter_60_" plus the icon code, or 0 when none is bundled. */
    public static int getDrawableForWeatherIconSmall(Context context, String iconKey) {
        return context.getResources().getIdentifier("wetter_60_" + iconKey, "drawable", context.getPackageName());
    }

    /** The string "weather_wind_" plus the wind direction key in lower case, or 0 when none exists. */
    public static int getStringForWeatherWind(Context context, String windDirectionKey) {
        // For example, "NW" looks for weather_wind_nw.
        return context.getResources().getIdentifier("weather_wind_" + windDirectionKey.toLowerCase(), "string", context.getPackageName());
    }
}
