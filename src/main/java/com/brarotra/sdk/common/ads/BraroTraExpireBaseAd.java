/*
 * Base of the full-screen ad types. It holds a zone's load state, the server's answer and the ad
 * picked from that answer, and it runs a timer that calls expired when a loaded ad is not shown in
 * time. Subclasses call onLoadStart when a load begins, onAdLoaded once an ad is ready, and
 * startShow to show it; startShow moves the state on and stops the timer. The timer runs on a
 * Handler of the main looper, so expired always runs on the main thread.
 */
package com.brarotra.sdk.common.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.response.impl.LoadSuccessResponse;
import com.brarotra.sdk.internal.utils.Logger;

/**
 * An ad of one zone that loads the server's answer (R) into a controller (C) and expires when it
 * is not shown within EXPIRE_TIME of loading.
 */
public abstract class BraroTraExpireBaseAd<C, R extends LoadSuccessResponse>
{
	/**
	 * In milliseconds: 30 * 60 * 1000 = 1,800,000, which is 30 minutes.
	 */
	public static final long EXPIRE_TIME = 30 * 60 * 1000;

	protected final Context context;
	protected final int zoneId;
	protected AdState state = AdState.IDLE;
	protected C controller;
	protected R loadResponse;
	/** The index in loadResponse.ads of the ad tried last. */
	protected int adIndex = -1;
	private boolean destroyed;
	/**
	 * Bound to the main looper, so the expiry runs on the main thread whatever thread posted it.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable expireTask = new Runnable()
	{
		@Override
		public void run()
		{
			expired();
		}
	};

	protected BraroTraExpireBaseAd(Context context, int zoneId)
	{
		this.context = context;
		this.zoneId = zoneId;
	}

	public abstract void expired();

	protected abstract String getAdType();

	protected void onLoadStart()
	{
		// Drops a timer left from an earlier ad, so it cannot fire while a new load is running.
		handler.removeCallbacks(expireTask);
	}

	protected void onAdLoaded()
	{
		// Removing first keeps a single pending expiry: a second load success restarts the 30
		// minutes instead of adding a second timer.
		handler.removeCallbacks(expireTask);
		handler.postDelayed(expireTask, EXPIRE_TIME);
	}

	protected void onAdShown()
	{
		// Once shown, the ad no longer expires.
		handler.removeCallbacks(expireTask);
	}

	/**
	 * Moves a loaded ad to SHOWING; false, after logging, when it is not loaded.
	 */
	protected boolean startShow()
	{
		if (isDestroyed() || state != AdState.LOADED)
		{
			logWrongState("show");
			return false;
		}
		// A refused show is logged through logWrongState instead.
		trackEvent("show");
		state = AdState.SHOWING;
		onAdShown();
		return true;
	}

	protected void trackEvent(String event)
	{
		// For example "interstitial 20: load".
		Logger.log(String.format("%s %d: %s", getAdType(), zoneId, event));
	}

	protected void logWrongState(String method)
	{
		Logger.logError(String.format("%s %d: %s called in state %s", getAdType(), zoneId, method, state), false);
	}

	protected boolean hasNextAd()
	{
		// False before the first answer and after the last ad: with 3 ads and adIndex 2, the test
		// 2 + 1 < 3 fails.
		return loadResponse != null && adIndex + 1 < loadResponse.ads.size();
	}

	/**
	 * Moves adIndex on to the next ad of the given class in loadResponse; null when none is left.
	 */
	protected <A extends BaseAdData> A nextAd(Class<A> adClass)
	{
		while (hasNextAd())
		{
			// Pre-increment, so after a reset to -1 index 0 is read first. Example: with ads
			// [BaseAdData, BraroTraInterstitialAdData] and adIndex -1, index 0 is checked and
			// skipped, index 1 is returned, and adIndex is left at 1.
			BaseAdData ad = loadResponse.ads.get(++adIndex);
			if (adClass.isInstance(ad))
			{
				return adClass.cast(ad);
			}
		}
		return null;
	}

	public boolean isDestroyed()
	{
		return destroyed;
	}

	public void onDestroy()
	{
		destroyed = true;
		// Cancelling the timer keeps expired from running after destroy; BraroTraInterstitial also
		// tests isDestroyed before acting on late callbacks.
		handler.removeCallbacks(expireTask);
	}
}
