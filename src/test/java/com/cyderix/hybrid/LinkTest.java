/*
 * Robolectric tests of the core's link to the diagnostic adapter over Bluetooth and Wi-Fi: listing
 * bonded devices, choosing one by address, connecting with status messages, writing commands and
 * reading answers, reopening a dropped socket and closing the link. Bluetooth answers are fed
 * through the shadow socket's streams, while the Wi-Fi test reaches AdapterStandIn on a local port
 * at 127.0.0.1. The same file checks how ReadFile stops and which storage paths and access status
 * the core reports.
 */
package com.cyderix.hybrid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.net.wifi.WifiInfo;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.UUID;

import stubs.AdapterStandIn;

public class LinkTest extends AppCase {
    /**
     * Bonded device address: deviceChange picks the device by this string, and it also appears in
     * the device list and in the failure status text.
     */
    static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * One-slot out parameter: btConnect writes its status message into status[0] and returns
     * success as a boolean.
     */
    final String[] status = new String[1];
    BluetoothDevice adapterDevice;

    @Before
    public void pairAdapter() {
        // Each test starts with one bonded device named OBDII and the adapter on; the connect
        // permission is granted first so the core may read device names and bonds.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        adapterDevice = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(adapterDevice).setName("OBDII");
        shadowOf(core.btAdapter).setBondedDevices(Collections.singleton(adapterDevice));
        shadowOf(core.btAdapter).setEnabled(true);
    }

    /**
     * Writes a command, then polls up to 500 times 10 ms, five seconds in all, until the input
     * buffer holds at least one byte more than the command, and reads into 64 bytes with timeout
     * 1000. For "ATZ\r" that is 5 bytes, the length of the expected "ATZ\r>".
     */
    String exchange(String command) throws Exception {
        core.WriteFile(command.getBytes());
        for (int i = 0; i < 500 && core.inBuf.available() < command.length() + 1; i++) Thread.sleep(10);
        byte[] answer = new byte[64];
        return new String(answer, 0, core.ReadFile(1000, answer));
    }

    @Test
    public void bluetoothDevices() {
        assertEquals("On", core.getBTState());
        assertTrue(MotordataCore.btAdapterState);
        // The list takes two slots per device, name then address, so the array is twice the device
        // count.
        String[] devices = new String[2 * core.getBTDeviceCount()];
        core.getBTDeviceList(devices);
        assertArrayEquals(new String[]{"OBDII", ADDRESS}, devices);
        core.deviceChange(ADDRESS);
        assertEquals(adapterDevice, core.device);

        // getBTState reads the adapter on each call and updates btAdapterState to match; a null
        // adapter reports "Disabled" rather than "Off".
        shadowOf(core.btAdapter).setEnabled(false);
        assertEquals("Off", core.getBTState());
        assertFalse(MotordataCore.btAdapterState);
        core.btAdapter = null;
        assertEquals("Disabled", core.getBTState());
    }

    @Test
    public void bluetoothLinkAndExchange() throws Exception {
        // Failures come in order: first the adapter counts as switched off because btAdapterState
        // has not been refreshed yet, and once getBTState refreshes it the next attempt fails
        // because no device has been chosen.
        assertFalse(core.btConnect(status));
        assertEquals(MotordataCore.BLUETOOTH_ADAPTER_IS_SWITCHED_OFF, status[0]);
        core.getBTState();
        assertFalse(core.btConnect(status));
        assertEquals(MotordataCore.REMOTE_DEVICE_IS_NOT_CHOSEN, status[0]);

        core.deviceChange(ADDRESS);
        assertTrue(core.btConnect(status));
        assertEquals(MotordataCore.CONNECTION_TO_INTERFACE_ESTABLISHED, status[0]);
        // Bytes written reach the socket's output sink, and bytes fed into its input come back
        // from ReadFile.
        core.WriteFile("ATZ\r".getBytes());
        byte[] sent = new byte[4];
        shadowOf(core.btSocket).getOutputStreamSink().read(sent);
        assertEquals("ATZ\r", new String(sent));
        shadowOf(core.btSocket).getInputStreamFeeder().write("ELM327 v1.5\r\r>".getBytes());
        byte[] answer = new byte[64];
        assertEquals("ELM327 v1.5\r\r>", new String(answer, 0, core.ReadFile(1000, answer)));

        // btDisconnect closes the socket but leaves the adapter on; btTurnOff then switches the
        // adapter off and clears btAdapterState.
        core.btDisconnect();
        assertFalse(core.btSocket.isConnected());
        core.btTurnOff();
        assertFalse(core.btAdapter.isEnabled());
        assertFalse(MotordataCore.btAdapterState);
    }

    @Test
    public void bluetoothFallbackAndFailure() throws Exception {
        core.getBTState();
        core.deviceChange(ADDRESS);
        shadowOf(core.device).setName("OBDII");
        // A socket to that service record is made and closed first; btConnect must still succeed
        // and end up holding a socket other than that closed one.
        BluetoothSocket spp = adapterDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        spp.close();
        assertTrue(core.btConnect(status));
        assertNotSame(spp, core.btSocket);

        // btAdapterState is still true from the earlier refresh, so the attempt passes the switch
        // check and fails to open; the message puts the device name and address, in brackets,
        // between REMOTE_DEVICE and CAN_NOT_BE_OPENED.
        shadowOf(core.btAdapter).setEnabled(false);
        assertFalse(core.btConnect(status));
        assertEquals(MotordataCore.REMOTE_DEVICE + " OBDII   (" + ADDRESS + ")&lrm; " + MotordataCore.CAN_NOT_BE_OPENED, status[0]);

        // With deviceConnection already set, btConnect reports success even with the adapter off;
        // the static flag is reset afterwards so later tests start from false.
        MotordataCore.deviceConnection = true;
        assertTrue(core.btConnect(status));
        MotordataCore.deviceConnection = false;
    }

    @Test
    public void wifiLinkAndExchange() throws Exception {
        WifiInfo network = ShadowWifiInfo.newInstance();
        shadowOf(network).setSSID("garage");
        // The SSID set here is the one quoted in the network error message at the end.
        shadowOf(MotordataCore.wifiManager).setConnectionInfo(network);
        int port;
        try (AdapterStandIn adapter = new AdapterStandIn()) {
            port = adapter.getPort();
            // Connection type 2 with host and port selects Wi-Fi, after which getBTState reports
            // the Wi-Fi radio: "Off" while it is disabled, "On" once enabled.
            core.changeConnectionSettings(2, "127.0.0.1:" + port);
            MotordataCore.wifiManager.setWifiEnabled(false);
            assertEquals("Off", core.getBTState());
            assertFalse(core.btConnect(status));
            assertEquals(MotordataCore.WIFI_ADAPTER_IS_SWITCHED_OFF, status[0]);

            MotordataCore.wifiManager.setWifiEnabled(true);
            assertEquals("On", core.getBTState());
            assertTrue(core.btConnect(status));
            assertEquals("ATZ\r>", exchange("ATZ\r"));

            // The socket is closed outside the core; the next write must open a new socket, and
            // the following exchange works over it.
            Socket first = core.wifiSocket;
            first.close();
            core.WriteFile("ATI\r".getBytes());
            assertNotSame(first, core.wifiSocket);
            assertEquals("0100\r>", exchange("0100\r"));
            core.btDisconnect();
            assertTrue(core.wifiSocket.isClosed());
        }
        // Giving only a host keeps the earlier port; AdapterStandIn is closed by now, so
        // connecting fails with NETWORK_CONNECTION_ERROR and the quoted SSID.
        core.changeConnectionSettings(2, "127.0.0.1");
        assertEquals(port, core.wifiPort);
        assertFalse(core.btConnect(status));
        assertEquals(MotordataCore.NETWORK_CONNECTION_ERROR + " \"garage\"", status[0]);
    }

    @Test
    public void readFileStops() {
        // ReadFile returns the buffer length when the data is longer (3 of "OK\r>"), the stream
        // length when the stream ends first (7 for "NO DATA"), and 0 when the stream reports a
        // byte available but read returns end of stream at once.
        core.inBuf = new BufferedInputStream(new ByteArrayInputStream("OK\r>".getBytes()));
        assertEquals(3, core.ReadFile(1000, new byte[3]));
        core.inBuf = new BufferedInputStream(new ByteArrayInputStream("NO DATA".getBytes()));
        assertEquals(7, core.ReadFile(1000, new byte[16]));
        core.inBuf = new BufferedInputStream(new InputStream() {
            @Override
            public int available() {
                return 1;
            }

            @Override
            public int read() {
                return -1;
            }
        });
        assertEquals(0, core.ReadFile(1000, new byte[16]));
    }

    @Test
    public void storage() {
        // Internal storage is the app directory of that name; external storage is the public
        // directory when mounted and an empty string when not. Access status is 0 until write
        // permission is granted, then 1.
        assertEquals(app.getDir("Motordata", 0).getPath(), core.getIntMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStoragePublicDirectory("Motordata").getPath(), core.getExtMotordataStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertEquals("", core.getExtMotordataStorageDirectory());
        assertEquals(0, core.getStorageAccessStatus());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertEquals(1, core.getStorageAccessStatus());
    }
}
