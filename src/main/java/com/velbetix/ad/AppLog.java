/*
 * Passes the ad library's debug, info, warning and error messages straight to the matching
 * android.util.Log levels, tag unchanged.
 */
package com.velbetix.ad;

import android.util.Log;

/**
 * The ad library's log, over android.util.Log.
 */
public class AppLog {
	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
