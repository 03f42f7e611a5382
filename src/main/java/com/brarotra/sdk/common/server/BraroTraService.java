/*
 * Runs every ad request. The static load methods register the caller's callback under a new id and
 * start this IntentService with the id, zone and ad type. onHandleIntent takes the intents one at
 * a time on the service's worker thread, makes a blocking HTTP request and posts the result to the
 * main thread, where the callback gets onResponse and then either onSuccess or onError. Requests
 * still waiting when the service is destroyed get onCancelled instead. The static callbacks map is
 * shared by the callers' threads, the main thread and the worker thread, and it also serves as the
 * lock for all of them.
 */
package com.brarotra.sdk.common.server;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.brarotra.sdk.internal.server.callback.BaseResponseCallback;
import com.brarotra.sdk.internal.server.request.impl.data.LoadAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.interstitial.BraroTraInterstitialAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.native_ad.BraroTraNativeAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.video.BraroTraVideoAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;
import com.brarotra.sdk.internal.server.response.impl.ErrorResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadNativeSuccessResponse;
import com.brarotra.sdk.internal.server.response.impl.LoadSuccessResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Asks the ad server for a zone's ads, one request after another, and answers each request's
 * callback on the main thread.
 */
public class BraroTraService extends IntentService
{
	private static final String LOAD_URL = "https://ads.brarotra.example/load?zone=%d&type=%s";
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_ZONE = "zone";
	private static final String EXTRA_TYPE = "type";
	private static final Gson gson = new Gson();
	/**
	 * One callback per request id. onHandleIntent removes the entry for each request it handles,
	 * and onDestroy removes the entries of requests never handled.
	 */
	private static final Map<Integer, BaseResponseCallback> callbacks = new HashMap<Integer, BaseResponseCallback>();
	/**
	 * Read and incremented only under the callbacks lock, so ids are unique within the process.
	 */
	private static int nextId = 0;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** Requests handed to this service and not yet handled; guarded by callbacks. */
	private final Set<Integer> queued = new HashSet<Integer>();

	public BraroTraService()
	{
		super("BraroTraService");
	}

	public static void loadNativeAd(Context context, LoadAdData data, BaseResponseCallback callback)
	{
		load(context, "native", data, callback);
	}

	public static void loadInterstitialAd(Context context, LoadAdData data, BaseResponseCallback callback)
	{
		load(context, "interstitial", data, callback);
	}

	public static void loadVideoAd(Context context, LoadAdData data, BaseResponseCallback callback)
	{
		load(context, "video", data, callback);
	}

	private static void load(Context context, String type, LoadAdData data, BaseResponseCallback callback)
	{
		Intent intent = new Intent(context, BraroTraService.class);
		synchronized (callbacks)
		{
			intent.putExtra(EXTRA_ID, nextId);
			// The id goes into the intent and into the map under the same lock, so two callers
			// cannot share an id.
			callbacks.put(nextId++, callback);
		}
		intent.putExtra(EXTRA_ZONE, data.zoneId).putExtra(EXTRA_TYPE, type);
		// Starting the service while it is already running only queues the intent.
		context.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent reaches the worker queue, so
		// the id is marked as queued before onHandleIntent can look at it.
		synchronized (callbacks)
		{
			queued.add(intent.getIntExtra(EXTRA_ID, -1));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final BaseResponseCallback callback;
		synchronized (callbacks)
		{
			int id = intent.getIntExtra(EXTRA_ID, -1);
			// Removing both under one lock means onDestroy can no longer cancel a request that is
			// already being handled.
			queued.remove(id);
			callback = callbacks.remove(id);
		}
		// Blocking network call on the worker thread, made outside the lock so that other callers
		// can queue requests in the meantime.
		final BaseResponse response = request(intent.getIntExtra(EXTRA_ZONE, 0), intent.getStringExtra(EXTRA_TYPE));
		if (callback != null)
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// onResponse always comes first, then exactly one of onError or onSuccess,
					// chosen by the class of the response.
					callback.onResponse(response);
					if (response instanceof ErrorResponse)
					{
						callback.onError(response);
					}
					else
					{
						callback.onSuccess(response);
					}
				}
			});
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		synchronized (callbacks)
		{
			// Only requests that were queued but not yet taken by onHandleIntent are cancelled.
			for (Integer id : queued)
			{
				final BaseResponseCallback callback = callbacks.remove(id);
				mainHandler.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onCancelled();
					}
				});
			}
			// Cleared so that no id can be cancelled twice.
			queued.clear();
		}
	}

	/**
	 * 200 gives the ads, those of other networks as plain BaseAdData; another status gives an
	 * ErrorResponse with the server's error code and message, no answer one with status 0.
	 */
	private static BaseResponse request(int zoneId, String type)
	{
		try
		{
			// Locale.US writes the zone number in ASCII digits whatever the device's locale; for
			// zone 20 and type "video", the URL's zone and type fields read 20 and video.
			HttpURLConnection connection = (HttpURLConnection) new URL(String.format(Locale.US, LOAD_URL, zoneId, type)).openConnection();
			int status = connection.getResponseCode();
			// A non-200 answer carries its body in the error stream, which may be null.
			InputStream in = status == HttpURLConnection.HTTP_OK ? connection.getInputStream() : connection.getErrorStream();
			// With no stream the JSON object is empty, so the error branch falls back to code 0
			// and the message "HTTP " followed by the status.
			JsonObject json = in == null ? new JsonObject() : new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
			connection.disconnect();
			if (status != HttpURLConnection.HTTP_OK)
			{
				// For example, a 404 whose body is {"error": 7} gives ErrorResponse(404, 7, "HTTP
				// 404").
				return new ErrorResponse(status, json.has("error") ? json.get("error").getAsInt() : 0,
						json.has("message") ? json.get("message").getAsString() : "HTTP " + status);
			}
			LoadSuccessResponse response = type.equals("native") ? new LoadNativeSuccessResponse() : new LoadSuccessResponse();
			// Any type other than native or interstitial is read as video.
			Class<? extends BaseAdData> adClass = type.equals("native") ? BraroTraNativeAdData.class
					: type.equals("interstitial") ? BraroTraInterstitialAdData.class : BraroTraVideoAdData.class;
			response.statusCode = status;
			// A 200 answer without an "ads" array throws here and comes back through the catch as
			// an error with status 0.
			for (JsonElement ad : json.getAsJsonArray("ads"))
			{
				BaseAdData data = gson.fromJson(ad, BaseAdData.class);
				// Each ad is read twice: first as BaseAdData to find its network, then, for the
				// network "brarotra", as the class for the requested type.
				response.ads.add("brarotra".equals(data.network) ? gson.fromJson(ad, adClass) : data);
			}
			return response;
		}
		catch (Exception e)
		{
			// Any failure, whether in connecting, parsing or casting, becomes an ErrorResponse
			// with status and code 0.
			return new ErrorResponse(0, 0, e.getMessage());
		}
	}
}
