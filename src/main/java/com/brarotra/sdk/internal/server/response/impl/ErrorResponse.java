/*
 * A failed server answer: the HTTP status, the server's errorCode, and a message set once in the
 * constructor and read only through getMessage.
 */
package com.brarotra.sdk.internal.server.response.impl;

import com.brarotra.sdk.internal.server.response.BaseResponse;

public class ErrorResponse extends BaseResponse
{
	public int errorCode;
	private String message;

	public ErrorResponse(int statusCode, int errorCode, String message)
	{
		this.statusCode = statusCode;
		this.errorCode = errorCode;
		this.message = message;
	}

	public String getMessage()
	{
		return message;
	}
}
