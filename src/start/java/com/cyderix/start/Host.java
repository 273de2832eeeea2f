package com.cyderix.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.BillingStandIn;

/**
 * The host's part of a run under Robolectric: the store's billing service, and the delivery of an
 * intent to one of the apps' IntentServices as the system does it.
 */
public final class Host {
    private Host() {
    }

    /**
     * Binds a billing stand-in as the store's billing service and returns it.
     */
    public static BillingStandIn bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        BillingStandIn store = new BillingStandIn(app);
        // Any bindService with this exact action and package connects to store under this
        // component. IabHelper.startSetup builds the same intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /**
     * Creates the service, hands it the intent, waits (ten seconds at most) until its worker thread
     * has handled it and then runs what it posted to the main thread.
     */
    public static <T extends IntentService> T runService(Class<T> type, Intent intent) throws InterruptedException {
        // Start id 1, flags 0. An IntentService stops itself once it has handled the intent. 2000
        // polls of 5 ms make the ten seconds.
        T service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(5);
        }
        // Runs even when the wait timed out, so a slow service is not reported here.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
