/*
 * Builds MotordataELM, fetches the HardwareAccel plugin from the Cordova web view's plugin manager
 * and calls execute as the page would. A callback records each result as "status:message". The
 * tests check the marker files that get, enable and disable work with, and the addresses that the
 * page actions open. They also check how gotoBookShop picks a site from its arguments and what an
 * unknown action answers.
 */
package com.selbetra.hardwareaccel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;

import com.cyderix.hybrid.MotordataELM;
import com.cyderix.start.Host;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The plugin as the web page reaches it: registered in config.xml and looked up through the
 * activity's Cordova plugin manager.
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareAccelTest {
    ActivityController<MotordataELM> controller;
    MotordataELM activity;
    CordovaPlugin plugin;
    /**
     * Results in call order, each as status ordinal, colon, message.
     */
    final List<String> results = new ArrayList<String>();
    CallbackContext callback;

    @Before
    public void loadPlugin() {
        Host.bindStore();
        controller = Robolectric.buildActivity(MotordataELM.class).setup();
        activity = controller.get();
        CordovaWebView webView = ((SystemWebView) activity.findViewById(100)).getCordovaWebView();
        plugin = webView.getPluginManager().getPlugin("HardwareAccel");
        // Only the overridden sendPluginResult matters: it records each result here instead of
        // passing it to the page.
        callback = new CallbackContext("HardwareAccel1", webView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                results.add(result.getStatus() + ":" + result.getMessage());
            }
        };
    }

    @After
    public void closeActivity() {
        controller.destroy();
    }

    /**
     * Runs an action that must be handled and returns the data address of the intent the activity
     * started next.
     */
    String opened(String action, String args) throws JSONException {
        assertTrue(plugin.execute(action, args, callback));
        return shadowOf(activity).getNextStartedActivity().getDataString();
    }

    @Test
    public void accelerationMarkers() throws Exception {
        File dataDir = new File(activity.getApplicationInfo().dataDir);
        // get answers 1 with no markers, then 0 after disable writes the manual marker, then 1
        // after enable writes the on marker. A later disable removes the on marker. enable and
        // disable send no result, so only the three gets are listed, each with status 1, Cordova's
        // OK.
        assertTrue(plugin.execute("get", "[]", callback));
        assertTrue(plugin.execute("disable", "[]", callback));
        assertTrue(new File(dataDir, "hardware_accelerated_manual").isFile());
        assertTrue(plugin.execute("get", "[]", callback));
        assertTrue(plugin.execute("enable", "[]", callback));
        assertTrue(new File(dataDir, "hardware_accelerated_on").isFile());
        assertTrue(plugin.execute("get", "[]", callback));
        assertTrue(plugin.execute("disable", "[]", callback));
        assertFalse(new File(dataDir, "hardware_accelerated_on").exists());
        assertEquals("[1:1, 1:0, 1:1]", results.toString());
    }

    @Test
    public void pages() throws Exception {
        assertEquals("http://vendor.example/?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source=dtc_dict",
                opened("gotomotordata", "[]"));
        assertEquals("market://details?id=com.cyderix.hybrid", opened("gotostoreforrating", "[]"));
        assertEquals("market://details?id=com.cyderix.obd", opened("gotostoreforratingMotordata__OBD", "[]"));

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // gotoautodatarucopy only copies the code and opens nothing. gotoautodataru opens the page
        // and copies the same code again into the cleared clipboard.
        assertTrue(plugin.execute("gotoautodatarucopy", "[]", callback));
        assertEquals("CP-SWSLW-B0426S4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        clipboard.setText("");
        assertEquals("http://bookstore.example/information/books/?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source=dtc_dict",
                opened("gotoautodataru", "[]"));
        assertEquals("CP-SWSLW-B0426S4", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void bookShop() throws Exception {
        String tail = "?utm_medium=mobileapp&utm_campaign=motordatahybrid&utm_source=app";
        // The first argument is the path and the second the utm_source. The third picks the site:
        // missing or 0 gives the bookstore, 1 the vendor, 2 and 3 fixed pages, 4 the first
        // argument as the whole address, and 5 the pro page.
        assertEquals("http://bookstore.example/books" + tail, opened("gotoBookShop", "[\"books\",\"app\"]"));
        assertEquals("http://bookstore.example/books" + tail, opened("gotoBookShop", "[\"books\",\"app\",0]"));
        assertEquals("http://vendor.example/books" + tail, opened("gotoBookShop", "[\"books\",\"app\",1]"));
        assertEquals("https://market.yandex.ru/shop/5844/reviews?page=1", opened("gotoBookShop", "[\"\",\"\",2]"));
        assertEquals("https://www.google.com/policies/privacy/", opened("gotoBookShop", "[\"\",\"\",3]"));
        assertEquals("https://example.org/page", opened("gotoBookShop", "[\"https://example.org/page\",\"\",4]"));
        assertEquals("http://pro-app.example/motordatapro/" + tail, opened("gotoBookShop", "[\"\",\"app\",5]"));
        // With fewer than two arguments, execute throws JSONException before it starts any
        // activity.
        try {
            plugin.execute("gotoBookShop", "[\"books\"]", callback);
            fail();
        } catch (JSONException expected) {
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
    }

    @Test
    public void unknownAction() throws Exception {
        // An unknown action returns false and sends status 9, Cordova's ERROR, with a message
        // naming the action.
        assertFalse(plugin.execute("explode", "[]", callback));
        assertEquals("[9:\"Unknown Action: explode\"]", results.toString());
    }
}
