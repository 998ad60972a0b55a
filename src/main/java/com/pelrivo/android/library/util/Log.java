/*
 * Static wrappers for five android.util.Log levels, each checking logOnOff anew on every call, so
 * a change to the flag holds for the next message from any class.
 */
package com.pelrivo.android.library.util;

/**
 * android.util.Log behind one switch: with logOnOff false nothing is written.
 */
public final class Log {
	public static boolean logOnOff = true;

	private Log() {
	}

	public static void v(String tag, String msg) {
		// String.valueOf turns a null message into "null"; android.util.Log does not accept a null
		// message.
		if (logOnOff) android.util.Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (logOnOff) android.util.Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (logOnOff) android.util.Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (logOnOff) android.util.Log.w(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg, Throwable tr) {
		if (logOnOff) android.util.Log.w(tag, String.valueOf(msg), tr);
	}

	public static void e(String tag, String msg) {
		if (logOnOff) android.util.Log.e(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg, Throwable tr) {
		if (logOnOff) android.util.Log.e(tag, String.valueOf(msg), tr);
	}
}
