/*
 * Converts between pixels and dp, sizes images to fill the screen width at their aspect ratio, and
 * classifies the screen as phone or tablet from display metrics and configuration. All methods are
 * static and read the current resources on each call, so results follow rotation and configuration
 * changes.
 */
package com.pelrivo.android.library.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ViewGroup;

/**
 * @class LayoutHelper
 * @brief helper for general layout tasks
 */
public class LayoutHelper {

	/**
	 * Replaces all padding with a bottom-only value; turning off clipToPadding lets children draw
	 * and scroll into that padding.
	 */
	public static void addBottomPaddingToViewGroup(ViewGroup vg, int paddingBottom) {
		vg.setPadding(0, 0, 0, paddingBottom);
		vg.setClipToPadding(false);
	}
	
	public static float getDpFromPixels(Context context, final float pixels) {
		Resources r = context.getResources();
		// 160 dpi is the baseline where 1 dp equals 1 px. Example: 480 px at 320 dpi gives 240 dp.
		float dp = pixels / (r.getDisplayMetrics().densityDpi / 160f);
		return dp;
	}

	/**
	 * Returns the id of the drawable with that name in this app's package, or 0 when no drawable
	 * has that name.
	 */
	public static int getDrawableByName(Context context, String imageName) {
		return context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
	}

	/**
	 * Height that keeps the bitmap's aspect ratio across width minus widthOffset, truncated: width
	 * 1080, offset 40 and a 400x300 bitmap give 1040 * 0.75 = 780.
	 */
	public static int getHeightForMatchParentWidth(int width, float bitmapWidth, float bitmapHeight, int widthOffset) {
		final int currentWidth = width - widthOffset;
		float widthPercentage = bitmapHeight / bitmapWidth;
		return (int)(currentWidth * widthPercentage);
	}
	public static int getHeightForMatchParentWidth(Context context, Bitmap bitmap) {
		return getHeightForMatchParentWidth(context, bitmap, 0);
	}
	public static int getHeightForMatchParentWidth(Context context, Bitmap bitmap, int widthOffset) {
		return getHeightForMatchParentWidth(context, bitmap.getWidth(), bitmap.getHeight(), widthOffset);
	}
	/**
	 * Same as the explicit-width version, using the current display width in pixels.
	 */
	public static int getHeightForMatchParentWidth(Context context, float bitmapWidth, float bitmapHeight, int widthOffset) {
		Resources r = context.getResources();
		final int currentWidth = r.getDisplayMetrics().widthPixels - widthOffset;
		float widthPercentage = bitmapHeight / bitmapWidth;
		return (int)(currentWidth * widthPercentage);
	}
	
	/**
	 * calculates scale factor of the given screen width relative to maxScreenWidth
	 */
	public static float getScaleFactor(int currentScreenWidth, float maxScreenWidth) {
		return (float)currentScreenWidth / maxScreenWidth;
	}
	/**
	 * Uses 320 pixels as the reference width, so a 720 pixel wide display gives 2.25.
	 */
	public static float getScaleFactor(Context context) {
		Resources r = context.getResources();
		return getScaleFactor(r.getDisplayMetrics().widthPixels, 320f);
	}
	public static float getScaleFactor(Context context, float maxScreenWidth) {
		Resources r = context.getResources();
		return getScaleFactor(r.getDisplayMetrics().widthPixels, maxScreenWidth);
	}
	
	/**
	 * TypedValue scales dp by the display density and the cast truncates, so at density 1.5 both
	 * 10 dp and 10.5 dp give 15.
	 */
	public static int getPixelsFromDp(Context context, final float dp) {
		Resources r = context.getResources();
		int px = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		return px;
	}

	/**
	 * Estimates the physical diagonal from pixel counts and dpi on each axis and buckets it: 9
	 * inches or more gives 10, 6.5 up to 9 gives 7, anything smaller 5. A 1280x800 display at 160
	 * dpi both ways is 8 by 5 inches, about 9.4 diagonal, so 10.
	 */
	public static int getTabletSize(Context context) {
		int size = 5;
		DisplayMetrics metrics = new DisplayMetrics();

		Resources r = context.getResources();
		metrics = r.getDisplayMetrics();

		float widthPixels = metrics.widthPixels;
		float heightPixels = metrics.heightPixels;
		float widthDpi = metrics.xdpi;
		float heightDpi = metrics.ydpi;
		float widthInches = widthPixels / widthDpi;
		float heightInches = heightPixels / heightDpi;
		double diagonalInches = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
		if (diagonalInches >= 9.0) {
			// Device is a 10" tablet
			size = 10;
		} else if (diagonalInches >= 6.5) {
			// Device is a 7" tablet
			size = 7;
		}
		return size;
	}

	/**
	 * True for the large and xlarge size buckets, whose values sit above normal within the masked
	 * size bits.
	 */
	public static boolean isTablet(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	/**
	 * Logs the window's display metrics and the screen size bucket under the caller's tag; sizes
	 * outside the known buckets are logged as unknown.
	 */
	public static void showDisplayInfo(Activity activity, String tag) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Log.i(tag, "density: " + metrics.density);
		Log.i(tag, "densityDpi: " + metrics.densityDpi);
		Log.i(tag, "scaledDensity: " + metrics.scaledDensity);
		Log.i(tag, "xdpi: " + metrics.xdpi);
		Log.i(tag, "ydpi: " + metrics.ydpi);
		Log.i(tag, "widthPixels: " + metrics.widthPixels);
		Log.i(tag, "heightPixels: " + metrics.heightPixels);
		
		int screenLayout = activity.getResources().getConfiguration().screenLayout;
		String screenLayoutName = "";
		switch (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
			case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
				screenLayoutName = "undefined";
				break;
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				screenLayoutName = "small";
				break;
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				screenLayoutName = "normal";
				break;
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				screenLayoutName = "large";
				break;
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				screenLayoutName = "xlarge";
				break;
			default:
				screenLayoutName = "unknown";
		}
		Log.i(tag, "screenLayout: " + screenLayoutName + " (" + (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) + ")");
	}
}
