/*
 * Application subclass that adds nothing beyond the default startup.
 */
package com.cyderix.obd;

import android.app.Application;

public class TheApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
