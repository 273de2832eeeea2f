/*
 * Mirrors system Bluetooth and Wi-Fi broadcasts into static flags on MotordataCore. ACL connect
 * and disconnect set deviceConnection, adapter on and off set btAdapterState, and Wi-Fi enabled
 * and disabled set wifiAdapterState. When Bluetooth turns on and autoConnect is true, it builds an
 * InterfaceEnter JSON command and starts DataService with it. Adapter states other than on and off
 * match no case and leave the flags unchanged.
 */
package com.cyderix.obd;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CoreReceiver extends BroadcastReceiver {

	private final String TAG = "CoreReceiver";

	@Override
	 public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();		
	    
		if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
		{
			MotordataCore.deviceConnection = true;
			
			Log.d(TAG, "...ACTION_ACL_CONNECTED: " + MotordataCore.deviceConnection + " ...");

		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
		{
			MotordataCore.deviceConnection = false;
			
			Log.d(TAG, "...ACTION_ACL_DISCONNECTED: " + MotordataCore.deviceConnection + " ...");

		}
		else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
		{
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 1);
			
			switch(state)
			{
				case BluetoothAdapter.STATE_ON:
					
					MotordataCore.btAdapterState = true;
					
					// autoConnect is read at broadcast time, so the command is sent on every
					// switch to STATE_ON while it is true.
					if(MotordataCore.autoConnect) 
					{
						
						String json = null;
						JSONObject jString = new JSONObject();
						JSONObject jParams = new JSONObject();
						
						try{
							
							// Формируем json с именем команды и её параметрами
							
							jString.put("Name", "InterfaceEnter");
							// With empty params the message reads
							// {"Name":"InterfaceEnter","Params":{}}.
							jString.put("Params", jParams);

							json = jString.toString();
							
						} catch (JSONException e) {
							// If building fails, json stays null and the intent below still
							// carries a null extra.
							e.printStackTrace();
							}
						
						Intent CommandIntent = new Intent(context, DataService.class);
						CommandIntent.setAction(DataService.ACTION_MOTORDATA_INTERFACE_DATA);
						CommandIntent.putExtra(DataService.EXTRA_STRING, json);
						// DataService handles this on its worker thread and passes the JSON string
						// to MotordataCore.InterfaceMsgReceiver.
						context.getApplicationContext().startService(CommandIntent);

					}

				break;
				
				case BluetoothAdapter.STATE_OFF:
					
					MotordataCore.btAdapterState = false;
					
				break;										
			}

		}
		else if(WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action))
		{
			// With the -1 default, an intent lacking the extra matches neither case and changes
			// nothing.
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

			switch(state)
			{
				case WifiManager.WIFI_STATE_ENABLED:

					MotordataCore.wifiAdapterState = true;											

				break;
				
				case WifiManager.WIFI_STATE_DISABLED:

					MotordataCore.wifiAdapterState = false;											
					
				break;										
			}

		}
		else if(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION.equals(action))
		{
			if(DataService.MDCore != null)
			{
				if(MotordataCore.wifiManager == null)
				{
				}
				else
				{
				}
			}
		}
		else if(WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
		{
			if(DataService.MDCore != null)
			{				
				if(MotordataCore.wifiManager == null)
				{
				}
				else
				{
				}
			}
		}
	}
}
