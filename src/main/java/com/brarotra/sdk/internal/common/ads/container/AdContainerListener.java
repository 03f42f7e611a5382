/*
 * Receives one onClose call for each click on AdContainerLayout's close button.
 */
package com.brarotra.sdk.internal.common.ads.container;

public interface AdContainerListener
{
	void onClose();
}
