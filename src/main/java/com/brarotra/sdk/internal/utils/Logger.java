/*
 * Wraps android.util.Log under one tag: log writes debug lines only while enabled, and logError
 * writes error lines while enabled or when forced. String.valueOf turns a null message into "null"
 * instead of throwing.
 */
package com.brarotra.sdk.internal.utils;

import android.util.Log;

public class Logger
{
	private static final String TAG = "BraroTra";
	/** When false only forced errors are logged. */
	public static boolean enabled = true;

	public static void log(String message)
	{
		if (enabled)
		{
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void logError(String message, boolean force)
	{
		if (enabled || force)
		{
			Log.e(TAG, String.valueOf(message));
		}
	}
}
