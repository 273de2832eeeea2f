/*
 * An Application subclass whose start does nothing beyond the base onCreate.
 */
package com.cyderix.hybrid;

import android.app.Application;

public class TheApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
