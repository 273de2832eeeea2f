/*
 * Robolectric tests of the requests the core makes of the Android side: a purchase launch that
 * broadcasts a show-plugins page message, status and purchase notifications and what tapping them
 * does, toasts, the command service answer, and the Bluetooth enable request with its activity
 * result. Each test drives core, core.DS or a freshly built MotordataELM, then checks what the
 * shadows recorded: broadcasts, started activities, posted notifications or the latest toast.
 * Assertions compare whole lists returned by Seen for an action, so an extra or missing message
 * fails the test.
 */
package com.cyderix.hybrid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.cyderix.Seen;
import com.cyderix.start.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

public class CoreRequestsTest extends AppCase {
    /**
     * Exact JSON the service broadcasts to turn the interface to its plugins page; a purchase
     * launch and a tapped purchase notification must both produce it byte for byte.
     */
    static final String SHOW_PLUGINS = "{\"Name\":\"showPage\",\"Params\":{\"sysname\":\"Plugins\"}}";

    @Test
    public void purchaseLaunchShowsPluginsPage() {
        // The screen is set up and destroyed at once, so the broadcast must already be out by the
        // end of setup, as the first one recorded.
        Robolectric.buildActivity(MotordataELM.class, new Intent(DataService.ACTION_PURCHASE)).setup().destroy();
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        // no component: every receiver of the action gets it, as the interface's does
        assertNull(sent.getComponent());
        assertEquals(SERVICE_DATA, sent.getAction());
        assertEquals(SHOW_PLUGINS, sent.getStringExtra(DataService.EXTRA_STRING));
    }

    @Test
    public void statusNotification() throws Exception {
        // The status notification is posted under id 101 on the default channel, and that channel
        // must really exist on the manager, not only be named in the notification.
        core.DS.showStatusBarNotification("ticker", "Motordata", "1024 bytes", 0);
        ShadowNotificationManager notifications = shadowOf(DataService.manager);
        Notification shown = notifications.getNotification(101);
        assertEquals(DataService.DEFAULT_NOTIFICATION_CHANNEL_ID, shown.getChannelId());
        assertNotNull(DataService.manager.getNotificationChannel(DataService.DEFAULT_NOTIFICATION_CHANNEL_ID));
        assertEquals("1024 bytes", shown.extras.getString(Notification.EXTRA_TEXT));
        // Sending the content intent must start MotordataELM, so tapping the notification brings
        // the main screen back.
        shown.contentIntent.send();
        assertEquals(MotordataELM.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        core.DS.hideStatusBarNotification();
        assertNull(notifications.getNotification(101));
        // After hiding, a new status notification is posted again; a full start and destroy of a
        // main screen must remove it as well.
        core.DS.showStatusBarNotification("ticker", "Motordata", "again", 0);
        Robolectric.buildActivity(MotordataELM.class).setup().destroy();
        assertNull(notifications.getNotification(101));
    }

    @Test
    public void purchaseNotification() throws Exception {
        // "Buy " followed by a name stores that name in PluginName; a bare "Buy" keeps the earlier
        // name but still updates PluginIndex, here to 5, and a later "Buy " plus a name replaces
        // it.
        core.DS.showPurchaseNotification("ticker", "Plugins", "Buy Nissan", 2);
        assertEquals("Nissan", DataService.PluginName);
        core.DS.showPurchaseNotification("ticker", "Plugins", "Buy", 5);
        assertEquals("Nissan", DataService.PluginName);
        assertEquals(5, DataService.PluginIndex);
        core.DS.showPurchaseNotification("ticker", "Plugins", "Buy BMW", 50);
        assertEquals("BMW", DataService.PluginName);

        Notification shown = shadowOf(DataService.manager).getNotification(102);
        // The tap intent must be immutable, and sending it must broadcast the show-plugins message
        // exactly once, as a purchase launch does.
        assertTrue(shown.contentIntent.isImmutable());
        shown.contentIntent.send();
        assertEquals(Collections.singletonList(SHOW_PLUGINS), Seen.broadcasts(SERVICE_DATA));
        core.DS.hidePurchaseNotification();
        assertNull(shadowOf(DataService.manager).getNotification(102));
    }

    @Test
    public void toast() {
        // The toast text is the title, " - " and the message; the two numbers passed do not appear
        // in it.
        core.DS.toastMessage("Motordata", "Соединение установлено", 17, 0);
        assertEquals("Motordata - Соединение установлено", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandService() throws Exception {
        // Of the two starts only the interface command action is answered, with a single broadcast
        // on the service command action.
        Host.runService(CommandService.class, new Intent("com.motordatahybrid.interface.command"));
        Host.runService(CommandService.class, new Intent("com.motordatahybrid.other"));
        assertEquals(Arrays.asList("Проверка CommandService"), Seen.broadcasts("com.motordatahybrid.service.command"));
    }

    @Test
    public void bluetoothEnableRequest() {
        BluetoothAdapter adapter = core.btAdapter;
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, checkBTState(false) starts nothing; only true asks the user
        // through ACTION_REQUEST_ENABLE with request code 200.
        core.checkBTState(false);
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        core.checkBTState(true);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(200, request.requestCode);
        // An OK result sets btAdapterState and starts an InterfaceEnter message for the interface;
        // the cancelled result below clears the flag instead.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(MotordataCore.btAdapterState);
        assertEquals(Arrays.asList("{\"Name\":\"InterfaceEnter\",\"Params\":{}}"), Seen.started(INTERFACE_DATA));

        core.checkBTState(true);
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertFalse(MotordataCore.btAdapterState);

        // An adapter that is already on needs no request: checkBTState(false) sets the flag
        // directly.
        shadowOf(adapter).setEnabled(true);
        core.checkBTState(false);
        assertTrue(MotordataCore.btAdapterState);

        // Without any adapter the core reports a fatal error as a toast.
        core.btAdapter = null;
        core.checkBTState(true);
        assertEquals("Fatal Error - Bluetooth не поддерживается", ShadowToast.getTextOfLatestToast());
    }
}
