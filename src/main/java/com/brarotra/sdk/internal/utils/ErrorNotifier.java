/*
 * Shows the message as a long Toast, which must be created on a thread that has a Looper, normally
 * the main thread.
 */
package com.brarotra.sdk.internal.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows an integration error to the developer on screen.
 */
public class ErrorNotifier
{
	public static void show(Context context, String message)
	{
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
