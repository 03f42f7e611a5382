/*
 * Robolectric tests of BraroTraNativeAd against StandInServer. They cover loading by zone, the
 * ad's fields and bitmaps, the tracking requests, clicks, timeouts and expiry. Events are recorded
 * as strings, and TestHost.waitFor keeps the services and the main looper running while the test
 * waits.
 */
package com.brarotra.sdk.common.ads.native_ad;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brarotra.sdk.TestHost;
import com.brarotra.sdk.common.ads.BraroTraExpireBaseAd;
import com.brarotra.sdk.common.ads.FailResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BraroTraNativeAdTest
{
	private final List<String> events = new ArrayList<String>();
	private Activity app;

	@Before
	public void setUp() throws Exception
	{
		TestHost.newProcess();
		app = Robolectric.setupActivity(Activity.class);
	}

	private BraroTraNativeAd newAd(int zone)
	{
		BraroTraNativeAd ad = new BraroTraNativeAd(app, zone);
		ad.addListener(new IBraroTraNativeAdListener()
		{
			public void loaded(BraroTraNativeAd ad) { events.add("loaded"); }
			public void failed(BraroTraNativeAd ad, FailResponse r) { events.add("failed " + r.message + " " + r.statusCode + " " + r.errorCode); }
			public void shown(BraroTraNativeAd ad) { events.add("shown"); }
			public void clickUrlOpened(BraroTraNativeAd ad) { events.add("clickUrlOpened"); }
			public void expired(BraroTraNativeAd ad) { events.add("expired"); }
		});
		return ad;
	}

	private BraroTraNativeAd load(int zone) throws Exception
	{
		BraroTraNativeAd ad = newAd(zone);
		// Counting from the current size lets one test call load several times and wait each time
		// for that ad's own loaded or failed event.
		final int before = events.size();
		ad.load();
		TestHost.waitFor(() -> events.size() > before);
		return ad;
	}

	@Test
	public void loadsSkippingAnotherNetworkThenShowsAndOpensTheClick() throws Exception
	{
		BraroTraNativeAd ad = load(10);
		assertEquals(asList("loaded"), events);
		assertEquals(1, StandInServer.requestsWith("/load?zone=10&type=native").size());
		// After the load, the ad's request tracking URL is hit, tagged with the ad id n1.
		TestHost.waitForRequest("ev=request&ad=n1");
		assertEquals(asList("Sea Trip", "Sail the coast this summer", "Book now", "https://ads.brarotra.example/img/icon.png", "https://ads.brarotra.example/img/image.png"),
				asList(ad.getTitle(), ad.getText(), ad.getCta(), ad.getIconUrl(), ad.getImageUrl()));
		// The delta is 0, so the rating must be exactly 4.5.
		assertEquals(4.5f, ad.getRating(), 0);
		ImageView icon = new ImageView(app);
		ImageView image = new ImageView(app);
		ad.displayIcon(icon);
		ad.displayImage(image);
		assertSame(ad.getIcon(), ((BitmapDrawable) icon.getDrawable()).getBitmap());
		assertSame(ad.getImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
		// The image is the decoded download, 64 pixels wide.
		assertEquals(64, ad.getImage().getWidth());

		View view = new View(app);
		ad.registerView(view);
		// Registering the view counts an impression, which fires the beacon request.
		TestHost.waitForRequest("ev=beacon&ad=n1");
		view.performClick();
		// The click starts an ACTION_VIEW intent for the ad's click URL.
		Intent click = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals("https://ads.brarotra.example/click?ad=n1", click.getDataString());
		assertEquals(asList("loaded", "shown", "clickUrlOpened"), events);
		ad.unregisterView(view);
		// unregisterView removes the click listener that registerView set.
		assertFalse(view.hasOnClickListeners());
	}

	@Test
	public void failsOnAPlaceholderAnEmptyAnswerAndAnUnknownZone() throws Exception
	{
		load(11);
		// Zone 11 answers with a placeholder. Its request URL is still tracked, but the load fails
		// as EMPTY with status 200.
		TestHost.waitForRequest("ev=request&ad=p1");
		load(12);
		load(99);
		assertEquals(asList("failed EMPTY 200 0", "failed EMPTY 200 0", "failed unknown zone 99 404 1"), events);
		// Neither failing load downloaded an icon.
		assertEquals(0, StandInServer.requestsWith("img/icon.png").size());
	}

	@Test
	public void passesOverAnAdThatTimesOutAndIgnoresItsLateAnswer() throws Exception
	{
		final BraroTraNativeAd ad = newAd(13);
		ad.load();
		// Runs the service that sends the load request, since Robolectric does not start services
		// by itself.
		TestHost.runStartedServices();
		while (StandInServer.requestsWith("zone=13").isEmpty())
		{
			Thread.sleep(20);
		}
		// The stand-in records each request in this list before it answers, so the first ad's
		// downloads wait while the test holds it, and that ad times out.
		synchronized (StandInServer.requests)
		{
			// The title shows that the first ad, Slow Trip, was chosen, and its downloads are now
			// held.
			TestHost.waitFor(() -> "Slow Trip".equals(ad.getTitle()));
			// Advancing the clock by 16 seconds while the downloads are held makes the first ad
			// time out.
			ShadowSystemClock.advanceBy(Duration.ofSeconds(16));
		}
		// Two image requests mean that both the late first ad and the second ad have fetched their
		// images.
		TestHost.waitFor(() -> StandInServer.requestsWith("img/image.png").size() == 2 && !events.isEmpty());
		// The pause gives the late answer's callbacks time to arrive, so the test can check that
		// they are ignored.
		Thread.sleep(300);
		TestHost.idle();
		assertEquals(asList("loaded"), events);
		// The title is now the second ad's, so the timed-out ad was replaced.
		assertEquals("Sea Trip", ad.getTitle());
	}

	@Test
	public void onlyALoadedAdThatIsNotShownNorDestroyedExpires() throws Exception
	{
		load(10);
		// An ad that has been shown does not expire.
		load(10).registerView(new View(app));
		// A destroyed ad does not expire either.
		load(10).onDestroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BraroTraExpireBaseAd.EXPIRE_TIME));
		// Of the three ads, only the first one, loaded but neither shown nor destroyed, reports
		// expired.
		assertEquals(asList("loaded", "loaded", "shown", "loaded", "expired"), events);
	}
}
