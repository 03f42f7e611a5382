/*
 * Holds what every ad carries: its network name and the two URLs used for tracking, requestUrl and
 * beaconUrl.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad;

/**
 * One ad of a load response. An ad of another network than "brarotra" stays a plain BaseAdData.
 */
public class BaseAdData
{
	public String network;
	public String requestUrl;
	public String beaconUrl;
}
