/*
 * Interstitial data that can travel inside an Intent as a Parcelable. writeToParcel and
 * createFromParcel must read and write the same fields in the same order. The inherited BaseAdData
 * fields are not written, so they are null on the copy that is rebuilt from the parcel.
 */
package com.brarotra.sdk.internal.server.request.impl.data.ad.interstitial;

import android.os.Parcel;
import android.os.Parcelable;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;

/**
 * An HTML interstitial. Only the page and its base URL travel to BraroTraActivity.
 */
public class BraroTraInterstitialAdData extends BaseAdData implements Parcelable
{
	public String html;
	public String baseUrl;

	public static final Creator<BraroTraInterstitialAdData> CREATOR = new Creator<BraroTraInterstitialAdData>()
	{
		@Override
		public BraroTraInterstitialAdData createFromParcel(Parcel in)
		{
			BraroTraInterstitialAdData data = new BraroTraInterstitialAdData();
			data.html = in.readString();
			data.baseUrl = in.readString();
			return data;
		}

		@Override
		public BraroTraInterstitialAdData[] newArray(int size)
		{
			return new BraroTraInterstitialAdData[size];
		}
	};

	@Override
	public int describeContents()
	{
		// Returns 0 because the parcel holds only strings and no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The order here must match createFromParcel: html first, then baseUrl.
		dest.writeString(html);
		dest.writeString(baseUrl);
	}
}
