/*
 * Sets up a WebView with JavaScript on, loads the ad HTML into it and reports what the page does.
 * Navigations with the mraid scheme are caught and turned into onClose, onUseCustomClose or
 * onResize calls, while all other URLs load normally. Finished pages, alerts and console messages
 * go straight to the listener. In the background the view sizes itself to the screen, since
 * nothing else will measure it.
 */
package com.brarotra.sdk.internal.common.ads.mraid.web;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brarotra.sdk.internal.common.ads.mraid.model.MraidPlacement;

import java.util.Arrays;

/**
 * Loads an ad page into a WebView and turns what the page asks for into MraidListener calls. The
 * page asks by navigating to mraid://close, mraid://useCustomClose?useCustomClose=true|false or
 * mraid://resize?offsetX=..&offsetY=..&width=..&height=..&customClosePosition=..&allowOffscreen=..
 */
public class MraidHtmlLoader
{
	/**
	 * Same order as CLOSE_GRAVITIES: a name's index here picks its gravity there.
	 */
	private static final String[] CLOSE_POSITIONS = {"top-left", "top-right", "center", "bottom-left", "bottom-right", "top-center", "bottom-center"};
	/**
	 * Index 1, top-right, is the fallback used by onCommand.
	 */
	private static final int[] CLOSE_GRAVITIES = {Gravity.TOP | Gravity.LEFT, Gravity.TOP | Gravity.RIGHT, Gravity.CENTER, Gravity.BOTTOM | Gravity.LEFT,
			Gravity.BOTTOM | Gravity.RIGHT, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL};

	public final WebView webView;
	public final MraidPlacement placement;
	private final MraidListener listener;

	/**
	 * In the background the WebView is laid out off-screen at the screen's size, as no parent does
	 * it.
	 */
	public static MraidHtmlLoader create(Context context, String html, boolean background, MraidPlacement placement, MraidListener listener)
	{
		// Passes no base URL.
		return new MraidHtmlLoader(context, null, html, background, placement, listener);
	}

	public MraidHtmlLoader(Context context, String baseUrl, String html, boolean background, MraidPlacement placement, MraidListener mraidListener)
	{
		this.placement = placement;
		listener = mraidListener;
		webView = new WebView(context);
		// Without JavaScript, the page could not run the scripts that navigate to mraid URLs.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// Returning true stops the WebView from loading the mraid URL itself.
				return onCommand(Uri.parse(url));
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Called for every finished page load, including any later navigation the page
				// makes.
				listener.onViewLoaded(view);
			}
		});
		webView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				// The listener's answer decides whether the WebView shows its own dialog.
				return listener.onJsAlert(message, result);
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				return listener.onConsoleMessage(consoleMessage);
			}
		});
		if (background)
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// EXACTLY specs force the view to the full screen size before layout.
			webView.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
			webView.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
		}
		// Loading starts here, so listener calls can come as soon as the constructor returns.
		webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	/** Other URLs than mraid:// ones load as usual. */
	private boolean onCommand(Uri uri)
	{
		if (!"mraid".equals(uri.getScheme()))
		{
			// Returning false lets the WebView load the URL itself.
			return false;
		}
		if ("close".equals(uri.getHost()))
		{
			listener.onClose();
		}
		else if ("useCustomClose".equals(uri.getHost()))
		{
			// parseBoolean gives true only for "true", in any case; a missing or different value
			// means false.
			listener.onUseCustomClose(Boolean.parseBoolean(uri.getQueryParameter("useCustomClose")));
		}
		else if ("resize".equals(uri.getHost()))
		{
			// An unknown or missing position keeps the close button at the top right.
			int position = Arrays.asList(CLOSE_POSITIONS).indexOf(uri.getQueryParameter("customClosePosition"));
			// For customClosePosition=center, indexOf gives 2 and the gravity is Gravity.CENTER;
			// for an unknown value such as middle, indexOf gives -1 and index 1 gives top-right.
			// Missing or malformed numbers arrive as 0.
			listener.onResize(number(uri, "offsetX"), number(uri, "offsetY"), number(uri, "width"), number(uri, "height"), CLOSE_GRAVITIES[position < 0 ? 1 : position],
					Boolean.parseBoolean(uri.getQueryParameter("allowOffscreen")));
		}
		// Every mraid URL is consumed, including unknown hosts, which call nothing.
		return true;
	}

	private static int number(Uri uri, String name)
	{
		try
		{
			// A missing parameter is null, which parseInt also rejects with NumberFormatException,
			// so it gives 0 as well.
			return Integer.parseInt(uri.getQueryParameter(name));
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}
}
