/*
 * Keeps one rewarded video for the whole process; the first getInstance call that has a context
 * creates it and starts loading at once. It runs the same load and show steps as
 * BraroTraInterstitial but reloads by itself: after every show ends, completed or failed, and
 * whenever a loaded video expires. It holds only the application context, so the singleton keeps
 * no activity alive.
 */
package com.brarotra.sdk.common.ads.video;

import android.content.Context;

import com.brarotra.sdk.common.ads.BraroTraExpireBaseAd;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraVideoActivity;
import com.brarotra.sdk.common.ads.interstitial.activity.IBraroTraActivityListener;
import com.brarotra.sdk.common.server.BraroTraService;
import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.server.callback.BaseResponseCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraVideoAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadSuccessResponse;
import com.brarotra.sdk.internal.utils.tracking.UrlTracker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The one rewarded video of the app. It loads as soon as it is created, shows in
 * BraroTraVideoActivity and loads the next video when a show ends or the loaded one expires.
 */
public class BraroTraRewardedVideoAd extends BraroTraExpireBaseAd<BraroTraVideoAdData, LoadSuccessResponse>
{
	/**
	 * Set once by getInstance(Context, int) and never cleared.
	 */
	private static BraroTraRewardedVideoAd instance;
	final Set<IBraroTraRewardedVideoListener> listeners = new LinkedHashSet<IBraroTraRewardedVideoListener>();

	private BraroTraRewardedVideoAd(Context context, int placementId)
	{
		// The application context, as the instance outlives any activity that created it.
		super(context.getApplicationContext(), placementId);
	}

	public static synchronized BraroTraRewardedVideoAd getInstance(Context context, int placementId)
	{
		// Only the first call uses its arguments; later calls return the same instance whatever
		// context or placement they pass.
		if (instance == null)
		{
			instance = new BraroTraRewardedVideoAd(context, placementId);
			// The answer is posted to the main thread, so when this runs on the main thread,
			// listeners added right after getInstance returns are in place before loaded.
			instance.load();
		}
		return instance;
	}

	/** Null until initialized. */
	public static synchronized BraroTraRewardedVideoAd getInstance()
	{
		return instance;
	}

	public void addListener(IBraroTraRewardedVideoListener listener)
	{
		listeners.add(listener);
	}

	public boolean isLoaded()
	{
		// True only in LOADED: false while loading, while showing and after a failed load.
		return state == AdState.LOADED;
	}

	/**
	 * There is no state check; it is called only from getInstance, showEnded and expired.
	 */
	private void load()
	{
		onLoadStart();
		trackEvent("load");
		state = AdState.LOADING;
		// zoneId holds the placementId that was given to getInstance.
		BraroTraService.loadVideoAd(context, new LoadAdData(zoneId), new BaseResponseCallback()
		{
			@Override
			public void onResponse(BaseResponse response)
			{
				trackEvent("response " + response.statusCode);
				// The service calls onResponse first, so IDLE is set before onSuccess or onError;
				// an error, or an answer without a video, leaves the ad IDLE with no listener
				// call.
				state = AdState.IDLE;
			}

			@Override
			public void onSuccess(BaseResponse response)
			{
				loadResponse = (LoadSuccessResponse) response;
				// A new answer, so the search starts again at the first ad.
				adIndex = -1;
				controller = nextAd(BraroTraVideoAdData.class);
				// Other networks' ads stay plain BaseAdData, so nextAd passes over them.
				if (controller != null)
				{
					UrlTracker.getInstance(context).track(controller.requestUrl, "request");
					state = AdState.LOADED;
					onAdLoaded();
					for (IBraroTraRewardedVideoListener listener : listeners)
					{
						listener.loaded();
					}
				}
			}

			@Override
			public void onError(BaseResponse response)
			{
				// Only logged; listeners are not told.
				trackEvent("load_failed");
			}

			@Override
			public void onCancelled()
			{
				state = AdState.IDLE;
			}
		});
	}

	public void show()
	{
		if (!startShow())
		{
			return;
		}
		// Only the video part of the ad goes to the activity.
		BraroTraVideoActivity.start(context, controller.video, new IBraroTraActivityListener()
		{
			@Override
			public void shown()
			{
				UrlTracker.getInstance(context).track(controller.beaconUrl, "beacon");
				for (IBraroTraRewardedVideoListener listener : listeners)
				{
					// Each listener gets shown and then started before the next listener is
					// called.
					listener.shown();
					listener.started();
				}
			}

			@Override
			public void clicked()
			{
				// Clicks are only logged; listeners get no click event.
				trackEvent("click");
			}

			/** The video activity closes only when the video has played to its end. */
			@Override
			public void closed()
			{
				for (IBraroTraRewardedVideoListener listener : listeners)
				{
					// completed comes before closed, so a listener can grant the reward before it
					// sees the close.
					listener.completed();
				}
				showEnded();
			}

			@Override
			public void failed()
			{
				// A failed show skips completed but still sends closed and starts a new load.
				showEnded();
			}
		});
	}

	private void showEnded()
	{
		for (IBraroTraRewardedVideoListener listener : listeners)
		{
			listener.closed();
		}
		// load sets LOADING, which takes the state out of SHOWING.
		load();
	}

	@Override
	public void expired()
	{
		// Expiry of a loaded video that was not shown starts a fresh load; listeners get no
		// expired event.
		if (state == AdState.LOADED)
		{
			trackEvent("expire");
			load();
		}
	}

	@Override
	protected String getAdType()
	{
		return "rewarded_video";
	}
}
