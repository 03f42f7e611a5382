/*
 * Builds and checks broadcast action names of the form package:action, and registers one receiver
 * for a set of such names. For example, the action closed in the app com.example.game becomes
 * com.example.game:closed.
 */
package com.brarotra.sdk.internal.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;

/**
 * Prefixes broadcast actions with the app's package, so that two apps with the SDK never receive
 * each other's ad events.
 */
public class ActionRegistry
{
	public static String getAction(Context context, String action)
	{
		return context.getPackageName() + ":" + action;
	}

	public static boolean isOwnIntent(Context context, Intent intent)
	{
		// The prefix is the package followed by a colon, built by passing an empty action. An
		// intent with no action never counts as the app's own.
		return intent.getAction() != null && intent.getAction().startsWith(getAction(context, ""));
	}

	public static void register(Context context, BroadcastReceiver receiver, Set<String> actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(getAction(context, action));
		}
		// Registered on the application context, so unregistering must use the application context
		// too.
		context.getApplicationContext().registerReceiver(receiver, filter);
	}
}
