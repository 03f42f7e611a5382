/*
 * Base of the ad activities. launch registers the caller's listener with
 * BraroTraActivityBroadcastListener, puts the returned id into the intent and starts the activity.
 * The subclass later calls notifyShown, notifyClosed or notifyFailed, and each sends a broadcast
 * within this app that carries the same id, by which the listener is found again. The listener
 * object itself is never handed to the activity.
 */
package com.brarotra.sdk.internal.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivityBroadcastListener;
import com.brarotra.sdk.common.ads.interstitial.activity.IBraroTraActivityListener;
import com.brarotra.sdk.internal.utils.ActionRegistry;

/**
 * An ad activity. Its events go out as broadcasts that carry the id under which launch registered
 * the caller's listener with BraroTraActivityBroadcastListener.
 */
public abstract class BaseActivity extends Activity
{
	public static void launch(Context context, Intent intent, IBraroTraActivityListener listener)
	{
		// Registered before the start, so the listener is in place before the activity can send
		// any event.
		int id = BraroTraActivityBroadcastListener.getInstance(context).addListener(listener);
		intent.putExtra(BraroTraActivityBroadcastListener.EXTRA_ID, id);
		if (!(context instanceof Activity))
		{
			// An activity started from a context that is not an activity, such as the application
			// context held by BraroTraRewardedVideoAd, needs a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	protected void notifyShown()
	{
		notify(BraroTraActivityBroadcastListener.ACTION_SHOWN);
	}

	protected void notifyClosed()
	{
		notify(BraroTraActivityBroadcastListener.ACTION_CLOSED);
	}

	protected void notifyFailed()
	{
		notify(BraroTraActivityBroadcastListener.ACTION_FAILED);
	}

	private void notify(String action)
	{
		Intent intent = new Intent(ActionRegistry.getAction(this, action));
		// Limits the broadcast to receivers in this app's package.
		intent.setPackage(getPackageName());
		// The id is -1 when the activity was started without launch.
		intent.putExtra(BraroTraActivityBroadcastListener.EXTRA_ID, getIntent().getIntExtra(BraroTraActivityBroadcastListener.EXTRA_ID, -1));
		sendBroadcast(intent);
	}
}
