package com.cyderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * What an app has shown or sent so far in a test, as the interface and the user would see it.
 */
public final class Seen {
    private Seen() {
    }

    /** The extra.string of each broadcast with this action, oldest first. */
    public static List<String> broadcasts(String action) {
        return strings(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents(), action);
    }

    /** The extra.string of each service start with this action, oldest first. */
    public static List<String> started(String action) {
        return strings(shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices(), action);
    }

    /**
     * The request code that a Cordova plugin receives after it starts an activity for result
     * through this activity's CordovaInterface, as a plugin does, and the result comes back.
     */
    public static int pluginResult(CordovaActivity activity, int requestCode) throws Exception {
        // An array so the anonymous plugin can write into it. The value stays 0 when the plugin
        // never hears the result.
        final int[] received = {0};
        CordovaPlugin plugin = new CordovaPlugin() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                received[0] = requestCode;
            }
        };
        // The field is private, hence the reflection. The name has to match CordovaActivity's
        // field.
        Field cordova = CordovaActivity.class.getDeclaredField("cordovaInterface");
        cordova.setAccessible(true);
        ((CordovaInterface) cordova.get(activity)).startActivityForResult(plugin, new Intent("pick"), requestCode);
        // The result goes back through the activity. The plugin sees it only if the activity
        // passes it on to its CordovaInterface, and the code returned shows what request code
        // arrived.
        shadowOf(activity).receiveResult(new Intent("pick"), Activity.RESULT_OK, new Intent());
        return received[0];
    }

    /**
     * action must not be null. Intents with no extra.string add a null entry.
     */
    private static List<String> strings(List<Intent> intents, String action) {
        List<String> messages = new ArrayList<String>();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) messages.add(intent.getStringExtra("extra.string"));
        }
        return messages;
    }

    /**
     * True when any AlertDialog shown so far in the test, open or not, has exactly this message.
     */
    public static boolean dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog
                    && message.equals(String.valueOf(((ShadowAlertDialog) shadowOf(dialog)).getMessage()))) {
                return true;
            }
        }
        return false;
    }
}
