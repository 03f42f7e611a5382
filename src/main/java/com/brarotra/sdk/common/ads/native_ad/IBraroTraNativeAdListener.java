package com.brarotra.sdk.common.ads.native_ad;

import com.brarotra.sdk.common.ads.FailResponse;

/**
 * Events of BraroTraNativeAd. Failed follows only a pending load; expired comes only for a loaded ad
 * that was never shown.
 */
public interface IBraroTraNativeAdListener
{
	void loaded(BraroTraNativeAd ad);
	void failed(BraroTraNativeAd ad, FailResponse response);
	void shown(BraroTraNativeAd ad);
	void clickUrlOpened(BraroTraNativeAd ad);
	void expired(BraroTraNativeAd ad);
}
