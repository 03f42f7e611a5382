/*
 * Robolectric tests of BraroTraInterstitial against StandInServer. Each test loads ads by zone,
 * records the listener events as strings, and drives BraroTraActivity by hand from the intent that
 * show() started. The helpers find the WebView and the close button by their position in the
 * activity's layout. They send mraid URLs to the page's WebViewClient, as the page itself would.
 */
package com.brarotra.sdk.common.ads.interstitial;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;

import com.brarotra.sdk.TestHost;
import com.brarotra.sdk.common.ads.BraroTraExpireBaseAd;
import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivity;
import com.brarotra.sdk.common.ads.unity.BraroTraInterstitialUnityBridge;
import com.brarotra.sdk.internal.common.ads.mraid.web.MraidListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BraroTraInterstitialTest
{
	private final List<String> events = new ArrayList<String>();
	private Activity app;

	@Before
	public void setUp() throws Exception
	{
		TestHost.newProcess();
		app = Robolectric.setupActivity(Activity.class);
	}

	/**
	 * Waits for exactly one more event, so it returns after either loaded or failed.
	 */
	private BraroTraInterstitial load(int zone) throws Exception
	{
		BraroTraInterstitial ad = new BraroTraInterstitial(app, zone);
		ad.addListener(new IBraroTraInterstitialListener()
		{
			public void loaded(BraroTraInterstitial ad) { events.add("loaded"); }
			// A failure is recorded with its message, HTTP status and error code, for example
			// "failed unknown zone 99 404 1".
			public void failed(BraroTraInterstitial ad, FailResponse r) { events.add("failed " + r.message + " " + r.statusCode + " " + r.errorCode); }
			public void shown(BraroTraInterstitial ad) { events.add("shown"); }
			public void clicked(BraroTraInterstitial ad) { events.add("clicked"); }
			public void closed(BraroTraInterstitial ad) { events.add("closed"); }
			public void expired(BraroTraInterstitial ad) { events.add("expired"); }
		});
		ad.load();
		waitForEvents(events.size() + 1);
		return ad;
	}

	private void waitForEvents(final int count) throws Exception
	{
		TestHost.waitFor(() -> events.size() >= count);
	}

	/** Android's part: creates the activity that show() started. */
	private BraroTraActivity startedActivity()
	{
		// Takes the next activity intent the app started, so show() must have been called just
		// before.
		BraroTraActivity activity = Robolectric.buildActivity(BraroTraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestHost.idle();
		return activity;
	}

	private static ViewGroup container(Activity activity)
	{
		// The first child of the content root is the ad's container.
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static WebView page(Activity activity)
	{
		// The page is child 0 and the close button is child 1; reordering the layout breaks both
		// helpers.
		return (WebView) container(activity).getChildAt(0);
	}

	private static Button closeButton(Activity activity)
	{
		return (Button) container(activity).getChildAt(1);
	}

	private static void pageAsks(Activity activity, String url)
	{
		// Calls shouldOverrideUrlLoading directly, as the WebView would when the page navigates to
		// an mraid URL.
		shadowOf(page(activity)).getWebViewClient().shouldOverrideUrlLoading(page(activity), url);
		TestHost.idle();
	}

	@Test
	public void loadsShowsTheHtmlAndClosesWithTheButton() throws Exception
	{
		BraroTraInterstitial ad = load(20);
		assertTrue(ad.isLoaded());
		ad.show();
		BraroTraActivity activity = startedActivity();
		assertEquals(asList("loaded", "shown"), events);
		// The page gets the ad's HTML together with its base URL, both of which come from the
		// server's answer.
		assertTrue(shadowOf(page(activity)).getLastLoadDataWithBaseURL().data.contains("<h1>Sea Trip</h1>"));
		assertEquals("https://ads.brarotra.example/", shadowOf(page(activity)).getLastLoadDataWithBaseURL().baseUrl);
		closeButton(activity).performClick();
		TestHost.idle();
		assertEquals(asList("loaded", "shown", "closed"), events);
		assertTrue(activity.isFinishing());
		// After it has been shown and closed, the ad no longer counts as loaded.
		assertFalse(ad.isLoaded());
		// Exactly one load request went out for the zone.
		assertEquals(1, StandInServer.requestsWith("/load?zone=20&type=interstitial").size());
	}

	@Test
	public void closesOnBackOrThePagesCloseUnlessItUsesItsOwnCloseAndMovesTheButtonOnResize() throws Exception
	{
		load(20).show();
		BraroTraActivity activity = startedActivity();
		// Without a custom close, back finishes the activity.
		activity.onBackPressed();
		TestHost.idle();
		assertTrue(activity.isFinishing());

		load(20).show();
		activity = startedActivity();
		// With a custom close, the button is hidden and back is ignored, so only the page's own
		// close ends the activity.
		pageAsks(activity, "mraid://useCustomClose?useCustomClose=true");
		assertEquals(View.GONE, closeButton(activity).getVisibility());
		activity.onBackPressed();
		TestHost.idle();
		assertFalse(activity.isFinishing());
		// customClosePosition bottom-left places the button at gravity BOTTOM|LEFT.
		pageAsks(activity, "mraid://resize?width=320&height=50&customClosePosition=bottom-left");
		assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((FrameLayout.LayoutParams) closeButton(activity).getLayoutParams()).gravity);
		pageAsks(activity, "mraid://close");
		assertTrue(activity.isFinishing());
		assertEquals(asList("loaded", "shown", "closed", "loaded", "shown", "closed"), events);
	}

	@Test
	public void failsOnAServerErrorAndExpiresWhenNotShown() throws Exception
	{
		// Zone 99 fails, and a failed ad has nothing to expire.
		load(99);
		BraroTraInterstitial ad = load(20);
		// This ad loads but is destroyed, so its expiry never fires.
		load(20).onDestroy();
		// Advances the main looper by EXPIRE_TIME milliseconds so that pending expiry timers run.
		ShadowLooper.idleMainLooper(BraroTraExpireBaseAd.EXPIRE_TIME, java.util.concurrent.TimeUnit.MILLISECONDS);
		// Only one expired event appears, and it belongs to the second ad, the only one loaded and
		// still alive.
		assertEquals(asList("failed unknown zone 99 404 1", "loaded", "loaded", "expired"), events);
		assertFalse(ad.isLoaded());
	}

	private Runnable record(final String event)
	{
		return () -> events.add(event);
	}

	@Test
	public void unityBridgeRunsEachEventsRunnable() throws Exception
	{
		BraroTraInterstitialUnityBridge bridge = new BraroTraInterstitialUnityBridge(app, 20);
		bridge.setLoadedListener(record("loaded"));
		bridge.setShownListener(record("shown"));
		bridge.setClosedListener(record("closed"));
		bridge.load();
		// events is empty before this, so one event means the load has finished.
		waitForEvents(1);
		assertTrue(bridge.isLoaded());
		bridge.show();
		closeButton(startedActivity()).performClick();
		TestHost.idle();
		assertEquals(asList("loaded", "shown", "closed"), events);
	}

	@Test
	public void preloadsTheHtmlOffScreenAndTellsWhenItHasLoaded()
	{
		final List<Object> loaded = new ArrayList<Object>();
		// A dynamic proxy records each call's method name and first argument, so the test needs no
		// class of its own that implements MraidListener.
		MraidListener listener = (MraidListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MraidListener.class}, (proxy, method, args) ->
		{
			loaded.add(method.getName());
			loaded.add(args[0]);
			return null;
		});

		WebView web = BraroTraActivity.preLoadHtml(app, "<p>Sea Trip</p>", true, listener).webView;
		assertEquals("<p>Sea Trip</p>", shadowOf(web).getLastLoadDataWithBaseURL().data);
		// Nothing is reported before the page has finished loading.
		assertTrue(loaded.isEmpty());
		// Finishing the page reports onViewLoaded with that same WebView.
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		assertEquals(asList("onViewLoaded", web), loaded);
	}
}
