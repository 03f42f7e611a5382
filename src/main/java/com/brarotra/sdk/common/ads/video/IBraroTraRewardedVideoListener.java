package com.brarotra.sdk.common.ads.video;

/**
 * Registered through BraroTraRewardedVideo.setListener, which replaces any previously registered
 * listener.
 */
public interface IBraroTraRewardedVideoListener {
	/**
	 * Видео готово к показу
	 */
	public void loaded();
	/**
	 * Видео показано пользователю
	 */
	public void shown();
	/**
	 * Видео начало воспроизведение
	 */
	public void started();
	/**
	 * Видео завершено, пользователь досмотрел до конца
	 */
	public void completed();
	/**
	 * Видео закрыто пользователем
	 */
	public void closed();
}
