/*
 * Wraps an MraidHtmlLoader for an interstitial page and passes the hosting activity's pause,
 * resume and destroy on to its WebView. The page starts loading at construction, with the given
 * base URL.
 */
package com.brarotra.sdk.internal.common.ads.mraid;

import android.content.Context;
import android.view.View;

import com.brarotra.sdk.internal.common.ads.mraid.model.MraidPlacement;
import com.brarotra.sdk.internal.common.ads.mraid.web.MraidHtmlLoader;
import com.brarotra.sdk.internal.common.ads.mraid.web.MraidListener;

/**
 * The WebView of an interstitial page, following its activity's life cycle.
 */
public class InterstitialAdView
{
	private final MraidHtmlLoader loader;

	public InterstitialAdView(Context context, String html, String baseUrl, MraidListener listener)
	{
		// background is false, so the WebView waits for a parent to lay it out instead of sizing
		// itself to the screen.
		loader = new MraidHtmlLoader(context, baseUrl, html, false, MraidPlacement.INTERSTITIAL, listener);
	}

	public View getView()
	{
		return loader.webView;
	}

	public void injectJavaScript(String script)
	{
		// A javascript: URL runs the script inside the page that is already loaded.
		loader.webView.loadUrl("javascript:" + script);
	}

	/** A final pause also stops what the page is still loading. */
	public void onPause(boolean finishing)
	{
		loader.webView.onPause();
		if (finishing)
		{
			loader.webView.stopLoading();
		}
	}

	public void onResume()
	{
		loader.webView.onResume();
	}

	public void onDestroy()
	{
		// The WebView cannot be used after this.
		loader.webView.destroy();
	}
}
