package com.cyderix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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

    private static List<String> strings(List<Intent> intents, String action) {
        List<String> messages = new ArrayList<String>();
        for (Intent intent : intents) {
            if (action.equals(intent.getAction())) messages.add(intent.getStringExtra("extra.string"));
        }
        return messages;
    }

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
