/*
 * Where an ad page is placed; InterstitialAdView always passes INTERSTITIAL.
 */
package com.brarotra.sdk.internal.common.ads.mraid.model;

/**
 * Where the page shows: NONE while it is preloaded off-screen, INTERSTITIAL in BraroTraActivity.
 */
public enum MraidPlacement
{
	NONE, INTERSTITIAL
}
