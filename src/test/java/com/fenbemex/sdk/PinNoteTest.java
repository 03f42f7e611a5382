/*
 * Exercises FenbeMex.ShowPinNote and the PinNote overlay service under Robolectric, against the
 * HTTPS server in StandInServer. show() builds the service from the Intent Android recorded and
 * returns the newest window view; child 0 of that view is the creative and child 1 is the close
 * button. A counter in the com.fenbemex.sdk.params preferences decides which creative is fetched,
 * and the helpers read and write it directly. The tests cover placement and sizes, PNG and GIF
 * creatives, caching under getFilesDir, a slow server and one without images, closing, click
 * handling for each kind of title, and screen changes.
 */
package com.fenbemex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brarotra.sdk.TestHost;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PinNoteTest
{
	/**
	 * The activity that serves as Context for the SDK; its preferences, files directory and window
	 * manager are what the tests inspect.
	 */
	private Activity app;
	/**
	 * Set by every show(). Later steps reach the service instance through it or destroy it.
	 */
	private ServiceController<PinNote> service;

	@Before
	public void setUp() throws Exception
	{
		TestHost.newProcess();
		app = Robolectric.setupActivity(Activity.class);
		// PinNotePos is static, so each test resets it; the Random test overwrites it again.
		FenbeMex.PinNotePos = "TopLeft";
	}

	private void setCounter(int next)
	{
		// commit() writes synchronously, so the value is in place before ShowPinNote reads it.
		app.getSharedPreferences("com.fenbemex.sdk.params", Context.MODE_PRIVATE).edit().putInt("PinNote", next).commit();
	}

	private int counter()
	{
		return app.getSharedPreferences("com.fenbemex.sdk.params", Context.MODE_PRIVATE).getInt("PinNote", 0);
	}

	/** Shows the overlay; Android's part creates the service and gives the view it added. */
	private ViewGroup show(String title)
	{
		FenbeMex.ShowPinNote(app, title, "R42", "https://www.adhost.example/go?r=42");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Only create() runs and onStartCommand is never called, so the tests expect the overlay
		// to be in the window manager after onCreate alone.
		service = Robolectric.buildService(PinNote.class, started).create();
		List<View> views = views();
		// Each show adds another view, so the newest one is last.
		return (ViewGroup) views.get(views.size() - 1);
	}

	private List<View> views()
	{
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
	}

	private boolean cached(String file)
	{
		return new File(app.getFilesDir(), file).isFile();
	}

	/** True once the creative and the close image are set; they are fetched on worker threads. */
	private static boolean imagesSet(ViewGroup overlay)
	{
		return ((ImageView) overlay.getChildAt(0)).getDrawable() != null && ((ImageView) overlay.getChildAt(1)).getDrawable() != null;
	}

	@Test
	public void showsAPngInTheCornerWithTheCloseButtonAfterTwoSeconds() throws Exception
	{
		final ViewGroup overlay = show("Sale");
		// Both sizes derive from the shorter screen side. For a 480 by 800 screen, side is 480,
		// the creative is 160 wide and the close button is 36 wide (480/13 with integer division).
		int side = Math.min(FenbeMex.Screen_Res_X, FenbeMex.Screen_Res_Y);
		assertEquals(Gravity.TOP | Gravity.LEFT, ((WindowManager.LayoutParams) overlay.getLayoutParams()).gravity);
		assertEquals(side / 3, overlay.getChildAt(0).getLayoutParams().width);
		assertEquals(side / 13, overlay.getChildAt(1).getLayoutParams().width);
		// With no stored value, one show fetches PinNote1 and stores 2, the number of the creative
		// for the next show.
		assertEquals(2, counter());
		assertEquals(View.GONE, overlay.getChildAt(1).getVisibility());
		TestHost.waitFor(() -> imagesSet(overlay));
		assertTrue(cached("btclose.png") && cached("PinNote1.png"));
		// The close button starts GONE, so this waits for it to become visible later rather than
		// checking at once.
		TestHost.waitFor(() -> overlay.getChildAt(1).getVisibility() == View.VISIBLE);
	}

	@Test
	public void animatesAGifWithIonForAnEvenCounterAndKeepsTheRandomCorner() throws Exception
	{
		setCounter(2);
		// "Random" is replaced by one concrete position name, which the match below checks.
		FenbeMex.PinNotePos = "Random";
		final ViewGroup overlay = show("Sale");
		assertTrue(FenbeMex.PinNotePos.matches("TopLeft|TopRight|BottomLeft|BottomRight|Center"));
		final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		TestHost.waitFor(() ->
		{
			// A MeasureSpec of 0 means UNSPECIFIED, so each view takes the size it wants. Drawing
			// on every poll drives the views the way a frame would.
			overlay.measure(0, 0);
			overlay.layout(0, 0, overlay.getMeasuredWidth(), overlay.getMeasuredHeight());
			overlay.draw(canvas);
			// Ion sets its drawable once the GIF is cached; it has a size once the GIF has loaded.
			Drawable gif = ((ImageView) overlay.getChildAt(0)).getDrawable();
			return gif != null && gif.getIntrinsicWidth() > 0;
		});
		assertTrue(cached("PinNote2.gif"));
	}

	@Test
	public void theCounterWrapsAndASecondShowDownloadsNothing() throws Exception
	{
		// The first show with 12 stores 1, so the counter wraps and the next show starts again at
		// PinNote1.
		setCounter(12);
		final ViewGroup gif = show("Sale");
		assertEquals(1, counter());
		TestHost.waitFor(() -> imagesSet(gif));
		final ViewGroup first = show("Sale");
		TestHost.waitFor(() -> imagesSet(first));
		// This takes a count after two shows. The third show, again at counter 1, must reuse the
		// cached PinNote1.png and close image and add no request.
		int requests = StandInServer.requests.size();
		setCounter(1);
		final ViewGroup second = show("Sale");
		TestHost.waitFor(() -> imagesSet(second));
		assertEquals(requests, StandInServer.requests.size());
		// Both images were shown, so each was fetched at least once, and a total of 2 means each
		// was fetched exactly once across the three shows.
		assertEquals(2, StandInServer.requestsWith("Close_PinNote.png").size() + StandInServer.requestsWith("PinNote1.png").size());
	}

	@Test
	public void opensAtOnceWhileTheImageServerIsSlow() throws Exception
	{
		// held tells the test that the thread owns the list's monitor. answer releases it, and the
		// thread also gives up after 5 seconds.
		final CountDownLatch held = new CountDownLatch(1);
		final CountDownLatch answer = new CountDownLatch(1);
		// The stand-in records each request in this list before it answers, so it waits while the
		// list is held.
		Thread slow = new Thread(() ->
		{
			// Collections.synchronizedList locks on the list itself, so holding this monitor
			// blocks requests.add in StandInServer.answer and holds back every reply.
			synchronized (StandInServer.requests)
			{
				held.countDown();
				try
				{
					answer.await(5, TimeUnit.SECONDS);
				}
				catch (InterruptedException e)
				{
				}
			}
		});
		slow.start();
		held.await();
		final ViewGroup overlay = show("Sale");
		// The thread is still alive, so show() returned before any image reply went out; the
		// overlay does not wait for its downloads.
		assertTrue(slow.isAlive());
		answer.countDown();
		TestHost.waitFor(() -> imagesSet(overlay));
	}

	@Test
	public void opensWithoutImagesWhenTheServerHasNone() throws Exception
	{
		// StandInServer reads non-/load GETs from stubs/files, so moving this folder makes the
		// image requests get 404. renameTo returns false on failure, which stops the test before
		// it runs on a wrong setup.
		File images = new File("stubs/files/imgsjar");
		File away = new File("target/imgsjar");
		assertTrue(images.renameTo(away));
		try
		{
			ViewGroup overlay = show("Sale");
			// A request is recorded before it is answered, so both 404 replies may still be in
			// flight; the sleep and idle give the failure handling time to run.
			TestHost.waitFor(() -> StandInServer.requestsWith("Close_PinNote.png").size() + StandInServer.requestsWith("PinNote1.png").size() == 2);
			Thread.sleep(300);
			TestHost.idle();
			assertTrue(views().contains(overlay));
			assertNull(((ImageView) overlay.getChildAt(0)).getDrawable());
			assertNull(((ImageView) overlay.getChildAt(1)).getDrawable());
		}
		finally
		{
			// This runs in finally so the images come back even when an assertion fails.
			assertTrue(away.renameTo(images));
		}
	}

	@Test
	public void theCloseButtonHidesTheOverlay()
	{
		ViewGroup overlay = show("Sale");
		overlay.getChildAt(1).performClick();
		assertEquals(PinNote.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		// Robolectric only records the stop request, so destroying the service by hand is what
		// runs the removal the next line expects.
		service.destroy();
		assertFalse(views().contains(overlay));
	}

	@Test
	public void aClickRegistersThenShowsTheBraroTraInterstitialAndRegistersTheRequest() throws Exception
	{
		// A "BraroTra:" title takes the interstitial path. The click first posts regclick with the
		// id passed to ShowPinNote, in the "METHOD host/path body" form that StandInServer
		// records.
		show("BraroTra:20").getChildAt(0).performClick();
		TestHost.waitForRequest("POST servicedb.adhost.example/dbscript/regclick.aspx id=R42");
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
		TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// The requested BraroTraActivity must be built by the test; the regreq request is expected
		// only after that.
		Robolectric.buildActivity(BraroTraActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		TestHost.waitForRequest("POST servicedb.adhost.example/dbscript/regreq.aspx?id=R42&fm=y");
	}

	@Test
	public void aClickOpensTheTrackingLinkForOtherTitlesAndWhenTheInterstitialFails() throws Exception
	{
		for (String title : new String[] {"Sale", "BraroTra:98"})
		{
			show(title).getChildAt(0).performClick();
			// peekNextStartedActivity waits without taking the Intent, so getNextStartedActivity
			// below still returns it.
			TestHost.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
			Intent link = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, link.getAction());
			assertEquals("https://www.adhost.example/go?r=42", link.getDataString());
		}
	}

	@Test
	public void aScreenChangeRereadsTheScreenSize()
	{
		show("Sale");
		RuntimeEnvironment.setQualifiers("w600dp-h300dp");
		// Robolectric does not pass qualifier changes to services, so the test calls
		// onConfigurationChanged itself.
		service.get().onConfigurationChanged(app.getResources().getConfiguration());
		assertEquals(app.getResources().getDisplayMetrics().widthPixels, FenbeMex.Screen_Res_X);
		assertEquals(app.getResources().getDisplayMetrics().heightPixels, FenbeMex.Screen_Res_Y);
		// With w600dp-h300dp the width exceeds the height, which shows that the stored values came
		// from the new configuration.
		assertTrue(FenbeMex.Screen_Res_X > FenbeMex.Screen_Res_Y);
	}
}
