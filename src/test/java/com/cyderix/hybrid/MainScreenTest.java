/*
 * Robolectric tests of the main screen's lifecycle: what creation sets up (a web view loading the
 * bundled index page, the static MainActivity and interfaceState, the billing helper bound to
 * BillingStandIn, the Wi-Fi manager) and what destruction undoes. Further tests cover the dialog
 * shown when billing setup fails, a plugin receiving its activity result, and the marker files
 * that switch hardware acceleration at start.
 */
package com.cyderix.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.webkit.WebView;

import com.cyderix.Seen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stubs.BillingStandIn;

public class MainScreenTest extends AppCase {
    @Test
    public void mainScreenStartsAndStops() {
        // The web view is found by id 100 and loads index.html from the app's assets.
        WebView webView = activity.findViewById(100);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        assertSame(activity, MotordataCore.MainActivity);
        assertTrue(MotordataCore.interfaceState);
        assertTrue(activity.mHelper.mService instanceof BillingStandIn);
        assertNotNull(MotordataCore.wifiManager);

        // Destroying clears interfaceState and mHelper and leaves exactly one unbound service
        // connection.
        controller.destroy();
        assertFalse(MotordataCore.interfaceState);
        assertNull(activity.mHelper);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void failedBillingSetupShowsDialog() {
        // With the billing bind action unbindable, setting up a second screen must show the setup
        // error as a dialog rather than fail.
        shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        ActivityController<MotordataELM> second = Robolectric.buildActivity(MotordataELM.class).setup();
        assertTrue(Seen.dialog("Error: Problem setting up in-app billing: Billing service unavailable on device. (Billing Unavailable)"));
        second.destroy();
    }

    @Test
    public void pluginGetsItsActivityResult() throws Exception {
        assertEquals(500, Seen.pluginResult(activity, 500));
    }

    /**
     * Starts and destroys a fresh screen and returns only its hardware acceleration bit, which is
     * 0 when acceleration is off.
     */
    static int startedWithFlags() {
        ActivityController<MotordataELM> started = Robolectric.buildActivity(MotordataELM.class).setup();
        int flags = started.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
        started.destroy();
        return flags;
    }

    @Test
    public void accelerationMarkersAtStart() throws Exception {
        // With no marker the window is accelerated; a "manual" marker turns it off, and an "on"
        // marker beside it turns it back on, so "on" wins when both exist.
        File dataDir = new File(app.getApplicationInfo().dataDir);
        assertEquals(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, startedWithFlags());
        assertTrue(new File(dataDir, "hardware_accelerated_manual").createNewFile());
        assertEquals(0, startedWithFlags());
        assertTrue(new File(dataDir, "hardware_accelerated_on").createNewFile());
        assertEquals(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, startedWithFlags());
    }
}
