/*
 * For each preloaded asset the controller sends a start event and then a success or a failure.
 * After that it sends one overall load result. onShown follows each registerView, and onClicked
 * comes after the click intent has been started.
 */
package com.brarotra.sdk.internal.common.ads.native_ad.controller;

/**
 * Events of one NativeAdController. The load events come on the main thread, the icon and image
 * events on the thread that downloads them.
 */
public interface NativeAdControllerListener
{
	/**
	 * errorMsg describes the cause, for example "image download failed".
	 */
	void onLoadFailed(NativeAdController adController, String errorMsg);

	void onLoaded(NativeAdController adController);

	void onShown(NativeAdController adController);

	void onClicked(NativeAdController controller);

	void onIconLoadStart(NativeAdController controller);

	void onImageLoadStart(NativeAdController controller);

	void onIconLoadSuccess(NativeAdController controller);

	void onImageLoadSuccess(NativeAdController controller);

	void onIconLoadFailed(NativeAdController controller);

	void onImageLoadFailed(NativeAdController controller);
}
