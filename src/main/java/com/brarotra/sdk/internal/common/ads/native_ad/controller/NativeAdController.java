/*
 * Wraps one BraroTra native ad. load starts a new thread that fetches the icon and then the image
 * with download, and reports each step to the listener from that thread. When both are done it
 * posts the overall result to the main thread through handler. Once loaded, the getters expose the
 * ad's fields and bitmaps, and the display methods put the bitmaps into ImageViews. registerView
 * makes a click open the ad's click URL. destroy sets a flag that drops a load result still in
 * flight, and unregisters the view.
 */
package com.brarotra.sdk.internal.common.ads.native_ad.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brarotra.sdk.internal.server.request.impl.data.ad.native_ad.BraroTraNativeAdData;
import com.brarotra.sdk.internal.utils.Logger;

import java.io.InputStream;
import java.net.URL;

/**
 * A BraroTra native ad: its fields, its icon and image, and the view that shows it. load
 * downloads the icon and image (unless their preload is off) and fails when the image can't be had.
 */
public class NativeAdController
{
	public final BraroTraNativeAdData adData;
	private final NativeAdControllerListener listener;
	/**
	 * Bound to the main looper, so the final load result always runs on the UI thread, whichever
	 * thread called load.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The worker thread reads both preload flags when it runs, so set them before calling load.
	 */
	private boolean preloadIcon = true;
	private boolean preloadImage = true;
	/**
	 * Volatile because destroy may run on the main thread while the posted result reads the flag.
	 */
	private volatile boolean destroyed;
	/**
	 * Stays null until a download succeeds, so it is also null when preload is off or the download
	 * failed.
	 */
	private Bitmap icon;
	private Bitmap image;
	private View registeredView;

	public NativeAdController(BraroTraNativeAdData adData, NativeAdControllerListener listener)
	{
		this.adData = adData;
		this.listener = listener;
	}

	public String getName()
	{
		return "brarotra";
	}

	public void load(Context context)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// A failed icon is only reported here and never fails the load as a whole.
				if (preloadIcon)
				{
					listener.onIconLoadStart(NativeAdController.this);
					icon = download(adData.icon);
					if (icon == null)
					{
						listener.onIconLoadFailed(NativeAdController.this);
					}
					else
					{
						listener.onIconLoadSuccess(NativeAdController.this);
					}
				}
				if (preloadImage)
				{
					listener.onImageLoadStart(NativeAdController.this);
					image = download(adData.image);
					if (image == null)
					{
						listener.onImageLoadFailed(NativeAdController.this);
					}
					else
					{
						listener.onImageLoadSuccess(NativeAdController.this);
					}
				}
				// Posted only after both downloads have returned, so onLoaded or onLoadFailed
				// always comes after every icon and image event.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (destroyed)
						{
							return;
						}
						// With image preload off, the load succeeds even though image is null; for
						// example, setPreloadImage(false) followed by load gives onLoaded.
						if (preloadImage && image == null)
						{
							listener.onLoadFailed(NativeAdController.this, "image download failed");
						}
						else
						{
							listener.onLoaded(NativeAdController.this);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Returns null for any failure: a null or malformed URL, a network error, or data that
	 * BitmapFactory cannot decode.
	 */
	private static Bitmap download(String url)
	{
		try
		{
			InputStream in = new URL(url).openStream();
			try
			{
				return BitmapFactory.decodeStream(in);
			}
			finally
			{
				// The stream is closed even when decoding throws.
				in.close();
			}
		}
		catch (Exception e)
		{
			Logger.logError(String.format("download of %s failed: %s", url, e.getMessage()), false);
			return null;
		}
	}

	public void setPreloadIcon(boolean flag)
	{
		preloadIcon = flag;
	}

	public void setPreloadImage(boolean flag)
	{
		preloadImage = flag;
	}

	public String getTitle()
	{
		return adData.title;
	}

	public String getText()
	{
		return adData.text;
	}

	public String getCta()
	{
		return adData.cta;
	}

	public float getRating()
	{
		return adData.rating;
	}

	public String getIconUrl()
	{
		return adData.icon;
	}

	public String getImageUrl()
	{
		return adData.image;
	}

	public Bitmap getIcon()
	{
		return icon;
	}

	public Bitmap getImage()
	{
		return image;
	}

	public void displayIcon(ImageView view)
	{
		// Before a successful download this sets a null bitmap, which clears the view.
		view.setImageBitmap(icon);
	}

	public void displayImage(ImageView view)
	{
		view.setImageBitmap(image);
	}

	/**
	 * The view's impression is counted now; a click on it opens the ad's click URL.
	 */
	public void registerView(View view)
	{
		// Kept so that destroy can detach the click listener later.
		registeredView = view;
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adData.click));
				// Needed because the view's context may not be an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				v.getContext().startActivity(intent);
				listener.onClicked(NativeAdController.this);
			}
		});
		// Called on every registerView, so registering a second view reports a second impression.
		listener.onShown(this);
	}

	public void unregisterView(View view)
	{
		view.setOnClickListener(null);
		// Any view loses its click listener, but the stored reference is cleared only when it is
		// the view that was registered last.
		if (view == registeredView)
		{
			registeredView = null;
		}
	}

	public void destroy()
	{
		destroyed = true;
		if (registeredView != null)
		{
			unregisterView(registeredView);
		}
	}
}
