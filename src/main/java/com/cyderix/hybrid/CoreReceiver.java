/*
 * A broadcast receiver whose onReceive does nothing, so every broadcast delivered to it is
 * dropped.
 */
package com.cyderix.hybrid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CoreReceiver extends BroadcastReceiver {
    private final String TAG = "CoreReceiver";

    @Override
    public void onReceive(Context ctx, Intent intent) {
    }
}
