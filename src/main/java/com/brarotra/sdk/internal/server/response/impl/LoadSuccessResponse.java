/*
 * Successful load answer whose ad list is created empty and never replaced, so readers can iterate
 * it even when the server sent no ads.
 */
package com.brarotra.sdk.internal.server.response.impl;

import com.brarotra.sdk.internal.server.request.impl.data.ad.BaseAdData;
import com.brarotra.sdk.internal.server.response.BaseResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads of a load answer, in the order they are to be tried.
 */
public class LoadSuccessResponse extends BaseResponse
{
	public final List<BaseAdData> ads = new ArrayList<BaseAdData>();
}
