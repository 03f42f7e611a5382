/*
 * Subclasses implement all four methods. A request ends either in the response pair or in
 * onCancelled, which carries no response.
 */
package com.brarotra.sdk.internal.server.callback;

import com.brarotra.sdk.internal.server.response.BaseResponse;

/**
 * Answer of a BraroTraService request, called on the main thread: onResponse first, then onSuccess
 * or onError. A request still queued when the service is destroyed gets onCancelled instead.
 */
public abstract class BaseResponseCallback
{
	public abstract void onResponse(BaseResponse response);

	public abstract void onSuccess(BaseResponse response);

	public abstract void onError(BaseResponse response);

	public abstract void onCancelled();
}
