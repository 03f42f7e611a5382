/*
 * Wraps an interstitial ad so a Unity-side caller can drive it. The constructor, load, show and
 * onDestroy each post their work to the activity's UI thread, while isLoaded answers directly on
 * the calling thread. One listener, attached when the ad is created, forwards each ad event to a
 * Runnable stored in a field, and the setters can swap those Runnables at any time.
 */
package com.brarotra.sdk.common.ads.unity;

import android.app.Activity;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.interstitial.BraroTraInterstitial;
import com.brarotra.sdk.common.ads.interstitial.IBraroTraInterstitialListener;

public class BraroTraInterstitialUnityBridge {
	
	private Activity activity;
	private BraroTraInterstitial interstitial;
	
	private Runnable loadedListener = null;
	private Runnable failedListener = null;
	private Runnable shownListener = null;
	private Runnable clickedListener = null;
	private Runnable closedListener = null;
	private Runnable expiredListener = null;

	public BraroTraInterstitialUnityBridge(Activity ctx, final int placementId) {
		activity = ctx;
		// The interstitial field stays null until this posted task runs on the UI thread.
		ctx.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				interstitial = new BraroTraInterstitial(activity, placementId);
				interstitial.addListener(new IBraroTraInterstitialListener(){

					@Override
					public void loaded(BraroTraInterstitial view) {
						// Each forwarder reads its field when the event fires, so a callback set
						// after construction still takes effect, and a null field drops the event.
						if (loadedListener != null) loadedListener.run();
					}

					@Override
					public void failed(BraroTraInterstitial view,
							FailResponse fail) {
						if (failedListener != null) failedListener.run();
					}

					@Override
					public void shown(BraroTraInterstitial view) {
						if (shownListener != null) shownListener.run();
					}

					@Override
					public void clicked(BraroTraInterstitial view) {
						if (clickedListener != null) clickedListener.run();
					}

					@Override
					public void closed(BraroTraInterstitial view) {
						if (closedListener != null) closedListener.run();
					}

					@Override
					public void expired(BraroTraInterstitial view) {
						if (expiredListener != null) expiredListener.run();
					}
					
				});
			}
			
		});
	}
	
	public void show() {
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				interstitial.show();
			}
			
		});
	}
	
	/**
	 * This is the only operation not posted to the UI thread.
	 */
	public boolean isLoaded() {
		return interstitial.isLoaded();
	}
	
	public void load() {
		activity.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				interstitial.load();
			}
			
		});
	}
	
	public void onDestroy() {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				interstitial.onDestroy();
			}
			
		});
	}

	/**
	 * Each setter replaces the previous callback, and passing null silences that event.
	 */
	public void setLoadedListener(Runnable listener) {
		loadedListener = listener;
	}

	public void setFailedListener(Runnable listener) {
		failedListener = listener;
	}

	public void setShownListener(Runnable listener) {
		shownListener = listener;
	}

	public void setClickedListener(Runnable listener) {
		clickedListener = listener;
	}

	public void setClosedListener(Runnable listener) {
		closedListener = listener;
	}

	public void setExpiredListener(Runnable listener) {
		expiredListener = listener;
	}
}
