/*
 * Robolectric tests of the core's requests to Android in this package: purchase launch, status and
 * purchase notifications, toasts and the command service answer. The system broadcast receiver is
 * tested as well, tracking device connection and the Bluetooth and Wi-Fi adapter states, together
 * with a Bluetooth enable request started as a new task. Each test sends or calls, runs the main
 * looper where receivers are involved, and checks the static flags, started intents or messages
 * Seen reports.
 */
package com.cyderix.obd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.cyderix.Seen;
import com.cyderix.start.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class CoreRequestsTest extends AppCase {
    static final String SHOW_PLUGINS = "{\"Name\":\"showPage\",\"Params\":{\"sysname\":\"Plugins\"}}";
    /**
     * Message started for the interface when the adapter comes on while autoConnect is set.
     */
    static final String INTERFACE_ENTER = "{\"Name\":\"InterfaceEnter\",\"Params\":{}}";

    @Test
    public void purchaseLaunchShowsPluginsPage() {
        // The screen is set up and destroyed at once, so the broadcast is already out by the end
        // of setup.
        Robolectric.buildActivity(MotordataELM.class, new Intent(DataService.ACTION_PURCHASE)).setup().destroy();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // no component: every receiver of the action gets it, as the interface's does
        assertNull(sent.getComponent());
        assertEquals(SERVICE_DATA, sent.getAction());
        assertEquals(SHOW_PLUGINS, sent.getStringExtra(DataService.EXTRA_STRING));
    }

    @Test
    public void statusNotification() throws Exception {
        // The status notification goes under id 101 with the given text, and tapping it starts
        // MotordataELM.
        core.DS.showStatusBarNotification("ticker", "Motordata", "1024 bytes", 1024);
        ShadowNotificationManager notifications = shadowOf(DataService.manager);
        Notification shown = notifications.getNotification(101);
        assertEquals("1024 bytes", shown.extras.getString(Notification.EXTRA_TEXT));
        shown.contentIntent.send();
        assertEquals(MotordataELM.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        core.DS.hideStatusBarNotification();
        assertNull(notifications.getNotification(101));
        // After hiding, a newly posted notification must be removed by a full start and destroy of
        // a main screen.
        core.DS.showStatusBarNotification("ticker", "Motordata", "again", 5);
        Robolectric.buildActivity(MotordataELM.class).setup().destroy();
        assertNull(notifications.getNotification(101));
    }

    @Test
    public void purchaseNotification() throws Exception {
        // "Buy " plus a name stores the name; a bare "Buy" keeps it and only updates PluginIndex,
        // here to 36.
        core.DS.showPurchaseNotification("ticker", "Plugins", "Buy Subaru", 4);
        core.DS.showPurchaseNotification("ticker", "Plugins", "Buy", 36);
        assertEquals("Subaru", DataService.PluginName);
        assertEquals(36, DataService.PluginIndex);

        Notification shown = shadowOf(DataService.manager).getNotification(102);
        // The tap intent is immutable and broadcasts the show-plugins message exactly once.
        assertTrue(shown.contentIntent.isImmutable());
        shown.contentIntent.send();
        assertEquals(Collections.singletonList(SHOW_PLUGINS), Seen.broadcasts(SERVICE_DATA));
        core.DS.hidePurchaseNotification();
        assertNull(shadowOf(DataService.manager).getNotification(102));
    }

    @Test
    public void toast() {
        core.DS.toastMessage("Motordata", "Соединение установлено", 17, 0);
        assertEquals("Motordata - Соединение установлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandService() throws Exception {
        // Only the interface command action is answered, with one broadcast on the service command
        // action.
        Host.runService(CommandService.class, new Intent("com.cyderix.interface.command"));
        Host.runService(CommandService.class, new Intent("com.cyderix.other"));
        assertEquals(Arrays.asList("Проверка CommandService"), Seen.broadcasts("com.cyderix.service.command"));
    }

    /**
     * Sends a broadcast as the system would, then runs the main looper so registered receivers
     * handle it before the next assertion.
     */
    void systemSends(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adapterStateReceiver() {
        // ACL connect and disconnect set and clear deviceConnection.
        systemSends(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(MotordataCore.deviceConnection);
        systemSends(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(MotordataCore.deviceConnection);

        // With autoConnect set, STATE_ON marks the adapter on and starts InterfaceEnter; turning
        // off and a missing state both leave the flag as it is, and only STATE_OFF clears it.
        MotordataCore.autoConnect = true;
        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertTrue(MotordataCore.btAdapterState);
        assertEquals(Arrays.asList(INTERFACE_ENTER), Seen.started(INTERFACE_DATA));
        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        assertTrue(MotordataCore.btAdapterState);
        systemSends(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(MotordataCore.btAdapterState);

        // Wi-Fi follows the same rule: enabled sets the flag, a missing state keeps it, and
        // disabled clears it.
        systemSends(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        systemSends(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertTrue(MotordataCore.wifiAdapterState);
        systemSends(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertFalse(MotordataCore.wifiAdapterState);
    }

    @Test
    public void bluetoothEnableRequest() {
        // checkBTState(true) sets autoConnect, and the enable request is a plain activity start
        // flagged as a new task rather than a request for a result.
        shadowOf(core.btAdapter).setEnabled(false);
        core.checkBTState(true);
        assertTrue(MotordataCore.autoConnect);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An adapter that is already on sets btAdapterState without a request; no adapter at all
        // ends in the fatal-error toast.
        shadowOf(core.btAdapter).setEnabled(true);
        core.checkBTState(false);
        assertTrue(MotordataCore.btAdapterState);

        core.btAdapter = null;
        core.checkBTState(true);
        assertEquals("Fatal Error - Bluetooth не поддерживается", ShadowToast.getTextOfLatestToast());
    }
}
