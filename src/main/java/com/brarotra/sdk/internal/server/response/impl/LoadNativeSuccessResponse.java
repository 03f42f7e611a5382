/*
 * A LoadSuccessResponse subtype that adds nothing, so callers can tell this answer apart by its
 * class.
 */
package com.brarotra.sdk.internal.server.response.impl;

public class LoadNativeSuccessResponse extends LoadSuccessResponse
{
}
