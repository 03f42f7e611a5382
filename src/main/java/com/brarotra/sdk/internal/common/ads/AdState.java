/*
 * The states an ad passes through: IDLE, LOADING, LOADED, SHOWING, then back to IDLE.
 */
package com.brarotra.sdk.internal.common.ads;

public enum AdState
{
	IDLE, LOADING, LOADED, SHOWING
}
