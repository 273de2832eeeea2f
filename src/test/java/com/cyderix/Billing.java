package com.cyderix;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.shadows.ShadowActivity;

/**
 * What both apps' billing tests share: the account picker's answer (the host's part), the wait for
 * the inventory answer and the messages that they expect.
 */
public final class Billing {
    public static final String ACCOUNT = "driver@example.com";
    /**
     * Purchase JSON in the store's form; its productId is kia.data.
     */
    public static final String KIA = "{\"orderId\":\"order.1\",\"productId\":\"kia.data\"}";
    public static final String GET_EXTENSIONS = "{\"Name\":\"getExtensions\",\"Params\":{}}";

    private Billing() {
    }

    /** The account picker's answer to the activity: the chosen account, or a cancel when null. */
    public static void pickAccount(Activity activity, int requestCode, String account) {
        // Fails the test unless the activity's latest started-for-result activity is the account
        // picker with this request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", picker.intent.getAction());
        // A cancel still carries the account extra, holding null.
        shadowOf(activity).receiveResult(picker.intent, account == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    /** Runs the main thread until the inventory answer, which first refreshes the interface, has come. */
    public static void awaitAnswer(String interfaceData) throws InterruptedException {
        // Polls at most 500 times, 10 ms apart (five seconds). A timeout does not fail here; the
        // caller's assertions report it.
        for (int i = 0; i < 500 && Seen.started(interfaceData).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static String information(String message) {
        // Escapes slashes as \/ to match the JSON text the app broadcasts; e.g. "a/b" becomes
        // "a\/b". No other character is escaped.
        return "{\"Name\":\"Information\",\"Params\":{\"Message\":\"" + message.replace("/", "\\/") + "\"}}";
    }
}
