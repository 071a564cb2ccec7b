/*
 * Static wrappers around android.util.Log that run each message through String.format with the
 * given parameters before logging. The enabled flag is a constant true, so every call reaches the
 * platform log and returns its result. The flag check makes them return 0 instead.
 */
package com.dravirex.engine.utils;

public class Log {

    private static final String EMPTY = "";
    private final static Boolean enabled = true;

	/**
	 * These equal android.util.Log's VERBOSE and DEBUG values, so they can be passed straight to
	 * isLoggable.
	 */
	public final static int VERBOSE = 2;
	public final static int DEBUG = 3;
	
	public static int v(String tag, String msg, Object... params) {
        if (!enabled) return 0;
		return android.util.Log.v(tag, format(msg, params));
	}

	public static int w(String tag, String msg, Object... params) {
        if (!enabled) return 0;
		return android.util.Log.w(tag, format(msg, params));
	}

	public static int i(String tag, String msg, Object... params) {
        if (!enabled) return 0;
		return android.util.Log.i(tag, format(msg, params));
	}

	public static int e(String tag, String msg, Object... params) {
        if (!enabled) return 0;
		return android.util.Log.e(tag, format(msg, params));
	}

	public static int d(String tag, String msg, Object... params) {
        if (!enabled) return 0;
		return android.util.Log.d(tag, format(msg, params));
	}

	/**
	 * A null message becomes "". For example, ("%d items", 3) gives "3 items", while "50% done"
	 * with no parameters throws inside String.format and is returned unchanged.
	 */
	private static String format(String msg, Object... params) {
        msg = msg == null ? EMPTY : msg;
		try {
			return String.format(msg, params);
		} catch (RuntimeException e) {
			// A message that fails to format is logged as written.
			return msg;
		}
	}

	public static int w(String tag, Throwable t) {
        if (!enabled) return 0;
		return android.util.Log.w(tag, t);
	}

	/**
	 * Unlike the logging methods, this does not check the enabled flag.
	 */
	public static boolean isLoggable(String tag, int level) {
		return android.util.Log.isLoggable(tag, level);
	}
}
