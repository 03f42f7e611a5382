/*
 * Builds a screen whose only view is one TextView, then starts two ad loads side by side: a native
 * ad for zone 10 and an interstitial for zone 20. Each ad gets a listener that prints every event.
 * The native ad's loaded callback puts the ad title in the TextView and registers that view with
 * the ad, and the interstitial's loaded callback shows the interstitial at once. Both loads answer
 * through callbacks, so onCreate returns before either ad is ready.
 */
package com.brarotra.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.brarotra.sdk.common.ads.FailResponse;
import com.brarotra.sdk.common.ads.interstitial.BraroTraInterstitial;
import com.brarotra.sdk.common.ads.interstitial.IBraroTraInterstitialListener;
import com.brarotra.sdk.common.ads.native_ad.BraroTraNativeAd;
import com.brarotra.sdk.common.ads.native_ad.IBraroTraNativeAdListener;

/**
 * The screen of an example app: a native ad in a TextView, and an interstitial shown once loaded.
 */
public class ExampleActivity extends Activity
{
	/**
	 * Left package-private so ExampleRun can wait on it and click it.
	 */
	TextView nativeView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		nativeView = new TextView(this);
		setContentView(nativeView);

		BraroTraNativeAd nativeAd = new BraroTraNativeAd(this, 10);
		// Listeners are added before load, so no event of the load can arrive before a listener is
		// there.
		nativeAd.addListener(new IBraroTraNativeAdListener()
		{
			public void loaded(BraroTraNativeAd ad)
			{
				System.out.println("native loaded: " + ad.getTitle() + " (" + ad.getCta() + ")");
				nativeView.setText(ad.getTitle());
				// This is what lets a click on the TextView act on the ad; ExampleRun takes a
				// click listener on nativeView as the sign that this has run.
				ad.registerView(nativeView);
			}

			public void failed(BraroTraNativeAd ad, FailResponse response)
			{
				System.out.println("native failed: " + response.message);
			}

			public void shown(BraroTraNativeAd ad)
			{
				System.out.println("native shown");
			}

			public void clickUrlOpened(BraroTraNativeAd ad)
			{
				System.out.println("native clickUrlOpened");
			}

			public void expired(BraroTraNativeAd ad)
			{
				System.out.println("native expired");
			}
		});
		nativeAd.load();

		BraroTraInterstitial interstitial = new BraroTraInterstitial(this, 20);
		interstitial.addListener(new IBraroTraInterstitialListener()
		{
			public void loaded(BraroTraInterstitial ad)
			{
				System.out.println("interstitial loaded");
				// Calling show here works because BraroTraInterstitial sets its state to LOADED
				// before it calls loaded listeners, and startShow accepts only LOADED.
				ad.show();
			}

			public void failed(BraroTraInterstitial ad, FailResponse response)
			{
				System.out.println("interstitial failed: " + response.message);
			}

			public void shown(BraroTraInterstitial ad)
			{
				System.out.println("interstitial shown");
			}

			public void clicked(BraroTraInterstitial ad)
			{
				System.out.println("interstitial clicked");
			}

			public void closed(BraroTraInterstitial ad)
			{
				System.out.println("interstitial closed");
			}

			public void expired(BraroTraInterstitial ad)
			{
				System.out.println("interstitial expired");
			}
		});
		interstitial.load();
	}
}
