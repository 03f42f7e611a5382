/*
 * Holds the fields of a BraroTra native ad as parsed by Gson. icon, image and click are URLs, and
 * the JSON key placeholder fills isPlaceholder.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad.native_ad;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.google.gson.annotations.SerializedName;

public class BraroTraNativeAdData extends BaseAdData
{
	public String title;
	public String text;
	public String cta;
	public float rating;
	public String icon;
	public String image;
	public String click;
	@SerializedName("placeholder")
	public boolean isPlaceholder;
}
