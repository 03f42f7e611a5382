/*
 * Receives the interstitial activities' event broadcasts and routes each one to the listener it
 * belongs to. addListener hands out an integer id for a listener. A broadcast carries that id
 * under EXTRA_ID along with one of the four actions, and onReceive turns it into the matching
 * listener call. One receiver instance is shared and registered for all four actions on first use.
 */
package com.brarotra.sdk.common.ads.interstitial.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.brarotra.sdk.internal.utils.ActionRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BraroTraActivityBroadcastListener extends BroadcastReceiver
{
	private static final String className = BraroTraActivityBroadcastListener.class.getName();
	public final static String ACTION_SHOWN = "com.brarotra.sdk.common.ads.interstitial.activity.shown";
	public final static String ACTION_CLICKED = "com.brarotra.sdk.common.ads.interstitial.activity.clicked";
	public final static String ACTION_CLOSED = "com.brarotra.sdk.common.ads.interstitial.activity.closed";
	public final static String ACTION_FAILED = "com.brarotra.sdk.common.ads.interstitial.activity.failed";
	public final static String EXTRA_ID = className + ".id";

	private static volatile BraroTraActivityBroadcastListener instance;
	/**
	 * These are the four base actions the single instance is registered for. ActionRegistry maps
	 * each one to the action string that onReceive compares against.
	 */
	public static Set<String> allActions = new HashSet<String>();
	static
	{
		allActions.add(ACTION_SHOWN);
		allActions.add(ACTION_CLICKED);
		allActions.add(ACTION_CLOSED);
		allActions.add(ACTION_FAILED);
	}

	private final Map<Integer, IBraroTraActivityListener> listeners = new HashMap<Integer, IBraroTraActivityListener>();
	private Integer nextId = 0;

	/**
	 * Double-checked creation on the volatile field, so registration with ActionRegistry happens
	 * only for the first caller, even when calls are concurrent.
	 */
	public static BraroTraActivityBroadcastListener getInstance(Context context)
	{
		BraroTraActivityBroadcastListener localInstance = instance;
		if (localInstance == null)
		{
			synchronized (BraroTraActivityBroadcastListener.class)
			{
				localInstance = instance;
				if (localInstance == null)
				{
					instance = localInstance = new BraroTraActivityBroadcastListener();
					ActionRegistry.register(context, instance, allActions);
				}
			}
		}
		return localInstance;
	}

	/**
	 * Ids start at 0 and grow by one per call, so the first listener gets 0 and the next gets 1;
	 * the id returned is the key the listener is stored under.
	 */
	public int addListener(IBraroTraActivityListener listener)
	{
		synchronized (listeners)
		{
			listeners.put(nextId, listener);
			return nextId++;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		// Broadcasts that ActionRegistry does not recognise as this app's own are ignored.
		if (!ActionRegistry.isOwnIntent(context, intent))
		{
			return;
		}
		Bundle intentExtras = intent.getExtras();
		if (intentExtras != null)
		{
			if (intentExtras.containsKey(EXTRA_ID))
			{
				// An id with no listener, whether already removed or never added, makes the
				// broadcast do nothing.
				int id = intentExtras.getInt(EXTRA_ID, -1);
				String action = intent.getAction();
				boolean remove = false;
				synchronized (listeners)
				{
					IBraroTraActivityListener listener = listeners.get(id);
					if (listener != null)
					{
						if (ActionRegistry.getAction(context, ACTION_SHOWN).equals(action))
						{
							listener.shown();
						}
						else if (ActionRegistry.getAction(context, ACTION_CLICKED).equals(action))
						{
							listener.clicked();
						}
						else if (ActionRegistry.getAction(context, ACTION_CLOSED).equals(action))
						{
							listener.closed();
							remove = true;
						}
						else if (ActionRegistry.getAction(context, ACTION_FAILED).equals(action))
						{
							listener.failed();
							remove = true;
						}
						// closed and failed are final events, so the listener is dropped
						if (remove)
						{
							listeners.remove(id);
						}
					}
				}
			}
		}
	}
}
