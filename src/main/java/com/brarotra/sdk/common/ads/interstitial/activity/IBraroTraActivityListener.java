/*
 * Callbacks for the events of an interstitial or video ad activity.
 */
package com.brarotra.sdk.common.ads.interstitial.activity;

public interface IBraroTraActivityListener
{
	void shown();
	void clicked();
	void closed();
	void failed();
}
