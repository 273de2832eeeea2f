/*
 * Connects the app to a remote interface device over Bluetooth RFCOMM or a TCP socket, and
 * declares the native methods backed by the libraries loaded in the static block. connectionType
 * selects the transport. btConnect checks the adapter flags that checkBTState and getBTState
 * refresh, then opens the link and stores inStream, outStream and inBuf for WriteFile and
 * ReadFile. ReadFile collects a reply until a '>' byte or an idle timeout, and both I/O methods
 * call btConnect again when the stream fails. DS must be assigned before the adapter and
 * connection methods run, and MainActivity before the account, pricing and storage calls.
 */
package com.cyderix.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.cyderix.hybrid.Purchase;

import java.io.BufferedInputStream;
import java.io.File;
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
 
    // Loads the native libraries when the class is initialized.
	
	static{
		// The native methods declared near the end of the class are resolved from these libraries,
		// so none of them can be called before this block has run.
		System.loadLibrary("ssl");
		System.loadLibrary("crypto");
		System.loadLibrary("sqlite3");
	    System.loadLibrary("MDCore");
	}
	
	/**
	 * Static, so every instance shares it; it must be set before showAuthentificationDialog,
	 * startQueryingInventory, startQueryingPrices or getIntMotordataStorageDirectory is called, or
	 * they throw NullPointerException.
	 */
	public static MotordataELM MainActivity = null;

	/**
	 * Read by btConnect, which returns true at once while it is set, and by btDisconnect, which
	 * waits for it to become false; nothing in this class assigns it.
	 */
	public static boolean deviceConnection = false;
	public static boolean interfaceState = false;
	/**
	 * Cached adapter flags that btConnect checks instead of asking the adapter, so checkBTState or
	 * getBTState must run first to keep them current.
	 */
	public static boolean btAdapterState = false;
	public static boolean wifiAdapterState = false;
	public static boolean autoConnect = false;
	
	/**
	 * getBTState and btConnect call methods on it when connectionType is 2, so it must be assigned
	 * before Wi-Fi mode is used.
	 */
	public static WifiManager wifiManager = null;
	public static WifiP2pManager.Channel wifiChannel = null;
	
	/**
	 * Non-final, so code elsewhere may reassign these texts; the connection messages here end up
	 * in str[0] from btConnect or in the toast from checkBTState.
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
	 * Receives toasts, enable requests and forwarded interface messages; it must be assigned
	 * before checkBTState or InterfaceMessage is called.
	 */
	public DataService DS;
	
	private final String	 	TAG = "service.toyota";

	public BluetoothDevice 	 	device = null;
	public BluetoothSocket		btSocket = null;
	public BluetoothAdapter		btAdapter = null;
	/**
	 * Refreshed from the bonded devices by getBTDeviceCount and getBTDeviceList each time either
	 * one runs.
	 */
	private Set<BluetoothDevice> deviceSet;
	
	public Socket 				wifiSocket = null;
	public int					connectionType = 1; 		// 1 - BT, 2 - Wi-Fi
	public String				ipAddress = "192.168.0.10"; // 10 - !!! может изменится
	public int					wifiPort = 35000;			// порт !!! может изменится
	public InputStream 			inStream;
	public OutputStream 		outStream;
	public BufferedInputStream 	inBuf;
	
	/**
	 * Filled by peerListListener and read by wifiConnect.
	 */
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	
	/**
	 * Passed to createRfcommSocketToServiceRecord in btConnect1.
	 */
	private final UUID	MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	public void destroy() {
		try {
			this.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
		
	public MotordataCore(){
	}
	
	public void checkBTState(boolean bConnect)
	{
		// A null adapter only produces the toast; both flags stay unchanged.
		if(btAdapter == null) { 
			DS.toastMessage(FATAL_ERROR, BLUETOOTH_IS_NOT_SUPPORTED, Gravity.CENTER, Toast.LENGTH_SHORT);
		} 
		else {
			if (btAdapter.isEnabled()) {
				btAdapterState = true;
				Log.d(TAG, "...Bluetooth включен...");
			} 
			else {
	    	    //Prompt user to turn on Bluetooth
				btAdapterState = false;
				// autoConnect is written only on this branch, so when the adapter is already on it
				// keeps whatever value it had before.
				autoConnect = bConnect;
	    	    DS.btAdapterRequestEnable();	
	    	} 
		}
	}
	
	public String getBTState()
	{
		// Stays "Unknown" when connectionType is neither 1 nor 2; in the Bluetooth branch a null
		// adapter reports "Disabled" and leaves btAdapterState untouched.
		String state = "Unknown";
		
		if(connectionType == 1) {
			if(btAdapter == null) state = "Disabled";
			else if (btAdapter.isEnabled()) {state = "On"; btAdapterState = true;}
		    else {state = "Off"; btAdapterState = false;}
		}
		else if(connectionType == 2) {
			if (wifiManager.isWifiEnabled()) {state = "On"; wifiAdapterState = true;}
		    else {state = "Off"; wifiAdapterState = false;}
		}
		return state;
	}
	
	public void deviceChange(String address)
	{
		// The current link is closed before device changes, so an open socket never belongs to a
		// device other than the selected one.
		btDisconnect(); 
		if(btAdapter != null)
		{
			// getRemoteDevice only builds a handle from the address and does not connect;
			// btConnect does that later.
			device = btAdapter.getRemoteDevice(address);
			Log.d(TAG, "... Функция deviceChange, адрес устройства - " + address + " ...");
		}
	}
	
	public int getBTDeviceCount()
	{
		if(btAdapter == null) return 0;
		// Calling this closes any open connection as a side effect.
		btDisconnect();
		deviceSet = btAdapter.getBondedDevices();
		return deviceSet.size();
	}
	
	public void getBTDeviceList(String[] devNames)
	{
		// Each bonded device takes two slots, name then address, so devNames needs at least twice
		// the bonded count: with 3 devices, indexes 0 to 5 are written, and device 2's name lands
		// at 4 and its address at 5.
		if(btAdapter != null) 
		{
		    deviceSet = btAdapter.getBondedDevices();
			int i=0;
		    for (BluetoothDevice d : deviceSet) {
		    	devNames[i] = d.getName(); i++;
		        devNames[i] = d.getAddress(); i++;
		    }
		 }
	}
	
	/**
	 * str is an out-parameter of at least one element: str[0] receives a message that explains the
	 * result, and the connection itself goes into the shared socket and stream fields.
	 */
	public boolean btConnect(String[] str)  
	{  
		boolean connection = false;
		if(connectionType == 1)
		{
			if(!btAdapterState) {
				str[0] = BLUETOOTH_ADAPTER_IS_SWITCHED_OFF;
				Log.d(TAG, "... Отмена соединения - bluetooth адаптер выключен ...");
				Log.d(TAG, "... str = " + str + " ...");
				return connection;
			}
			if(device == null) {
				str[0] = REMOTE_DEVICE_IS_NOT_CHOSEN;
				Log.d(TAG, "... Отмена соединения - удалённое устройство не выбрано ...");
				return connection;
			}
			// The success text is written before any attempt; every failing path below overwrites
			// it.
			str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;
			if(deviceConnection) return true;
	    
			// Discovery is cancelled before connecting because an ongoing Bluetooth scan slows
			// RFCOMM connection attempts.
			btAdapter.cancelDiscovery();

			// Up to three attempts: one through the service-record socket, then two reflective
			// channel-1 sockets, each after a 1 s pause, so a failing device holds this call for
			// at least 2 s.
			connection = btConnect1();
			if(!connection) {SystemClock.sleep(1000); connection = btConnect2();}   // ожидание 1 секунда, если не удалось
			if(!connection) {SystemClock.sleep(1000); connection = btConnect2();}
		
			if(!connection) {
				str[0] = REMOTE_DEVICE + " " + device.getName() + "   (" + device.getAddress() + ") " + CAN_NOT_BE_OPENED;
				return connection;
			}
	    
			try {
				inStream = btSocket.getInputStream();
				outStream = btSocket.getOutputStream();
				inBuf = new BufferedInputStream(inStream);
			} catch (IOException e) {
				str[0] = COMMUNICATION_ERROR;
				return false;
			} 
		}
		else if(connectionType == 2)
		{
			if(!wifiAdapterState) {
				str[0] = WIFI_ADAPTER_IS_SWITCHED_OFF;
				Log.d(TAG, "... Отмена соединения - Wi-Fi адаптер выключен ...");
				Log.d(TAG, "... str = " + str + " ...");
				return connection;
			}
			WifiInfo info = wifiManager.getConnectionInfo ();
			// WifiInfo reports network id -1 when the device is not on a configured network, so no
			// socket attempt is made in that case.
			if(info.getNetworkId() == -1) { 
				str[0] = NETWORK_CONNECTION_IS_NOT_AVAILABLE;
				return false;
			}
			connection = wifiInitSocket();
			if(!connection) {
				str[0] = NETWORK_CONNECTION_ERROR + " " + info.getSSID();
				return false;
			}
			str[0] = CONNECTION_TO_INTERFACE_ESTABLISHED;
			try {
				inStream = wifiSocket.getInputStream();
				outStream = wifiSocket.getOutputStream();
				inBuf = new BufferedInputStream(inStream);
			} catch (IOException e) {
				str[0] = COMMUNICATION_ERROR;
				return false;
			}
		}
		return connection;
	} 
	
	/**
	 * Opens an RFCOMM socket that looks up MY_UUID on the remote device; a failed connect closes
	 * the socket and returns false so btConnect can fall back to btConnect2.
	 */
	public boolean btConnect1()  
	{  
		boolean connection = false;
		Log.d(TAG, "... Первая попытка. Функция btConnect() - начало соединения ...");
		Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");
		try {  
	    	btSocket = device.createRfcommSocketToServiceRecord(MY_UUID);  
	    	Log.d(TAG, "...Функция createRfcommSocketToServiceRecord отработала ...");
	        } catch (IOException e) {
	    		Log.d(TAG, "...Ошибка в функции createRfcommSocketToServiceRecord: " + e.getMessage() + " ...");
				return false;
			}  
	    try {  
	    		btSocket.connect();
	    		Log.d(TAG, "...Соединение установлено и готово к передачи данных...");
	    		connection = true;
	        } catch (IOException e) {  
	        	e.printStackTrace();
	        	Log.d(TAG, "...Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
	        	Log.d(TAG, "...Переменная connection: " + connection + " ...");
	        	try {  
	        		btSocket.close();  
	        	} catch (IOException e2) {  
	        		e2.printStackTrace();  
	        		Log.d(TAG, "... Ошибка в функции btSocket.close(): " + e2.getMessage() + " ...");
	        	}  
	        }
	    Log.d(TAG, "...Переменная connection: " + connection + " ...");
	    return connection;
	 } 	
	
	/**
	 * Calls the createRfcommSocket method through reflection, opening RFCOMM channel 1 directly
	 * without a service lookup; every reflection or connect exception leaves connection false.
	 */
	public boolean btConnect2()  
	{  
		boolean connection = false;
		Log.d(TAG, "... Вторая попытка. Функция btConnect() - начало соединения ...");
		Log.d(TAG, "... Удалённое устройство: " + device.getName() + "   (" + device.getAddress() + ") ...");
		
		Method m;
		try {
			m = device.getClass().getMethod("createRfcommSocket", int.class);
			btSocket = (BluetoothSocket)m.invoke(device, 1);
			btSocket.connect();
			connection = true;
			Log.d(TAG, "... Соединение установлено и готово к передачи данных ...");
		} catch (IOException e) {  
	        	e.printStackTrace();
	        	Log.d(TAG, "... Ошибка в функции btSocket.connect(): " + e.getMessage() + " ...");
	        	try {  
	        		btSocket.close();  
	        	} catch (IOException e2) {  
	        		e2.printStackTrace();  
	        		Log.d(TAG, "... Ошибка в функции btSocket.close(): " + e2.getMessage() + " ...");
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
	
	public void btDisconnect()
	{
		// Only the socket of the current connectionType is closed, so switching the type with
		// changeConnectionSettings before disconnecting leaves the other socket open.
		if(connectionType == 1)
		{
			if (btSocket != null){
				try {
					// After closing, this call returns only once deviceConnection reads false,
					// polling every 100 ms, so some other code has to clear that flag or the
					// caller stays blocked.
					btSocket.close();
					while(deviceConnection) SystemClock.sleep(100); // ожидание 100 мс.
				} catch (IOException e) {}
			}
		}
		else if(connectionType == 2)
		{
			if (wifiSocket != null){
				try {
					wifiSocket.close();
				} catch (IOException e) {}
			}
		}
		Log.d(TAG, "...Функция btDisconnect ...");
	}
	
	public void wifiConnect()
	{
		// Requires peers to hold at least one entry, as filled by peerListListener; otherwise
		// get(0) throws IndexOutOfBoundsException.
		WifiP2pDevice device = peers.get(0);
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
	}
	
	/**
	 * Makes up to 10 attempts with a fresh socket each time, each connect limited to 1000 ms, with
	 * no pause between them; a refused connection fails quickly, while a silent host can take
	 * about 10 s in total.
	 */
	public boolean wifiInitSocket()
	{
		boolean connectionState = false;
		int count = 0;
		int timeout = 1000; 
		InetSocketAddress socketaddr = new InetSocketAddress(ipAddress, this.wifiPort);
		do {
			try {
				wifiSocket = new Socket();
				// Binding to null picks an ephemeral local port and any local address before
				// connecting.
				wifiSocket.bind (null);
				wifiSocket.connect (socketaddr, timeout);
				connectionState = wifiSocket.isConnected(); 
			} catch (IOException e) {
				Log.d(TAG, "... Сокет не был создан ...");
	    		Log.d(TAG, "... Ошибка в функции wifiInitSocket: " + e.getMessage() + " ...");
				try {
					wifiSocket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
					}
			}
			count++;
		} while (!connectionState && count < 10); // При ошибке соединения делаем еще 9 попыток или до удачного соединения
		return connectionState;
	}

	/**
	 * A Wi-Fi address is split as host:port: "host:4000" sets ipAddress to "host" and wifiPort to
	 * 4000, while an address without a colon keeps the previous port; a non-numeric port throws
	 * NumberFormatException, and type 1 ignores the address.
	 */
	public void changeConnectionSettings(int type, String address)
	{
		connectionType = type;
    	if(connectionType == 2) {
    		String[] ip = address.split(":");
    		ipAddress = ip[0];
    		if(ip.length > 1) wifiPort = Integer.parseInt(ip[1]);
    	}    	
	}
	
	public WifiP2pManager.PeerListListener peerListListener = new WifiP2pManager.PeerListListener() {

        @Override
        public void onPeersAvailable(WifiP2pDeviceList peerList) {

            Collection<WifiP2pDevice> devices = peerList.getDeviceList();
            // Compares the framework collection with the list, and when they differ the list is
            // replaced with a copy of the new peers.
            if (!devices.equals(peers)) {
            	peers.clear();
            	peers.addAll(devices);
            }
            
            if (peers.size() == 0) {
            	Log.d(TAG, "No WiFi devices found");
                return;
            }
        }
    };
    
	public void discoverPeers()
	{
	}

	private WifiP2pManager.ActionListener actionListener = new WifiP2pManager.ActionListener() {

        @Override
        public void onFailure(int reason) {
        }

        @Override
        public void onSuccess() {
        }
    };
    
    public WifiP2pManager.ConnectionInfoListener connectionListener = new WifiP2pManager.ConnectionInfoListener() {

    	    	
        @Override
        public void onConnectionInfoAvailable(WifiP2pInfo info) {

            if (info.groupFormed && info.isGroupOwner) {
            } else if (info.groupFormed) {
            }
        }
    };
    

    
    
	public synchronized native void InterfaceMsgReceiver(String InterfaceMessage);
	public synchronized native boolean verifyPurchase(String signedData, String signature);
	public synchronized native String generateDeveloperPayload(String sku);
	public synchronized native boolean verifyDeveloperPayload(Purchase purchase);
	public synchronized native void InitCoreThread(Context context, Context applicationContext);
	public synchronized native void setGoogleAccountName(String value);
	public synchronized native void loadOpenSSL();
	
	
	/**
	 * Passes an interface message straight to DS, with key and isLastPart unchanged.
	 */
	public void InterfaceMessage(String str, String key, int isLastPart)
	{
		DS.InterfaceMessage(str, key, isLastPart);
	}
	
	// запрос на отображение списка аккаунтов
	public void showAuthentificationDialog(int RequestCode){ 
			MainActivity.showAccountPicker(RequestCode);
	}

	public void startQueryingInventory()
	{
		MainActivity.showAccountPicker(MotordataELM.INVENTORY_REQUEST);
	}
	
	public void startQueryingPrices(int operation)
	{
		Log.d(TAG, "startQueryingPrices");
		MainActivity.getPrices(operation);
	}
	
	public String getIntMotordataStorageDirectory() {
		// getDir creates the private directory if it does not exist yet, so the returned path
		// always names an existing directory.
		File dir = MainActivity.getApplicationContext().getDir("Motordata", Context.MODE_PRIVATE);
		return dir.getPath();
		}
	
	/**
	 * Returns an empty string when external storage is not mounted or the lookup throws, so
	 * callers must handle "" rather than null.
	 */
	public String getExtMotordataStorageDirectory() {
		File f = null;
		
		try{
			if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			f = Environment.getExternalStoragePublicDirectory("Motordata");	
			}
		catch (Exception e){
			e.printStackTrace(); 
			}
		String dir = "";
		if (f != null)
			dir = f.getPath();
		Log.d(TAG, "... Путь к внешнему хранилищу: " + dir + " ...");
		return dir;
		}
		
	/**
	 * Sends the whole buffer on the shared outStream; on failure it closes and reopens the link,
	 * but the buffer is not written again and btConnect's message in s is dropped.
	 */
	public void WriteFile(byte[] buffer) {
		String str = new String(buffer);
		String[] s = new String[1];
		Log.d(TAG, "...Данные для отправки: " + str + "...");
		try {
			outStream.write(buffer);
		} catch (IOException e) {
			Log.d(TAG, "...Ошибка отправки данных: " + e.getMessage() + "...");
			btDisconnect();
			btConnect(s);
		}
	}
	
	/**
	 * Fills ReadChars until a byte equal to '>' arrives and returns the byte count including it;
	 * TimeOut is an idle limit in milliseconds that restarts whenever data arrives, and an
	 * incomplete count is returned on timeout, a full buffer, end of stream or a read error.
	 */
	public int ReadFile(int TimeOut, byte[] ReadChars){
		long FinishedTime = SystemClock.elapsedRealtime() + TimeOut;
		int cnt = 0;
		int ReadByte = 0;
		int tempByte = 0;
		String[] s = new String[1];
			while (SystemClock.elapsedRealtime() < FinishedTime) {
				try {
					cnt = inBuf.available();
					Log.d(TAG, "...Приём: cnt = " + cnt + ", RealTime = " + SystemClock.elapsedRealtime() + ", FinishedTime = " + FinishedTime);
					} catch (IOException e) {
						e.printStackTrace();
						// If available() fails, a reconnect is attempted, and the loop keeps using
						// cnt from the previous pass. The failed stream is closed first, which
						// closes its socket before the reconnect replaces it.
						try { inBuf.close(); } catch (IOException e1) {}
						btConnect(s);
						}
				// When nothing is waiting, the loop sleeps 10 ms instead of blocking in read, so
				// the deadline check keeps running.
				if(cnt > 0)
					try {
						int space = ReadChars.length - ReadByte;
						if (space <= 0) break;
						tempByte = inBuf.read(ReadChars, ReadByte, Math.min(cnt, space));
						if (tempByte < 0) break; 	
						// ReadByte is moved onto the last byte just read so that the terminator
						// can be tested: reading "OK>" into an empty buffer gives 0 + 3 - 1 = 2,
						// ReadChars[2] is '>', and 3 is returned.
						ReadByte = ReadByte + tempByte - 1;
						if (ReadChars[ReadByte] == '>') {
							ReadByte = ReadByte + 1;
							Log.d(TAG, "...Считано " + ReadByte + " байт");
							return ReadByte;
							}
						else {
							// No terminator yet: ReadByte moves back to the next free slot, and
							// the deadline is pushed out by TimeOut from now.
							ReadByte ++;
							FinishedTime = SystemClock.elapsedRealtime() + TimeOut;
							}
						} catch (IOException e) { break; }
				else SystemClock.sleep(10);
				}
			Log.d(TAG, "... Неполное сообщение. Считано " + ReadByte + " байт.");
			return ReadByte;
	}
}
