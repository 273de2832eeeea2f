/*
 * Holds the shared MotordataCore and connects it to the rest of the app. The first instance
 * created builds the core, hands it this service and the default Bluetooth adapter, and starts its
 * thread; each interface-data intent is then passed to the core as a JSON string. The public
 * methods show toasts and status or purchase notifications, ask the user to enable Bluetooth, and
 * broadcast replies under the service-data action, optionally marked as keyed parts. Static fields
 * keep the core, the notification manager and the chosen plugin across instances.
 */
package com.cyderix.obd;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DataService extends IntentService {
		
	private final String TAG = "service.toyota";
    public static final int ID_NOTIFY = 101;
    public static final int ID_PURCHASE_NOTIFY = 102;
    public static final String ACTION_PURCHASE = "purchase";
	
	public static final String ACTION_MOTORDATA_INTERFACE_DATA = "com.cyderix.interface.data";
	public static final String ACTION_MOTORDATA_SERVICE_DATA = "com.cyderix.service.data";

    /**
     * Set by showPurchaseNotification: PluginIndex always takes the given ID, while PluginName
     * changes only for IDs 0 to 4.
     */
    public static int PluginIndex = 0;
	public static String PluginName;

	/**
	 * Counts onCreate calls in the process; only the call that sees 0 builds the core, so later
	 * instances reuse MDCore.
	 */
	public static int loadCnr = 0;
	
	public static final String EXTRA_STRING = "extra.string";
	/**
	 * Assigned by both show methods; the hide methods use it, so a show method must have run
	 * first.
	 */
	public static NotificationManager manager = null;
	
	public static MotordataCore MDCore = null;
	
	public DataService() {

			super("Data");
		} 

	@Override
	public void onCreate() {
		super.onCreate();

		// The core is created only once for all service instances
		if(loadCnr == 0)	
		{
			// Because MDCore is static, its DS keeps pointing at this first instance even after
			// later instances are created.
			MDCore = new MotordataCore();
			MDCore.DS = this;
			MDCore.btAdapter = BluetoothAdapter.getDefaultAdapter();
			MDCore.InitCoreThread(getApplicationContext(), this);			
		}
		loadCnr++;		    		
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();

        if(ACTION_MOTORDATA_INTERFACE_DATA.equals(action))
		{

			String msg = intent.getStringExtra(EXTRA_STRING);

			Log.d(TAG, "...Строка из Интерфейса: " + msg + "...");
			
			// MDCore is set here, since onCreate runs before onHandleIntent and the first onCreate
			// creates it.
			MDCore.InterfaceMsgReceiver(msg);
			
		}
    }

    public void toastMessage(String resultTitle, String message, int pos, int duration)
    {
        // The text joins title and message, e.g. "Error" and "timeout" give "Error - timeout";
        // duration goes straight to Toast.
        Toast t = Toast.makeText(
                this.getBaseContext(),
                resultTitle + " - " + message,
                duration);

        t.show();
	}
	
	public void showStatusBarNotification(String tickerText, String resultTitle, String numOfBytes, int bytes)
	{
		// Stored in the static field so hideStatusBarNotification can cancel through it later.
		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Notification.Builder notification = new Notification.Builder(this);
		notification.setSmallIcon(android.R.drawable.ic_notification_overlay);
		notification.setContentTitle(resultTitle);
		notification.setContentText(numOfBytes);

		notification.setAutoCancel(true);

		// Tapping opens MotordataELM; FLAG_UPDATE_CURRENT makes an existing pending intent with
		// request code 0 take this intent's extras.
		Intent intent = new Intent(this, MotordataELM.class);  
	    PendingIntent pendIntent =  PendingIntent.getActivity(getApplicationContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setContentIntent(pendIntent);
	    
		// The fixed ID makes each call replace the previous status notification rather than add
		// one.
		manager.notify(ID_NOTIFY, notification.getNotification());
		
		Log.d(TAG, resultTitle + " " + numOfBytes + "... showStatusBarNotification ...");
		
	}
	
	public void hideStatusBarNotification()
	{		
		// Cancels only the status notification, leaving the purchase one.
		manager.cancel(ID_NOTIFY);
	}
	
	@SuppressWarnings("deprecation")
	public void showPurchaseNotification(String tickerText, String contentTitle, String contentText, int PluginID)
	{

		manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		String json = null;
		JSONObject jString = new JSONObject();
		
		JSONObject jParams = new JSONObject();
		
		try{
			jParams.put("sysname", "Plugins");

			jString.put("Name", "showPage");
			jString.put("Params", jParams);
								
			// The result is {"Name":"showPage","Params":{"sysname":"Plugins"}}.
			json = jString.toString();
				
			} catch (JSONException e) {
				e.printStackTrace();
				}

		Intent purchaseIntent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);
		purchaseIntent.putExtra(EXTRA_STRING, json);
		// Tapping the notification broadcasts this JSON under the service-data action, the same
		// action InterfaceMessage sends on; FLAG_IMMUTABLE keeps its extras as built.
		PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(),
                0, purchaseIntent, PendingIntent.FLAG_IMMUTABLE);
		
		NotificationCompat.Builder notification =  new NotificationCompat.Builder(this);		
		Notification notificationActual = notification
		        .setContentIntent(pendIntent)
				.setSmallIcon(android.R.drawable.ic_notification_overlay)
				.setTicker(tickerText)
				.setWhen(System.currentTimeMillis())
		        .setAutoCancel(true)
		        .setContentTitle(contentTitle)
		        .setContentText(contentText)
		        .build();

		// An ID outside 0 to 4 matches no case, so PluginName keeps its earlier value while
		// PluginIndex still takes the new ID.
		switch (PluginID)
		{

			case 0:
				PluginName = "Toyota";
			break;
			case 1:
				PluginName = "ToyotaHybrid";
			break;
			case 2:
				PluginName = "Nissan";
			break;
			case 3:
				PluginName = "Honda";
			break;
			case 4:
				PluginName = "Subaru";
			break;
		}

        PluginIndex = PluginID;
		// Its own ID keeps the purchase notification separate from the status one, so both can
		// show at once.
		manager.notify(ID_PURCHASE_NOTIFY, notificationActual);
		
		Log.d(TAG, "... showPurchaseNotification ...");
		
	}

	public void hidePurchaseNotification()
	{		
		manager.cancel(ID_PURCHASE_NOTIFY);
	}	
	    
    public void btAdapterRequestEnable()
    {
    	
    	Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
    	// NEW_TASK is needed because the activity is started from a service context, not from an
    	// activity.
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	startActivity(intent); 
    	
    }
    
    public void InterfaceMessage(String str, String key, int isLastPart)
    {
    	// Any non-zero value counts as last, e.g. 1 or -1 both give true.
    	boolean isLast = isLastPart != 0;

    	Log.d(TAG, "...Сообщение из Pascal части: " + str + "...");
		Log.d(TAG, "...Сообщение из Pascal части: " + key + "...");

		Intent intent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);

		// A non-empty key means the message is delivered in several parts
		if(key != null && !key.trim().isEmpty())
		{
			Log.d(TAG, "...Сообщение из Pascal части: " + "Key<>" + "");
			// A null or blank key such as "  " skips these extras, so the broadcast carries only
			// extra.string.
			intent.putExtra("extra.intentHasBeenSentInParts", true);
			intent.putExtra("extra.isLastPart", isLast);
			intent.putExtra("extra.key", key);
		}

		intent.putExtra(EXTRA_STRING, str);
		sendBroadcast(intent);

    }

}
