/*
 * Robolectric tests of BraroTraVideoActivity. The activity is built from the intent that start
 * fired, and the VideoView's completion and error listeners are called directly to stand for
 * playback.
 */
package com.brarotra.sdk.common.ads.interstitial.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.VideoView;

import com.brarotra.sdk.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BraroTraVideoActivityTest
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
	 * The test listener records each callback as a word, so each test checks the order of events.
	 */
	private BraroTraVideoActivity start()
	{
		BraroTraVideoActivity.start(app, "https://ads.brarotra.example/video/v1.mp4", new IBraroTraActivityListener()
		{
			public void shown() { events.add("shown"); }
			public void clicked() { events.add("clicked"); }
			public void closed() { events.add("closed"); }
			public void failed() { events.add("failed"); }
		});
		BraroTraVideoActivity activity = Robolectric.buildActivity(BraroTraVideoActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestHost.idle();
		return activity;
	}

	@Test
	public void showsTheVideoThenClosesWhenItCompletes()
	{
		BraroTraVideoActivity activity = start();
		assertEquals(asList("shown"), events);
		// The VideoView is the first child of videoLayout; calling its completion listener
		// simulates the end of playback.
		shadowOf((VideoView) activity.videoLayout.getChildAt(0)).getOnCompletionListener().onCompletion(null);
		TestHost.idle();
		assertEquals(asList("shown", "closed"), events);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPlaybackErrorIsTheLastEvent()
	{
		VideoView video = (VideoView) start().videoLayout.getChildAt(0);
		shadowOf(video).getOnErrorListener().onError(null, 1, 0);
		// The platform calls the completion listener after an error that was not handled.
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		TestHost.idle();
		// After the error, the following completion adds no closed event, so failed stays the last
		// one.
		assertEquals(asList("shown", "failed"), events);
	}

	@Test
	public void failsWithoutNetwork()
	{
		// With no active network the activity finishes during setup and reports only failed, never
		// shown.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(start().isFinishing());
		assertEquals(asList("failed"), events);
	}
}
