/*
 * Shows an interstitial ad full screen. start() packs the ad data into the launch intent, and
 * onCreate unpacks it and places an InterstitialAdView inside an AdContainerLayout. The ad's MRAID
 * callbacks arrive in AdWebViewListener. The activity reports closed and finishes whether it is
 * closed by the container's button, by the back key or by the ad itself. The view's pause, resume
 * and destroy follow the activity's own lifecycle.
 */
package com.brarotra.sdk.common.ads.interstitial.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;

import com.brarotra.sdk.internal.common.BaseActivity;
import com.brarotra.sdk.internal.common.ads.container.AdContainerLayout;
import com.brarotra.sdk.internal.common.ads.container.AdContainerListener;
import com.brarotra.sdk.internal.common.ads.mraid.InterstitialAdView;
import com.brarotra.sdk.internal.common.ads.mraid.model.MraidCommandListener;
import com.brarotra.sdk.internal.common.ads.mraid.model.MraidPlacement;
import com.brarotra.sdk.internal.common.ads.mraid.web.MraidHtmlLoader;
import com.brarotra.sdk.internal.common.ads.mraid.web.MraidListener;
import com.brarotra.sdk.internal.server.request.impl.data.ad.interstitial.BraroTraInterstitialAdData;

import java.net.URI;

public class BraroTraActivity extends BaseActivity
{
	private static final String className = BraroTraActivity.class.getName();
	/**
	 * Used both as the intent extra key for the wrapping Bundle and as the key of the parcel
	 * inside it, and onCreate reads it back through the same two steps.
	 */
	public final static String EXTRA_INTERSTITIAL_DATA = className + ".interstitial_data";

	private InterstitialAdView interstitialView;
	private AdContainerLayout container;

	private BraroTraInterstitialAdData adData;

	public static void start(Context context, BraroTraInterstitialAdData data, IBraroTraActivityListener braroTraActivityListener)
	{
		Intent i = new Intent(context, BraroTraActivity.class);
		Bundle b = new Bundle();
		b.putParcelable(EXTRA_INTERSTITIAL_DATA, data);
		i.putExtra(EXTRA_INTERSTITIAL_DATA, b);
		BaseActivity.launch(context, i, braroTraActivityListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Expects the activity to have been launched through start(); without the Bundle extra,
		// getBundleExtra yields null and this line throws.
		adData = getIntent().getBundleExtra(EXTRA_INTERSTITIAL_DATA).getParcelable(EXTRA_INTERSTITIAL_DATA);
		container = new AdContainerLayout(this, new AdContainerListener()
		{
			@Override
			public void onClose()
			{
				notifyClosed();
				BraroTraActivity.this.finish();
			}
		});
		interstitialView = new InterstitialAdView(this, adData.html, adData.baseUrl, new AdWebViewListener());
		container.addView(interstitialView.getView());
		setContentView(container);
		// Shown is reported as soon as the content view is set, not from onViewLoaded.
		notifyShown();
	}

	@Override
	public void onBackPressed()
	{
		// The back key closes the activity only when the container allows it; otherwise the press
		// is swallowed and nothing is reported.
		if (container.canClose())
		{
			notifyClosed();
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause()
	{
		if (interstitialView != null)
		{
			// isFinishing() tells the view whether this pause comes before the activity's end.
			interstitialView.onPause(isFinishing());
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if (interstitialView != null)
		{
			interstitialView.onResume();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (interstitialView != null)
		{
			interstitialView.onDestroy();
		}
		super.onDestroy();
	}

	/**
	 * Static helper that prepares ad HTML with a loader of placement NONE, independent of any
	 * running activity.
	 */
	public static MraidHtmlLoader preLoadHtml(Context context, String html, boolean background, MraidListener mraidListener)
	{
		return MraidHtmlLoader.create(context, html, background, MraidPlacement.NONE, mraidListener);
	}

	/**
	 * Each constant pairs a page event with the JavaScript call that is injected into the ad to
	 * announce it.
	 */
	enum WebViewEvent
	{
		MRAID_WEB_VIEW_SHOWN("webviewDidAppear();"),
		MRAID_WEB_VIEW_CLOSED("webviewDidClose();");

		private final String script;

		WebViewEvent(final String script)
		{
			this.script = script;
		}

		protected String getScript()
		{
			return this.script;
		}
	}

	private class AdWebViewListener implements MraidListener
	{

		@Override
		public void onViewLoaded(final View view)
		{
		}

		@Override
		public void onOpen(final String url)
		{
		}

		@Override
		public void onClose()
		{
			// The ad page is told it is closing before closed is reported and the activity
			// finishes.
			interstitialView.injectJavaScript(WebViewEvent.MRAID_WEB_VIEW_CLOSED.getScript());
			BraroTraActivity.this.notifyClosed();
			BraroTraActivity.this.finish();
		}

		@Override
		public void onOrientationChange(boolean allowOrientationChange)
		{
		}

		@Override
		public boolean onJsAlert(String message, JsResult result)
		{
			return false;
		}

		@Override
		public boolean onConsoleMessage(ConsoleMessage message)
		{
			return false;
		}

		@Override
		public void onResize(int x, int y, int width, int height, int closePosition, boolean allowOffscreen)
		{
			// Of the resize request only the close position is used, to move the close button.
			container.setCloseGravity(closePosition);
		}

		@Override
		public void onPlayMedia(URI uri, boolean isSound)
		{
		}

		@Override
		public void onUseCustomClose(boolean useCustomClose)
		{
			// When the ad draws its own close control, the container's button is hidden.
			container.setCloseVisible(!useCustomClose);
		}

		@Override
		public void onExpand(boolean expand, MraidCommandListener mraidCommandListener)
		{
		}

		@Override
		public void onSuccessFunction(String successFunction)
		{
		}

		@Override
		public void onWindowAlert(String windowAlertMessage)
		{
		}

		@Override
		public void onWindowConfirm(String windowConfirmMessage)
		{
		}
	}
}
