/*
 * Callbacks that a host gives MraidHtmlLoader for its ad page. The loader calls onViewLoaded,
 * onJsAlert and onConsoleMessage from the WebView clients, and onClose, onUseCustomClose and
 * onResize for mraid navigations. The booleans returned by onJsAlert and onConsoleMessage go back
 * to the WebView and tell it whether the listener handled the message.
 */
package com.brarotra.sdk.internal.common.ads.mraid.web;

import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;

import com.brarotra.sdk.internal.common.ads.mraid.model.MraidCommandListener;

import java.net.URI;

/**
 * What an ad page asks of its host, and the page's own state changes.
 */
public interface MraidListener
{
	void onViewLoaded(View view);

	void onOpen(String url);

	void onClose();

	void onOrientationChange(boolean allowOrientationChange);

	boolean onJsAlert(String message, JsResult result);

	boolean onConsoleMessage(ConsoleMessage message);

	/** closePosition is a Gravity value. */
	void onResize(int x, int y, int width, int height, int closePosition, boolean allowOffscreen);

	void onPlayMedia(URI uri, boolean isSound);

	void onUseCustomClose(boolean useCustomClose);

	void onExpand(boolean expand, MraidCommandListener mraidCommandListener);

	void onSuccessFunction(String successFunction);

	void onWindowAlert(String windowAlertMessage);

	void onWindowConfirm(String windowConfirmMessage);
}
