/*
 * Loads one HTML interstitial for a zone and shows it full screen. load asks BraroTraService,
 * which answers on the main thread; the first BraroTraInterstitialAdData in the answer becomes the
 * controller, its request URL is tracked and listeners get loaded. show hands the controller to
 * BraroTraActivity, whose events come back through IBraroTraActivityListener and are passed on to
 * listeners. The state runs IDLE, LOADING, LOADED, SHOWING and returns to IDLE after a close, a
 * failure, a cancel or an expiry, so the same object can load again.
 */
package com.brarotra.sdk.common.ads.interstitial;

import android.content.Context;

import com.brarotra.sdk.common.ads.BraroTraExpireBaseAd;
import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivity;
import com.brarotra.sdk.common.ads.interstitial.activity.IBraroTraActivityListener;
import com.brarotra.sdk.common.server.BraroTraService;
import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.server.callback.BaseResponseCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.interstitial.BraroTraInterstitialAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.ErrorResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadSuccessResponse;
import com.brarotra.sdk.internal.utils.tracking.UrlTracker;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * HTML interstitial: loads the first interstitial ad of the zone's answer and shows it full screen
 * in BraroTraActivity.
 */
public class BraroTraInterstitial extends BraroTraExpireBaseAd<BraroTraInterstitialAdData, LoadSuccessResponse>
{
	/**
	 * Keeps insertion order and holds each listener once; adding the same listener twice has no
	 * effect.
	 */
	private Set<IBraroTraInterstitialListener> listeners = new LinkedHashSet<IBraroTraInterstitialListener>();

	public BraroTraInterstitial(Context context, int zoneId)
	{
		super(context, zoneId);
	}

	public void addListener(IBraroTraInterstitialListener listener)
	{
		listeners.add(listener);
	}

	public boolean isLoaded()
	{
		// Also false while SHOWING, so true means ready to show.
		return !isDestroyed() && state == AdState.LOADED;
	}

	public void load()
	{
		// A load can only start from IDLE; a call while loading, loaded or showing is logged and
		// ignored.
		if (isDestroyed() || state != AdState.IDLE)
		{
			logWrongState("load");
			return;
		}
		onLoadStart();
		trackEvent("load");
		state = AdState.LOADING;
		BraroTraService.loadInterstitialAd(context, new LoadAdData(zoneId), new BaseResponseCallback()
		{
			@Override
			public void onResponse(BaseResponse response)
			{
				// Runs before onSuccess or onError for every answer.
				trackEvent("response " + response.statusCode);
			}

			@Override
			public void onSuccess(BaseResponse response)
			{
				loadResponse = (LoadSuccessResponse) response;
				// The index restarts with each new answer, so nextAd begins at the first ad.
				adIndex = -1;
				controller = nextAd(BraroTraInterstitialAdData.class);
				if (controller == null)
				{
					// An answer with no interstitial of this network, whether an empty list or
					// only other networks' ads, is reported as "EMPTY" with error code 0.
					failed(new FailResponse("EMPTY", response.statusCode, 0));
				}
				else if (!isDestroyed() && state == AdState.LOADING)
				{
					// Only a running load is completed; an answer that arrives after destroy sets
					// the fields above but calls no listener.
					UrlTracker.getInstance(context).track(controller.requestUrl, "request");
					// LOADED is set before listeners run, so a listener may call show at once.
					state = AdState.LOADED;
					// Starts the 30-minute expiry.
					onAdLoaded();
					for (IBraroTraInterstitialListener listener : listeners)
					{
						listener.loaded(BraroTraInterstitial.this);
					}
				}
			}

			@Override
			public void onError(BaseResponse response)
			{
				// The service calls onError only with an ErrorResponse, so the cast holds.
				ErrorResponse error = (ErrorResponse) response;
				failed(new FailResponse(error.getMessage(), error.statusCode, error.errorCode));
			}

			@Override
			public void onCancelled()
			{
				// Back to IDLE with no listener call, so the caller may load again.
				state = AdState.IDLE;
			}
		});
	}

	private void failed(FailResponse response)
	{
		// Fails only a running load; a failure after destroy, or a second failure, notifies
		// nobody.
		if (!isDestroyed() && state == AdState.LOADING)
		{
			trackEvent("load_failed");
			state = AdState.IDLE;
			for (IBraroTraInterstitialListener listener : listeners)
			{
				listener.failed(this, response);
			}
		}
	}

	public void show()
	{
		if (!startShow())
		{
			return;
		}
		// startShow has already set SHOWING and stopped the expiry.
		BraroTraActivity.start(context, controller, new IBraroTraActivityListener()
		{
			@Override
			public void shown()
			{
				// The beacon is tracked when the activity reports the ad on screen; the request
				// URL was tracked earlier, at load.
				UrlTracker.getInstance(context).track(controller.beaconUrl, "beacon");
				for (IBraroTraInterstitialListener listener : listeners)
				{
					listener.shown(BraroTraInterstitial.this);
				}
			}

			@Override
			public void clicked()
			{
				for (IBraroTraInterstitialListener listener : listeners)
				{
					listener.clicked(BraroTraInterstitial.this);
				}
			}

			@Override
			public void closed()
			{
				// Back to IDLE before listeners run, so a closed listener can call load again.
				state = AdState.IDLE;
				for (IBraroTraInterstitialListener listener : listeners)
				{
					listener.closed(BraroTraInterstitial.this);
				}
			}

			@Override
			public void failed()
			{
				// A failed show reaches the same failed listeners as a failed load, with message
				// "show failed" and both codes 0.
				state = AdState.IDLE;
				for (IBraroTraInterstitialListener listener : listeners)
				{
					listener.failed(BraroTraInterstitial.this, new FailResponse("show failed", 0, 0));
				}
			}
		});
	}

	@Override
	public void expired()
	{
		// Only a loaded ad that was never shown expires; once it is showing, the timer is already
		// cancelled.
		if (!isDestroyed() && state == AdState.LOADED)
		{
			trackEvent("expire");
			// IDLE lets the caller load a fresh ad after the expired event.
			state = AdState.IDLE;
			for (IBraroTraInterstitialListener listener : listeners)
			{
				listener.expired(this);
			}
		}
	}

	@Override
	protected String getAdType()
	{
		return "interstitial";
	}
}
