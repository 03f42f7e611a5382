/*
 * Video ad data: BaseAdData plus the video string.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad.video;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;

public class BraroTraVideoAdData extends BaseAdData
{
	public String video;
}
