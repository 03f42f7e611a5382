package com.brarotra.sdk.common.ads.video;

import android.content.Context;

public class BraroTraRewardedVideo {
	/**
	 * Инициализировать рекламу
	 * @param context текущая активность или приложение
	 * @param placementId ID плейсмента
	 */
    public static void initialize(Context context, int placementId) {
        BraroTraRewardedVideoAd.getInstance(context, placementId);
    }

    /**
     * Указать обработчик событий просмотра
     * @param listener обработчик
     */
    public static void setListener(IBraroTraRewardedVideoListener listener) {
        // Clearing first keeps at most one listener, and passing null removes all of them.
        BraroTraRewardedVideoAd.getInstance().listeners.clear();
        if (listener!=null)
            BraroTraRewardedVideoAd.getInstance().addListener(listener);
    }

    /**
     * Готов ли ролик к показу
     * @return <b>true</b> - если готов, <b>false</b> - если нет
     */
    public static boolean isLoaded() {
        BraroTraRewardedVideoAd ad = BraroTraRewardedVideoAd.getInstance();
        // Returns false if no instance exists yet. setListener and show use the instance without
        // this check.
        return ad!= null && ad.isLoaded();
    }

    /**
     * Показать ролик
     */
    public static void show() {
        BraroTraRewardedVideoAd.getInstance().show();
    }
}
