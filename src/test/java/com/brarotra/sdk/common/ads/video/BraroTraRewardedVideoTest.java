/*
 * Runs BraroTraRewardedVideo through two show cycles under Robolectric and checks the order of its
 * listener callbacks. The anonymous listener appends each callback to events. show() takes the
 * activity Android was asked to start, builds it, and finds its VideoView, so the test can end
 * playback by hand. The first cycle ends in completion and the second in a playback error. The
 * expected list shows that the error path skips "completed" but still reports "closed".
 */
package com.brarotra.sdk.common.ads.video;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.brarotra.sdk.TestHost;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraVideoActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BraroTraRewardedVideoTest
{
	/**
	 * JUnit 4 creates a new test instance for each test method, so this list starts empty every
	 * time.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() throws Exception
	{
		TestHost.newProcess();
	}

	private void waitUntilLoaded() throws Exception
	{
		TestHost.waitFor(() -> BraroTraRewardedVideo.isLoaded());
	}

	/** Shows the video and gives the player of the activity that Android starts for it. */
	private ShadowVideoView show()
	{
		BraroTraRewardedVideo.show();
		// BraroTraRewardedVideo.show() only records the start request in Robolectric. The test
		// builds the activity from that Intent, and setup() drives it through create, start and
		// resume.
		BraroTraVideoActivity activity = Robolectric.buildActivity(BraroTraVideoActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
		assertEquals("https://ads.brarotra.example/video/v1.mp4", activity.getIntent().getStringExtra(BraroTraVideoActivity.EXTRA_VIDEO_URL));
		TestHost.idle();
		// This cast chain assumes the content root's first child holds a group whose first child
		// is the VideoView. Any change to BraroTraVideoActivity's layout breaks it.
		ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return shadowOf((VideoView) ((ViewGroup) container.getChildAt(0)).getChildAt(0));
	}

	@Test
	public void playsToTheEndThenLoadsTheNextVideoWhoseFailedPlaybackOnlyCloses() throws Exception
	{
		assertFalse(BraroTraRewardedVideo.isLoaded());
		BraroTraRewardedVideo.initialize(Robolectric.setupActivity(Activity.class), 30);
		BraroTraRewardedVideo.setListener(new IBraroTraRewardedVideoListener()
		{
			public void loaded() { events.add("loaded"); }
			public void shown() { events.add("shown"); }
			public void started() { events.add("started"); }
			public void completed() { events.add("completed"); }
			public void closed() { events.add("closed"); }
		});
		waitUntilLoaded();
		// Robolectric's VideoView never plays media, so calling the completion listener directly
		// stands for reaching the end of the video.
		show().getOnCompletionListener().onCompletion(null);
		TestHost.idle();
		// Showing uses up the loaded video, so isLoaded stays false until the next load finishes.
		assertFalse(BraroTraRewardedVideo.isLoaded());
		waitUntilLoaded();
		show().getOnErrorListener().onError(null, 1, 0);
		TestHost.idle();
		// The listener is removed before the third load, so that load adds no "loaded" and the
		// list ends at the second "closed".
		BraroTraRewardedVideo.setListener(null);
		waitUntilLoaded();
		assertEquals(asList("loaded", "shown", "started", "completed", "closed", "loaded", "shown", "started", "closed"), events);
	}
}
