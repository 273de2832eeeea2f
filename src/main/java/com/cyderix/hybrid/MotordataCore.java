/*
 * Holds one link to a remote interface, over either Bluetooth RFCOMM or a Wi-Fi TCP socket as
 * chosen by connectionType, and exposes it through the shared outStream, inStream and inBuf that
 * WriteFile and ReadFile use. btConnect reads the static adapter-state flags that checkBTState and
 * getBTState refresh, so one of those must run before a connection can succeed. A target is picked
 * with deviceChange for Bluetooth or changeConnectionSettings for Wi-Fi. The native methods,
 * InterfaceMessage and the MainActivity helpers connect this object to native code and to the
 * screen. WriteFile and ReadFile both reconnect through btConnect when the stream fails.
 */
package com.cyderix.hybrid;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class MotordataCore {

    static{
        // Runs once, when the class is initialised, so the native methods declared at the end are
        // bound before any instance can call them; a library that fails to load throws
        // UnsatisfiedLinkError here and the class cannot be used.
        System.loadLibrary("sqlite3");
        System.loadLibrary("MDHybridCore");
    }

    /**
     * Receives toasts, adapter-enable requests and interface messages. It is used without a null
     * check, so it must be assigned before checkBTState or InterfaceMessage can reach it.
     */
    public DataService DS;

    public BluetoothDevice device = null;
    /**
     * Bonded devices from the latest getBTDeviceCount or getBTDeviceList call. Each call fetches
     * the set again, so the count and the list can disagree if pairings change between the two
     * calls.
     */
    private Set<BluetoothDevice> deviceSet;
    public BluetoothSocket btSocket = null;
    public BluetoothAdapter btAdapter = null;

    public Socket wifiSocket = null;
    /**
     * This class only reads this flag: btConnect treats true as already connected, and
     * btDisconnect waits until it becomes false.
     */
    public static boolean deviceConnection = false;
    /**
     * Cached state, refreshed by checkBTState, getBTState and btTurnOff. btConnect trusts this
     * cache rather than asking the adapter, so a stale false blocks connecting.
     */
    public static boolean btAdapterState = false;
    /**
     * Set only by getBTState while connectionType is 2; btConnect's Wi-Fi branch refuses to
     * connect while it is false.
     */
    public static boolean wifiAdapterState = false;

    /**
     * Changed by checkBTState only when the adapter is off, where it decides whether an enable
     * request is sent.
     */
    public static boolean autoConnect = false;
    public int connectionType = 1;  //1 - BlueTooth, 2 - WiFi

    /**
     * Default Wi-Fi endpoint. changeConnectionSettings replaces the host, and replaces the port
     * only when one is given.
     */
    public String ipAddress = "192.168.0.10";
    public int wifiPort = 35000;

    /**
     * Refilled by peerListListener. wifiConnect reads element 0, so it must not be empty at that
     * point.
     */
    private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();



    /**
     * Streams of whichever socket btConnect opened last. ReadFile goes through inBuf, whose
     * available() counts bytes already buffered as well as those still in the socket.
     */
    public OutputStream outStream;
    public InputStream inStream;
    public BufferedInputStream inBuf;


    private final String TAG = "service.motordataobd";

    /**
     * Service UUID used by btConnect1 for its service-record lookup; btConnect2 skips the lookup
     * and opens a fixed channel instead.
     */
    private final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private WifiP2pManager.ActionListener actionListener;
    public WifiP2pManager.PeerListListener peerListListener;
    public WifiP2pManager.ConnectionInfoListener connectionListener;

    /**
     * Static, so every instance shares it; the account picker, price query, storage directory and
     * permission check all dereference it.
     */
    public static MotordataELM MainActivity;
    public static boolean interfaceState;

    public static WifiP2pManager.Channel wifiChannel;
    public static WifiManager wifiManager;

    /**
     * The message texts are public and not final, so other code can replace them at runtime;
     * btConnect copies them into its result array.
     */
    public static String GOOGLE_ACCOUNT_IS_REQUIRED = "This application requires a Google account.";
    public static String FAILED_TO_QUERY_INVENTORY = "Failed to query inventory: ";
    public static String ERROR_PURCHASING = "Error purchasing: ";
    public static String VERIFICATION_FAILED = "Error purchasing. Authenticity verification failed.";
    public static String PROBLEM_SETTING_UP_IAB = "Problem setting up in-app billing:";
    public static String FATAL_ERROR = "Fatal Error";

    public static String BLUETOOTH_IS_NOT_SUPPORTED = "Bluetooth не поддерживается";
    public static String BLUETOOTH_ADAPTER_IS_SWITCHED_OFF = "Bluetooth адаптер не включен!";
    public static String WIFI_ADAPTER_IS_SWITCHED_OFF = "Wi-Fi адаптер не включен!";
    public static String REMOTE_DEVICE_IS_NOT_CHOSEN = "Удалённое устройство не выбрано";
    public static String REMOTE_DEVICE_IS_NOT_BONDED = "Удалённое устройство не спарено";
    public static String REMOTE_DEVICE = "Удалённое устройство";
    public static String CAN_NOT_BE_OPENED = "не может быть открыто для чтения и записи. Возможно оно занято другим приложением.";
    public static String COMMUNICATION_ERROR = "Ошибка соединения. Устройство может быть занято другим приложением.";
    public static String CONNECTION_TO_INTERFACE_ESTABLISHED = "Соединение с устройством установлено.";
    public static String NETWORK_CONNECTION_IS_NOT_AVAILABLE = "Подключение к Wi-Fi сети отсутствует.";
    public static String NETWORK_CONNECTION_ERROR = "Ошибка связи с устройством.";

    public static String QUERY_INVENTORY_WAS_SUCCESSFUL = "Восстановление покупок <BR><BR>успешно завершено";
    public static String PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 plugin activated!";
    public static String LIGHTS_PLUGIN_ACTIVATED = "Purchase successful!<BR>%1 lights plugin activated!";
    public static String ILLEGAL_STATE_EXCEPTION = "Can't start purchase/restore inventory operation because another operation is in progress";

    /**
     * Creates only the three Wi-Fi Direct listeners; adapters, DS, connection settings and streams
     * are left for the caller to assign.
     */
    public MotordataCore(){
        actionListener = new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reasonCode) {
            }
        };

        peerListListener = new WifiP2pManager.PeerListListener() {
            @Override
            public void onPeersAvailable(WifiP2pDeviceList peerList) {
                Collection<WifiP2pDevice> refreshedPeers = peerList.getDeviceList();
                // When the reported collection differs, the stored list is cleared and refilled in
                // place, so peers remains the same list object.
                if (!refreshedPeers.equals(peers)) {
                    peers.clear();
                    peers.addAll(refreshedPeers);
                }
                if (peers.size() == 0) {
                    Log.d(TAG, "No WiFi devices found");
                }
            }
        };

        connectionListener = new WifiP2pManager.ConnectionInfoListener() {
            @Override
            public void onConnectionInfoAvailable(WifiP2pInfo info) {
                if (info.groupFormed && info.isGroupOwner || !info.groupFormed) {
                }
            }
        };
    }

    /**
     * Calls finalize directly; any Throwable it raises is printed and not passed on.
     */
    public void destroy(){
        try {
            this.finalize();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }


    /**
     * bConnect is stored in autoConnect only when the adapter is off, so an enabled adapter leaves
     * the earlier autoConnect unchanged. A null adapter only shows a toast and leaves
     * btAdapterState as it was.
     */
    public void checkBTState(boolean bConnect){
        // Check for Bluetooth support and then check to make sure it is turned on
        if (btAdapter == null) {
            DS.toastMessage(FATAL_ERROR, BLUETOOTH_IS_NOT_SUPPORTED, Gravity.CENTER, Toast.LENGTH_SHORT);
        } else {
            if (btAdapter.isEnabled()) {
                btAdapterState = true;
                Log.d(TAG, "...Bluetooth включен...");
            } else {
                btAdapterState = false;
                autoConnect = bConnect;
                if(autoConnect) {
                    DS.btAdapterRequestEnable();
                }
            }
        }
    }

    /**
     * Reports "On" or "Off" for the adapter of the current connectionType, "Disabled" when there
     * is no Bluetooth adapter, and "Unknown" for any type other than 1 or 2. It refreshes the
     * matching static flag as a side effect. The Wi-Fi case needs wifiManager to be set.
     */
    public String getBTState(){
        String btState = "Unknown";

        if(connectionType == 1){
            if (btAdapter == null) {
                btState = "Disabled";
            } else {
                if (btAdapter.isEnabled()) {
                    btState = "On";
                    btAdapterState = true;
                } else {
                    btState = "Off";
                    btAdapterState = false;
                }
            }
        }
        else if(connectionType == 2){
            if(wifiManager.isWifiEnabled()){
                btState = "On";
                wifiAdapterState = true;
            } else {
                btState = "Off";
                wifiAdapterState = false;
            }
        }

        return btState;
    }

    /**
     * Closes the current link before switching, so the next btConnect opens a socket to the new
     * address. With a null adapter, device stays unchanged. getRemoteDevice throws
     * IllegalArgumentException for a malformed address.
     */
    public void deviceChange(String devAddres){
        btDisconnect();
        if (btAdapter != null) {
            device = btAdapter.getRemoteDevice(devAddres);
            Log.d(TAG, "... Функция deviceChange, адрес устройства - " + devAddres + " ...");
        }
    }

    /**
     * Also closes any open link. getBTDeviceList writes two entries per device, so its array needs
     * at least twice this count; for example, 3 bonded devices need 6 slots.
     */
    public int getBTDeviceCount(){
        if (btAdapter == null){
            return 0;
        } else {
            btDisconnect();
            deviceSet = btAdapter.getBondedDevices();
            return deviceSet.size();
        }
    }

    /**
     * Fills devNames in pairs, with the name at an even index and the address at the next one; the
     * second device lands at 2 and 3. A shorter array throws ArrayIndexOutOfBoundsException, and a
     * null adapter leaves the array untouched.
     */
    public void getBTDeviceList(String[] devNames){
        if(btAdapter != null) {
            int i = 0;
            deviceSet = btAdapter.getBondedDevices();
            for (BluetoothDevice device : deviceSet) {
                devNames[i] = device.getName();
                devNames[i + 1] = device.getAddress();
                i = i + 2;
            }
        }
    }

    /**
     * Every Bluetooth and Wi-Fi path writes a user-facing message into str[0] before returning. A
     * connectionType other than 1 or 2 returns false and leaves str untouched. On success the
     * shared streams are replaced by the new socket's streams.
     */
    public boolean btConnect(String[] str){
        boolean connection = false;

        if(connectionType == 1) {
            if (!btAdapterState) {
                str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
                Log.d(TAG, "... Отмена соединения - bluetooth адаптер выключен ...");
                Log.d(TAG, "... str = " + str + " ...");
                return connection;
            }

            if (device == null) {
                str[0] = REMOTE_DEVICE_IS_NOT_CHOSEN;
                Log.d(TAG, "... Отмена соединения - удалённое устройство не выбрано ...");
                return connection;
            }

            // The success text is written before the attempt and overwritten on every failure
            // below, so a true result always carries it.
            str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;

            // Already connected, so success is reported without touching the socket or the
            // streams.
            if(deviceConnection) {
                connection = true;
                return connection;
            }

            // An active discovery slows down an RFCOMM connect, so it is cancelled first.
            btAdapter.cancelDiscovery();

            // Up to three attempts: one by service record, then two on a fixed channel, each retry
            // after a one-second pause. A full failure therefore costs at least two seconds plus
            // the connect timeouts.
            connection = btConnect1();
            if (!connection) {
                SystemClock.sleep(1000);
                connection = btConnect2();
            }
            if (!connection) {
                SystemClock.sleep(1000);
                connection = btConnect2();
            }

            if (!connection) {

                str[0] = REMOTE_DEVICE + " " + device.getName() + "   (" + device.getAddress() + ")&lrm; " + CAN_NOT_BE_OPENED;
                return connection;
            }

            // Streams are taken only once a connected socket exists; inBuf wraps the new inStream
            // so ReadFile reads from the fresh link.
            try {
                inStream = btSocket.getInputStream();
                outStream = btSocket.getOutputStream();
                inBuf = new BufferedInputStream(inStream);
            } catch (IOException e) {
                str[0] = COMMUNICATION_ERROR;
                connection = false;
                return connection;
            }

        } else if(connectionType == 2) {
            if(!wifiAdapterState){
                str[0] = WIFI_ADAPTER_IS_SWITCHED_OFF;
                Log.d(TAG, "... Отмена соединения - Wi-Fi адаптер выключен ...");
                Log.d(TAG, "... str = " + str + " ...");
                return connection;
            }
            // Connection info is read before connecting so that the failure message can name the
            // current network's SSID.
            WifiInfo wInfo = wifiManager.getConnectionInfo();
            connection = wifiInitSocket();

            if (!connection) {
                str[0] = NETWORK_CONNECTION_ERROR + " "  + wInfo.getSSID();
                return connection;
            }

            str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;

            try {
                inStream = wifiSocket.getInputStream();
                outStream = wifiSocket.getOutputStream();
                inBuf = new BufferedInputStream(inStream);
            } catch (IOException e) {
                str[0] = COMMUNICATION_ERROR;
                connection = false;
                return connection;
            }
        }
        return connection;
    }

    /**
     * Opens a socket to device by service-record lookup; device must be non-null. If connect
     * fails, the socket is closed and false is returned, and btSocket still refers to that closed
     * socket.
     */
    public boolean btConnect1(){
        boolean connection = false;
        Log.d(TAG, "... Первая попытка. Функция btConnect() - начало соединения ...");
        Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");

        try {
            btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);
            Log.d(TAG, "...Функция createRfcommSocketToServiceRecord отработала ...");
        } catch (IOException e1) {
            Log.d(TAG, "...Ошибка в функции createRfcommSocketToServiceRecord: " + e1.getMessage() + " ...");
            connection = false;
            return connection;
        }
        try {
            btSocket.connect();
            Log.d(TAG, "...Соединение установлено и готово к передачи данных...");
            connection = true;
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d(TAG, "...Ошибка в функции btSocket.connect(): " + e2.getMessage() + " ...");
            Log.d(TAG, "...Переменная connection: " + connection + " ...");

            try {
                btSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "... Ошибка в функции btSocket.close(): " + e.getMessage() + " ...");
            }
        }
        Log.d(TAG, "...Переменная connection: " + connection + " ...");
        return connection;
    }


    /**
     * Calls createRfcommSocket(int) through reflection to open RFCOMM channel 1 directly.
     * Reflection errors are printed and give false with btSocket unchanged; a connect failure
     * closes the new socket.
     */
    public boolean btConnect2(){
        boolean connection = false;
        Log.d(TAG, "... Вторая попытка. Функция btConnect() - начало соединения ...");
        Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");

        try {
            Method m = device.getClass().getMethod("createRfcommSocket", int.class);
            btSocket = (BluetoothSocket) m.invoke(device, 1);
            btSocket.connect();
            connection = true;
            Log.d(TAG, "... Соединение установлено и готово к передачи данных ...");
        } catch (IOException e2) {
            e2.printStackTrace();
            Log.d(TAG, "... Ошибка в функции btSocket.connect(): " + e2.getMessage() + " ...");

            try {
                btSocket.close();
            } catch (IOException ei) {
                ei.printStackTrace();
                Log.d(TAG, "... Ошибка в функции btSocket.close(): " + ei.getMessage() + " ...");
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return connection;
    }

    /**
     * Acts only on the socket of the current connectionType, so changing connectionType first
     * leaves the other socket open. For Bluetooth it then blocks in 100 ms steps until
     * deviceConnection is false, a flag this class never clears itself.
     */
    public void btDisconnect(){
        if (connectionType == 1){
            if(btSocket != null) {
                try {
                    btSocket.close();
                    while (deviceConnection) {
                        SystemClock.sleep(100);
                    }
                } catch (IOException e) {
                }
            }
        }
        else if(connectionType == 2){
            if(wifiSocket != null){
                try {
                    wifiSocket.close();
                } catch (IOException e) {}
            }

        }
        Log.d(TAG, "...function btDisconnect ...");
    }

    /**
     * Only the Bluetooth adapter can be switched off here; with connectionType 2 the method only
     * logs.
     */
    public void btTurnOff(){
            if(connectionType == 1){
                if(btAdapter != null) {
                    if (btAdapter.isEnabled()) {
                        btAdapter.disable();
                        btAdapterState = false;
                    }
                }
            }
            Log.d(TAG, "...function btTurnOff ...");
    }


    /**
     * Builds a push-button WPS configuration for the first discovered peer; peers.get(0) throws
     * IndexOutOfBoundsException if no peers have been reported.
     */
    public void wifiConnect(){
        WifiP2pDevice device = peers.get(0);
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = device.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
    }



    /**
     * Makes up to 10 tries, each with a fresh socket, a 1000 ms connect timeout and no pause in
     * between, so a silent host takes about ten seconds before false is returned. bind(null) lets
     * the system pick the local port.
     */
    public boolean wifiInitSocket(){
        boolean connection = false;
        int connectAttempt = 0;
        int timeout = 1000;

        InetSocketAddress socketAddress = new InetSocketAddress(ipAddress, wifiPort);

            do{
                try {
                    wifiSocket = new Socket();
                    wifiSocket.bind(null);
                    wifiSocket.connect( socketAddress, timeout);
                    // connect either succeeds or throws, so this is true whenever the line is
                    // reached.
                    connection = wifiSocket.isConnected();
                } catch (IOException e) {
                    Log.d(TAG, "... Сокет не был создан ...");
                    Log.d(TAG, "... Ошибка в функции wifiInitSocket: " + e.getMessage() + " ...");
                    try {
                        wifiSocket.close();
                    } catch (IOException ei) {
                        ei.printStackTrace();
                    }
                }
                connectAttempt++;
            }while (!connection && connectAttempt < 10);

        return connection;
    }

    /**
     * For type 2, cAddr is "host:port" or just "host"; "myhost:4000" sets ipAddress to myhost and
     * wifiPort to 4000. A non-numeric port throws NumberFormatException after ipAddress has
     * already changed. Other types keep the old host and port.
     */
    public void changeConnectionSettings(int cType, String cAddr){
        connectionType = cType;
        if(cType == 2){
            String [] addressArray = cAddr.split(":");
            ipAddress = addressArray[0];
            if(addressArray.length > 1) wifiPort = Integer.parseInt(addressArray[1]);
        }
    }

    public void discoverPeers(){

    }

    /**
     * Implemented in the loaded native library. Each is synchronized on this instance, so no two
     * of them run at once on the same object, while the Java methods here take no lock.
     */
    public synchronized native void InitCoreThread(Context c, Context packageContext);
    public synchronized native void InterfaceMsgReceiver(String str);
    public synchronized native boolean verifyPurchase(String productId, String signature);
    public synchronized native void setGoogleAccountName(String accountName);
    public synchronized native void loadOpenSSL();
    public synchronized native boolean verifyDeveloperPayload(Purchase p);
    public synchronized native String generateDeveloperPayload(String productId);

    /**
     * Passes the message, key and last-part flag on unchanged to DS.
     */
    public void InterfaceMessage(String msg, String key, int isLast){
       DS.InterfaceMessage(msg, key, isLast);
    }

    /**
     * operation goes unchanged to the account picker; startQueryingInventory makes the same call
     * with INVENTORY_REQUEST.
     */
    public void showAuthentificationDialog(int operation){
        MainActivity.showAccountPicker(operation);
    }

    public void startQueryingInventory(){
        MainActivity.showAccountPicker(MotordataELM.INVENTORY_REQUEST);
    }

    public void startQueryingPrices(int operation){
        Log.d(TAG,"startQueryingPrices");
        MainActivity.getPrices(operation);
    }

    /**
     * Returns the path of an app-private directory, which getDir creates if it does not exist yet.
     */
    public String getIntMotordataStorageDirectory(){
        return MainActivity.getApplicationContext().getDir("Motordata", Context.MODE_PRIVATE).getPath();
    }

    /**
     * Returns an empty string instead of null when external storage is not mounted or the lookup
     * throws, so callers test for an empty result.
     */
    public String getExtMotordataStorageDirectory(){
        String externalDir = null;
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                externalDir = Environment.getExternalStoragePublicDirectory("Motordata").getPath();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        if(externalDir == null) externalDir = "";
        Log.d(TAG, "... Путь к внешнему хранилищу: " + externalDir + " ...");
        return externalDir;
    }

    /**
     * Returns 1 when write access is available and 0 when it is not. Below API 23 the permission
     * is granted at install time, so 1 is returned without a check.
     */
    public int getStorageAccessStatus(){
        int result = 1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            int write_permission = ContextCompat.checkSelfPermission(MainActivity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (write_permission != PackageManager.PERMISSION_GRANTED) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * On a write error it closes the link and reconnects once; the bytes are not written again and
     * the reconnect result is discarded.
     */
    public void WriteFile(byte[] msgBuffer){
        String s = new String(msgBuffer);
        String[] str = new String[1];

        Log.d(TAG, "...Данные для отправки: " + s + "...");

        try {
            outStream.write(msgBuffer);
        } catch (IOException e) {
            Log.d(TAG, "...Ошибка отправки данных: " + e.getMessage() + "...");
            btDisconnect();
            btConnect(str);
        }
    }

    /**
     * Collects bytes into buffer until the '>' prompt arrives, the buffer fills, the stream ends
     * or fails, or time milliseconds pass without new data. Every successful read restarts that
     * timer. Returns the byte count, which includes the '>' when one was found.
     */
    public int ReadFile(int time, byte[] buffer){
        int cnt = 0;
        int bytes = 0;
        long MaxTime = time;
        String[] str = new String[1];
        long FinishedTime = SystemClock.elapsedRealtime() + MaxTime;

        // Polls availability and sleeps 10 ms when nothing is waiting, instead of blocking in
        // read, so the deadline is enforced even when no data arrives.
        while(SystemClock.elapsedRealtime() < FinishedTime){
            try {
                cnt = inBuf.available();
                Log.d(TAG, "...Приём: cnt = " + cnt + ", RealTime = " + SystemClock.elapsedRealtime() + ", FinishedTime = " + FinishedTime);
            } catch (IOException e) {
                e.printStackTrace();
                // On a failed availability check, cnt keeps its last value, so the loop may try to
                // read again using the streams from the reconnect. The failed stream is closed
                // first, which closes its socket before the reconnect replaces it.
                try { inBuf.close(); } catch (IOException e1) {}
                btConnect(str);
            }
            if(cnt > 0){
                // Each read is capped to the free space; a full buffer ends the loop and returns
                // what was read without a prompt.
                int space = buffer.length - bytes;
                if(space <= 0) break;
                if(cnt > space) cnt = space;
                try {
                    int ret = inBuf.read(buffer,bytes,cnt);
                    if(ret >= 0){
                        // bytes is moved to the index of the last byte just read so that byte can
                        // be tested, then incremented back to a count. Three bytes read from 0
                        // test index 2 and leave bytes at 3; a following read of 3 ending in '>'
                        // tests index 5 and returns 6.
                        bytes = bytes + (ret - 1);
                        // '>' is the adapter's prompt and marks the end of a response
                        if(buffer[bytes] == '>'){
                            bytes++;
                            Log.d(TAG, "...Считано " + bytes + " байт");
                            return bytes;
                        } else {
                            bytes++;
                            FinishedTime = SystemClock.elapsedRealtime() + MaxTime;
                        }
                    }
                    else break;
                } catch (IOException e) {
                    break;
                }
            }
            else{
                SystemClock.sleep(10);
            }
        }
        Log.d(TAG, "... Неполное сообщение. Считано " + bytes + " байт.");
        return bytes;
    }

}
