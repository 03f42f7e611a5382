package com.brarotra.sdk.internal.common.ads.mraid.model;

/**
 * Handed to MraidListener.onExpand by the page that asks to expand.
 */
public interface MraidCommandListener
{
}
