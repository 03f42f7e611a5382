/*
 * Runs ExampleActivity in a Robolectric test and acts out a user. It waits until the native ad is
 * registered and the interstitial has asked for its activity, then builds that activity by hand
 * and clicks a view inside it. Last it clicks the native view and prints the data of the activity
 * that this click starts. Robolectric records started activities instead of launching them, so the
 * interstitial activity has to be built from the recorded intent.
 */
package com.brarotra.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.brarotra.sdk.TestHost;
import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * Runs ExampleActivity under Robolectric against the stand-in ad server. Robolectric does
 * Android's part; the user closes the interstitial, then clicks the native ad.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun
{
	@Test
	public void run() throws Exception
	{
		TestHost.newProcess();
		final ExampleActivity app = Robolectric.buildActivity(ExampleActivity.class).setup().get();
		// peekNextStartedActivity leaves the intent in place, so the next line can still take it
		// with getNextStartedActivity.
		TestHost.waitFor(() -> app.nativeView.hasOnClickListeners() && shadowOf(app).peekNextStartedActivity() != null);
		Activity interstitial = Robolectric.buildActivity(BraroTraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
		TestHost.idle();
		((ViewGroup) ((ViewGroup) interstitial.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
		TestHost.idle();
		app.nativeView.performClick();
		// The intent taken here is the one the native click started, since the interstitial's
		// intent was already taken when its activity was built.
		System.out.println("browser opens " + shadowOf(app).getNextStartedActivity().getDataString());
	}
}
