package com.yandex.metrica;

import android.util.Log;

/**
 * Stand-in for the Yandex Metrica SDK's entry point: reportRevenue logs the revenue that it is
 * given (tag YandexMetrica) instead of sending it to Yandex's service.
 */
public final class YandexMetrica {
    private YandexMetrica() {
    }

    public static void reportRevenue(Revenue revenue) {
        Log.i("YandexMetrica", "reportRevenue: " + revenue);
    }
}
