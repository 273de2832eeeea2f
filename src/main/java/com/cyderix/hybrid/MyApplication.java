/*
 * On API 26 and above, registers one dynamic launcher shortcut that opens MotordataELM with the
 * sendLogcat action. On older versions, application start does nothing extra.
 */
package com.cyderix.hybrid;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.os.Build;

import java.util.Arrays;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

            Intent intent = new Intent(this, MotordataELM.class);
            intent.setAction("com.cyderix.hybrid.intent.action.sendLogcat");

            ShortcutInfo shortcut = new ShortcutInfo.Builder(this, "id1")
                    .setShortLabel("Send log")
                    .setLongLabel("Send the debug log")
                    .setIcon(Icon.createWithResource(this, R.drawable.icon))
                    .setIntent(intent)
                    .build();

            // setDynamicShortcuts replaces the whole dynamic set, so running this on every start
            // always leaves exactly this one shortcut, id1.
            shortcutManager.setDynamicShortcuts(Arrays.asList(shortcut));
        }
    }
}
