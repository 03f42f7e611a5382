/*
 * Loads a native ad for a zone and exposes its content to the app. load() asks BraroTraService for
 * a list of candidate ads. loadNextAd then tries them in order, creating a controller for each,
 * until one loads or the list runs out. It moves on when a candidate fails or times out, and a
 * placeholder entry ends the chain at once. The current controller supplies title, text, images
 * and rating, and its show callback moves the ad from LOADED to SHOWING. Every event is passed on
 * to the registered listeners, guarded by the ad state and by isDestroyed().
 */
package com.brarotra.sdk.common.ads.native_ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.BraroTraExpireBaseAd;
import com.brarotra.sdk.common.server.BraroTraService;
import com.brarotra.sdk.internal.common.ads.AdState;
import com.brarotra.sdk.internal.common.ads.native_ad.controller.NativeAdController;
import com.brarotra.sdk.internal.common.ads.native_ad.controller.NativeAdControllerFactory;
import com.brarotra.sdk.internal.common.ads.native_ad.controller.NativeAdControllerListener;
import com.brarotra.sdk.internal.server.callback.BaseResponseCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.native_ad.BraroTraNativeAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.ErrorResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadNativeSuccessResponse;
import com.brarotra.sdk.internal.utils.ErrorNotifier;
import com.brarotra.sdk.internal.utils.Logger;
import com.brarotra.sdk.internal.utils.ManifestUtils;
import com.brarotra.sdk.internal.utils.tracking.UrlTracker;

import java.util.LinkedHashSet;
import java.util.Set;

public class BraroTraNativeAd extends BraroTraExpireBaseAd<NativeAdController, LoadNativeSuccessResponse>
{
	/**
	 * Insertion-ordered, so listeners are called in the order they were added, and a listener
	 * added twice is called once.
	 */
	private Set<IBraroTraNativeAdListener> listeners = new LinkedHashSet<IBraroTraNativeAdListener>();

	public BraroTraNativeAd(Context context, int zoneId)
	{
		super(context, zoneId);
		// A missing service declaration is reported, but construction continues. Loads still go
		// through BraroTraService.
		if (!ManifestUtils.isServiceDeclared(context, BraroTraService.class.getName()))
		{
			Logger.logError(BraroTraService.class.getName() + " is not implemented in AndroidManifest.xml", true);
			ErrorNotifier.show(context, BraroTraService.class.getName() + " is not implemented in AndroidManifest.xml");
		}
	}

	@Override
	public void expired()
	{
		notifyExpired();
	}

	public void addListener(IBraroTraNativeAdListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(IBraroTraNativeAdListener listener)
	{
		listeners.remove(listener);
	}

	public void load()
	{
		// A new load starts from IDLE or SHOWING, and any previous controller is destroyed first.
		// A call while LOADED just replays loaded to the listeners; any other state only logs.
		if (state == AdState.IDLE || state == AdState.SHOWING)
		{
			onLoadStart();
			trackEvent("load");
			state = AdState.LOADING;
			if (controller != null)
			{
				try
				{
					controller.destroy();
					controller = null;
				}
				catch (Throwable e)
				{
					e.printStackTrace();
					Logger.logError(e.getMessage(), true);
				}
			}
			// With no context, failure is reported at once. The state is already LOADING here, so
			// notifyFailed acts and returns the ad to IDLE.
			if (context == null)
			{
				notifyFailed(new FailResponse("NULL context", 0, 0));
			}
			else
			{
				BraroTraService.loadNativeAd(context, new LoadAdData(zoneId), new NativeLoadCallback());
			}
		}
		else
		{
			logWrongState("load");
			if (state == AdState.LOADED)
			{
				notifyLoaded();
			}
		}
	}

	/**
	 * These flags reach only an existing controller; before the first candidate is created they
	 * have no effect.
	 */
	public void preloadIcon(boolean flag)
	{
		if (controller != null)
		{
			controller.setPreloadIcon(flag);
		}
	}

	public void preloadImage(boolean flag)
	{
		if (controller != null)
		{
			controller.setPreloadImage(flag);
		}
	}

	/**
	 * The content getters return null, or 0 for the rating, when no controller exists or the
	 * controller throws.
	 */
	public String getIconUrl()
	{
		try
		{
			return controller == null ? null : controller.getIconUrl();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getImageUrl()
	{
		try
		{
			return controller == null ? null : controller.getImageUrl();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Bitmap getIcon()
	{
		try
		{
			return controller == null ? null : controller.getIcon();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public Bitmap getImage()
	{
		try
		{
			return controller == null ? null : controller.getImage();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Tracks register_view on every call, and also tracks register_view_failed when there is no
	 * controller or registration throws.
	 */
	public void registerView(View view)
	{
		try
		{
			trackEvent("register_view");
			if (controller != null)
			{
				controller.registerView(view);
			}
			else
			{
				trackEvent("register_view_failed");
			}
		}
		catch (Throwable e)
		{
			trackEvent("register_view_failed");
			e.printStackTrace();
		}
	}

	public void unregisterView(View view)
	{
		try
		{
			if (controller != null)
			{
				controller.unregisterView(view);
			}
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Images are drawn only in LOADED or SHOWING; in other states the call is logged and ignored.
	 */
	public void displayImage(ImageView image)
	{
		if (state == AdState.LOADED || state == AdState.SHOWING)
		{
			try
			{
				if (controller != null)
				{
					controller.displayImage(image);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			logWrongState("displayImage");
		}
	}

	public void displayIcon(ImageView icon)
	{
		if (state == AdState.LOADED || state == AdState.SHOWING)
		{
			try
			{
				if (controller != null)
				{
					controller.displayIcon(icon);
				}
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			logWrongState("displayIcon");
		}
	}

	public String getTitle()
	{
		try
		{
			return controller == null ? null : controller.getTitle();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getText()
	{
		try
		{
			return controller == null ? null : controller.getText();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public String getCta()
	{
		try
		{
			return controller == null ? null : controller.getCta();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public float getRating()
	{
		try
		{
			return controller == null ? 0 : controller.getRating();
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * Accepts LOADING and LOADED, so the replay from load() also passes. The request URL is
	 * tracked on each pass, and listeners hear loaded again.
	 */
	private void notifyLoaded()
	{
		if (!isDestroyed() && (state == AdState.LOADING || state == AdState.LOADED))
		{
			if (controller != null && context != null)
			{
				Logger.log(String.format("loaded %s", controller.getName()));
				UrlTracker.getInstance(context).track(controller.adData.requestUrl, "request");
			}
			state = AdState.LOADED;
			onAdLoaded();
			for (IBraroTraNativeAdListener listener : listeners)
			{
				listener.loaded(this);
			}
		}
	}

	/**
	 * Only a pending load can fail; afterwards the ad is IDLE and can be loaded again.
	 */
	private void notifyFailed(FailResponse response)
	{
		if (!isDestroyed() && state == AdState.LOADING)
		{
			state = AdState.IDLE;
			for (IBraroTraNativeAdListener listener : listeners)
			{
				listener.failed(this, response);
			}
		}
	}

	/**
	 * Moves the ad from LOADED to SHOWING once; later show callbacks find SHOWING and do nothing.
	 */
	private void notifyShown()
	{
		if (!isDestroyed() && state == AdState.LOADED)
		{
			state = AdState.SHOWING;
			onAdShown();
			for (IBraroTraNativeAdListener listener : listeners)
			{
				listener.shown(this);
			}
		}
	}

	/**
	 * Clicks are reported only while the ad is SHOWING.
	 */
	private void notifyClickUrlOpened()
	{
		if (!isDestroyed() && state == AdState.SHOWING)
		{
			for (IBraroTraNativeAdListener listener : listeners)
			{
				listener.clickUrlOpened(this);
			}
		}
	}

	/**
	 * Only a loaded ad that has not been shown expires; it drops to IDLE so load() may be called
	 * again.
	 */
	private void notifyExpired()
	{
		if (!isDestroyed() && state == AdState.LOADED)
		{
			trackEvent("expire");
			state = AdState.IDLE;
			for (IBraroTraNativeAdListener listener : listeners)
			{
				listener.expired(this);
			}
		}
	}

	/**
	 * Tries the entry after adIndex. When the load is no longer pending or hasNextAd() reports no
	 * further entry, the chain ends in failed with the last error, or with EMPTY if no entry was
	 * ever tried. Example with three entries: the first call moves adIndex from -1 to 0. If entry
	 * 0 fails or times out, the next call moves it to 1, and a failure of entry 2 ends the chain.
	 */
	private void loadNextAd(final String error)
	{
		if (state != AdState.LOADING || !hasNextAd())
		{
			notifyFailed(new FailResponse(error, loadResponse.statusCode, 0));
			return;
		}
		adIndex++;
		// The Handler binds to the calling thread's looper, so the timeout runs on that thread.
		final Handler handler = new Handler();
		final Runnable timeout = new Runnable()
		{
			@Override
			public void run()
			{
				trackEvent("m_load_failed_timeout");
				loadNextAd("timeout");
			}
		};
		try
		{
			BaseAdData impData = loadResponse.ads.get(adIndex);
			if (impData instanceof BraroTraNativeAdData)
			{
				BraroTraNativeAdData nativeAdData = (BraroTraNativeAdData) impData;
				// A placeholder ends the chain: its request URL is tracked and failed is reported
				// without trying any later entries.
				if (nativeAdData.isPlaceholder)
				{
					UrlTracker.getInstance(context).track(nativeAdData.requestUrl, "request");
					notifyFailed(new FailResponse(error, loadResponse.statusCode, 0));
					return;
				}
			}
			// Each candidate gets 900 * 1000 / 60 = 15000 ms to load before the next one is tried.
			handler.postDelayed(timeout, 900 * 1000 / 60);
			// The ad that failed or timed out before is destroyed, so it calls back no more.
			if (controller != null)
			{
				controller.destroy();
			}
			controller = NativeAdControllerFactory.create(impData, new NativeAdControllerListener()
			{
				@Override
				public void onLoadFailed(NativeAdController adController, String errorMsg)
				{
					// An ad that timed out and was passed over may still answer; only the
					// current one moves the chain on.
					if (adController != controller)
					{
						return;
					}
					trackEvent("m_load_failed");
					// Cancelling the timeout stops the timer from also advancing the chain.
					handler.removeCallbacks(timeout);
					Logger.log(String.format("preload failed: %s", errorMsg));
					loadNextAd(errorMsg);
				}

				@Override
				public void onLoaded(NativeAdController adController)
				{
					if (adController != controller)
					{
						return;
					}
					trackEvent("m_load_success");
					handler.removeCallbacks(timeout);
					notifyLoaded();
				}

				@Override
				public void onShown(NativeAdController adController)
				{
					trackEvent("show");
					if (adController != null && context != null)
					{
						// The beacon URL of the controller that reported the show is tracked
						// before the state changes.
						UrlTracker.getInstance(context).track(adController.adData.beaconUrl, "beacon");
					}
					notifyShown();
				}

				@Override
				public void onClicked(NativeAdController controller)
				{
					trackEvent("click");
					notifyClickUrlOpened();
				}

				@Override
				public void onIconLoadStart(NativeAdController controller)
				{
					trackEvent("m_icon_load_start");
				}

				@Override
				public void onImageLoadStart(NativeAdController controller)
				{
					trackEvent("m_image_load_start");
				}

				@Override
				public void onIconLoadSuccess(NativeAdController controller)
				{
					trackEvent("m_icon_load_success");
				}

				@Override
				public void onImageLoadSuccess(NativeAdController controller)
				{
					trackEvent("m_image_load_success");
				}

				@Override
				public void onIconLoadFailed(NativeAdController controller)
				{
					trackEvent("m_icon_load_failed");
				}

				@Override
				public void onImageLoadFailed(NativeAdController controller)
				{
					trackEvent("m_image_load_failed");
				}
			});
			Logger.log(String.format("preload %s", controller.getName()));
			trackEvent("m_load_start");
			controller.load(context);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			Logger.logError(e.getMessage(), true);
			handler.removeCallbacks(timeout);
			trackEvent("m_load_not_implemented");
			loadNextAd(e.getMessage());
		}
	}

	@Override
	public void onDestroy()
	{
		// The current controller is destroyed after the base teardown.
		super.onDestroy();
		if (controller != null)
		{
			controller.destroy();
		}
	}

	@Override
	protected String getAdType()
	{
		return "native";
	}

	private class NativeLoadCallback extends BaseResponseCallback
	{
		@Override
		public void onError(BaseResponse response)
		{
			// These casts rely on the service delivering an ErrorResponse on error and a
			// LoadNativeSuccessResponse on success.
			onLoadError((ErrorResponse) response);
		}

		@Override
		public void onSuccess(BaseResponse response)
		{
			onNativeLoaded((LoadNativeSuccessResponse) response);
		}

		public void onNativeLoaded(LoadNativeSuccessResponse response)
		{
			if (!isDestroyed())
			{
				// Each new response restarts the chain at its first entry; adIndex -1 becomes 0 on
				// the first call.
				loadResponse = response;
				adIndex = -1;
				trackEvent("loaded");
				loadNextAd("EMPTY");
			}
		}

		@Override
		public void onResponse(BaseResponse response)
		{
		}

		public void onLoadError(ErrorResponse response)
		{
			trackEvent("load_failed");
			notifyFailed(new FailResponse(response.getMessage(), response.statusCode, response.errorCode));
		}

		@Override
		public void onCancelled()
		{
			// A cancelled request returns the ad to IDLE without telling the listeners.
			state = AdState.IDLE;
		}
	}
}
