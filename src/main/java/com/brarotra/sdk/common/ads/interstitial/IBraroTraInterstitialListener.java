/*
 * Events of BraroTraInterstitial, sent to listeners in the order they were added. failed follows
 * either a load or a show, and expired comes only for a loaded ad that was never shown.
 */
package com.brarotra.sdk.common.ads.interstitial;

import com.brarotra.sdk.common.ads.FailResponse;

/**
 * Events of BraroTraInterstitial, in the order they were added.
 */
public interface IBraroTraInterstitialListener
{
	void loaded(BraroTraInterstitial interstitial);
	void failed(BraroTraInterstitial interstitial, FailResponse response);
	void shown(BraroTraInterstitial interstitial);
	void clicked(BraroTraInterstitial interstitial);
	void closed(BraroTraInterstitial interstitial);
	void expired(BraroTraInterstitial interstitial);
}
