/*
 * Root of every server answer; subclasses add the success or error content.
 */
package com.brarotra.sdk.internal.server.response;

public class BaseResponse
{
	/** The HTTP status of the server's answer, 0 when none came. */
	public int statusCode;
}
