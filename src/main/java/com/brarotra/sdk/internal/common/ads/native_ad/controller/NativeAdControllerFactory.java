/*
 * Maps one ad of a load answer to its native controller, which shares the given listener. Only
 * BraroTraNativeAdData gets one.
 */
package com.brarotra.sdk.internal.common.ads.native_ad.controller;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.request.impl.data.ad.native_ad.BraroTraNativeAdData;

public class NativeAdControllerFactory
{
	/**
	 * Throws for an ad of a network that has no controller in this SDK.
	 */
	public static NativeAdController create(BaseAdData adData, NativeAdControllerListener listener)
	{
		// A null adData also fails this test, and then throws NullPointerException when it reads
		// adData.network.
		if (!(adData instanceof BraroTraNativeAdData))
		{
			throw new UnsupportedOperationException("no native controller for network " + adData.network);
		}
		return new NativeAdController((BraroTraNativeAdData) adData, listener);
	}
}
