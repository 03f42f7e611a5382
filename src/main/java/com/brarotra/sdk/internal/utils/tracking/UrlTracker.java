/*
 * A process-wide singleton that queues tracking URLs on a single worker thread. Hits go out in the
 * order track was called and never block the caller. Each hit is a plain GET whose response code
 * is logged; a failure is logged and dropped, with no retry.
 */
package com.brarotra.sdk.internal.utils.tracking;

import android.content.Context;

import com.brarotra.sdk.internal.utils.Logger;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends tracking GETs (request, beacon) one after another, off the main thread.
 */
public class UrlTracker
{
	private static UrlTracker instance;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Synchronized so that two threads calling at once cannot create two instances and two
	 * executors.
	 */
	public static synchronized UrlTracker getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new UrlTracker();
		}
		return instance;
	}

	public void track(final String url, final String name)
	{
		// A null or empty URL is skipped, for example an ad that has no beaconUrl.
		if (url == null || url.isEmpty())
		{
			return;
		}
		executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					// getResponseCode is what actually sends the GET and waits for the answer.
					Logger.log(String.format("tracked %s: %d", name, connection.getResponseCode()));
					connection.disconnect();
				}
				catch (Exception e)
				{
					Logger.logError(String.format("tracking %s failed: %s", name, e.getMessage()), false);
				}
			}
		});
	}
}
