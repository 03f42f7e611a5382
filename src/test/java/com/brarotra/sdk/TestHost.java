/*
 * Helpers shared by the Robolectric tests. newProcess runs in each setUp. waitFor polls a
 * condition while it starts queued services, gives worker threads time to run, and drains the main
 * looper. Tests call idle after any action whose effects are posted to the main thread.
 */
package com.brarotra.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.brarotra.sdk.common.ads.interstitial.activity.BraroTraActivityBroadcastListener;
import com.brarotra.sdk.common.ads.video.BraroTraRewardedVideoAd;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import adserver.StandInServer;

/**
 * Does in the tests what Android and the device do for an app: a new process for each test,
 * creating the services that the SDK starts, and running the main looper.
 */
public class TestHost
{
	/** Starts the stand-in ad server and drops the SDK singletons that an earlier test's app made. */
	public static void newProcess() throws Exception
	{
		StandInServer.start();
		StandInServer.requests.clear();
		// Android sets up its graphics' JNI references before an app runs; Robolectric does it on
		// first use, which fails when two worker threads decode at once, so the main thread does it.
		BitmapFactory.decodeFile("stubs/files/img/icon.png");
		// The instance fields are static, so the target object passed to set is null.
		for (Class<?> singleton : new Class<?>[] {BraroTraActivityBroadcastListener.class, BraroTraRewardedVideoAd.class})
		{
			Field instance = singleton.getDeclaredField("instance");
			// setAccessible lets the test write the field even when it is not public.
			instance.setAccessible(true);
			instance.set(null, null);
		}
	}

	/** Creates each service that was started and hands it its intent. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception
	{
		Intent intent;
		// getNextStartedService removes each intent from the queue, so the loop ends once every
		// started service has been created.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			// This requires each started intent to name its component, as an Intent built with a
			// class does.
			Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			// create runs first and then onStartCommand, with flags 0 and start id 1, as Android
			// does for a new service.
			Robolectric.buildService(service, intent).create().startCommand(0, 1);
		}
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// The deadline is ten seconds of wall-clock time, not of Robolectric's clock.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call() && System.currentTimeMillis() < end)
		{
			runStartedServices();
			// The sleep gives the worker threads time to finish downloads and requests before the
			// looper runs what they posted.
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more, so a condition that turns true on the last pass
		// still passes.
		assertTrue("timed out", condition.call());
	}

	/** Waits until the stand-in has received a request that contains the text. */
	public static void waitForRequest(String text) throws Exception
	{
		waitFor(() -> !StandInServer.requestsWith(text).isEmpty());
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
