/*
 * Holds why a load or show failed; statusCode and errorCode are 0 where no server value applies.
 */
package com.brarotra.sdk.common.ads;

/**
 * Why a load failed: the message, the HTTP status of the server's answer and its error code.
 */
public class FailResponse
{
	public final String message;
	public final int statusCode;
	public final int errorCode;

	public FailResponse(String message, int statusCode, int errorCode)
	{
		this.message = message;
		this.statusCode = statusCode;
		this.errorCode = errorCode;
	}
}
