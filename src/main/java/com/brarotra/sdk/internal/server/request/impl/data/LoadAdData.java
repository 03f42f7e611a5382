/*
 * Holds the zone id that a load request asks for, fixed at construction.
 */
package com.brarotra.sdk.internal.server.request.impl.data;

public class LoadAdData
{
	public final int zoneId;

	public LoadAdData(int zoneId)
	{
		this.zoneId = zoneId;
	}
}
