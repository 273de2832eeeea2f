/*
 * Passes messages between the interface and MotordataCore. Data intents from the interface are
 * handed to the core as strings, and InterfaceMessage turns the core's output back into
 * broadcasts. The first instance creates the one shared core, gives it this service and the
 * default Bluetooth adapter, and starts its thread; later instances reuse that core. The service
 * also shows and cancels two status-bar notifications: one opens MotordataELM, and one broadcasts
 * a request to show the plugins page. It can also ask the user to enable Bluetooth through
 * MotordataCore.MainActivity.
 */
package com.cyderix.hybrid;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class DataService extends IntentService {
    public static final String ACTION_MOTORDATA_INTERFACE_DATA = "com.motordatahybrid.interface.data";
    public static final String ACTION_MOTORDATA_SERVICE_DATA = "com.motordatahybrid.service.data";

    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "defnotifchnl";

    public static final String ACTION_PURCHASE = "purchase";

    public static int PluginIndex; //Индекс приобретаемой версии
    public static String PluginName; //Наименование приобретаемой версии 

    public static final String EXTRA_STRING = "extra.string";

    public static final int ID_NOTIFY = 101;  //ID нотификации (статусной строки)
    public static final int ID_PURCHASE_NOTIFY = 102;  //ID нотификации для покупки

    public static MotordataCore MDCore; //Основной класс для работы с Pascal-частью
    /**
     * Static, so the core built by the first onCreate stays in use for every later instance in the
     * same process.
     */
    public static int loadCnr = 0;

    /**
     * Set only by the two show methods. createNotificationChannel and both hide methods read it,
     * so a show method must run before them.
     */
    public static NotificationManager manager = null;

    private final String TAG = "service.motordataobd";

    public DataService() {
        super("Data");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Only the first creation builds the core, because the count is only ever increased here.
        if(loadCnr == 0)
        {
            // The service and adapter are stored on the core before InitCoreThread is called, so
            // they are already set when its thread starts.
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

        // Only interface data intents are forwarded. If the string extra is absent, getStringExtra
        // returns null and that null is passed on unchanged.
        if(ACTION_MOTORDATA_INTERFACE_DATA.equals(action)) {
            String msg = intent.getStringExtra(EXTRA_STRING);
            Log.d(TAG , "...Строка из Интерфейса: " + msg + "...");

            MDCore.InterfaceMsgReceiver(msg);
        }
    }

    /**
     * Shows one toast reading "title - msg", for example "Link - lost", for the Toast duration
     * given.
     */
    public void toastMessage(String title,String msg,int pos,int duration)
    {
        Toast toast=Toast.makeText(getBaseContext(),title + " - " + msg,duration);
        toast.show();
    }

    /**
     * Registers a low-importance channel with lights, vibration and badge turned off. The caller
     * must have set manager before calling this.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notifications";
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(DEFAULT_NOTIFICATION_CHANNEL_ID, name, importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setShowBadge(false);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            manager.createNotificationChannel(mChannel);
        }
    }

    public void showStatusBarNotification(String ticker, String title, String text, int state) {
        // Fetched on every call so that manager is set before createNotificationChannel and notify
        // use it.
        manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel();

        Notification.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android Oreo - (API >= 26) :  we wanna create a channel and specify it in the Notification Builder
            builder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(android.R.drawable.ic_notification_overlay);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);

        Intent intent = new Intent(this, MotordataELM.class);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call and
        // updates it in place instead of creating another.
        PendingIntent pendIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(pendIntent);

        // Posting again under ID_NOTIFY replaces the earlier status notification rather than
        // adding a second one.
        manager.notify(ID_NOTIFY, builder.getNotification());

        Log.d(TAG, title + " " + text + "... showStatusBarNotification ...");
    }

    /**
     * Works only after a show method has set manager.
     */
    public void hideStatusBarNotification() {
        manager.cancel(ID_NOTIFY);
    }

    /**
     * Posts the purchase notification under ID_PURCHASE_NOTIFY. Tapping it broadcasts
     * ACTION_MOTORDATA_SERVICE_DATA carrying a showPage command, and state is recorded as the
     * chosen plugin.
     */
    public void showPurchaseNotification(String ticker, String title, String text, int state) {
        manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String msg = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();

        // Builds a JSON object whose Name is showPage and whose Params hold sysname Plugins. If a
        // put throws, msg stays null and the broadcast extra is null.
        try {
            jParams.put("sysname", "Plugins");
            jString.put("Name", "showPage");
            jString.put("Params", jParams);
            msg = jString.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);
        intent.putExtra(EXTRA_STRING, msg);

        // FLAG_IMMUTABLE means the extra built above is what the system sends when the
        // notification is tapped.
        PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0,
                intent, PendingIntent.FLAG_IMMUTABLE);

        createNotificationChannel();

        Notification.Builder builder;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Android Oreo - (API >= 26) :  we wanna create a channel and specify it in the Notification Builder
            builder = new Notification.Builder(this, DEFAULT_NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }

        builder.setSmallIcon(android.R.drawable.ic_notification_overlay);

        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendIntent);

        // An unlisted state, for example 5, leaves PluginName at its previous value, while
        // PluginIndex still becomes 5.
        switch (state) {
            case 0: PluginName = "Toyota"; break;
            case 1: PluginName = "ToyotaHybrid"; break;
            case 2: PluginName = "Nissan"; break;
            case 3: PluginName = "Honda"; break;
            case 4: PluginName = "Subaru"; break;
            case 36: PluginName = "Mitsubishi"; break;
            case 49: PluginName = "Renault"; break;
            case 50: PluginName = "BMW"; break;
        }
        PluginIndex = state;

        manager.notify(ID_PURCHASE_NOTIFY, builder.getNotification());

        Log.d(TAG , "... showPurchaseNotification ...");
    }

    public void hidePurchaseNotification() {
        manager.cancel(ID_PURCHASE_NOTIFY);
    }

    /**
     * Shows the system prompt to turn Bluetooth on. The result comes back to
     * MotordataCore.MainActivity under ENABLE_BT_REQUEST_CODE.
     */
    public void btAdapterRequestEnable() {
        Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        enableBTIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // MotordataCore.MainActivity must be set beforehand.
        MotordataCore.MainActivity.startActivityForResult(enableBTIntent, MotordataELM.ENABLE_BT_REQUEST_CODE);
    }

    /**
     * Broadcasts one message from the core under ACTION_MOTORDATA_SERVICE_DATA so the interface
     * can receive it.
     */
    public void InterfaceMessage(String msg, String Key, int isLast) {
        Log.d(TAG, "...Сообщение из Pascal части: " + msg + "...");
        Log.d(TAG, "...Сообщение из Pascal части: " + Key + "...");

        Intent intent = new Intent(ACTION_MOTORDATA_SERVICE_DATA);

        // A non-blank Key marks the message as one part of a longer one. The receiver gets the
        // key, a parts flag and isLastPart, which is true for any non-zero isLast: 2 gives true, 0
        // gives false. A null or blank key sends msg alone.
        if (Key != null && !Key.trim().isEmpty()) {
            Log.d(TAG, "...Сообщение из Pascal части: Key<>");
            intent.putExtra("extra.intentHasBeenSentInParts", true);

            boolean isLastPart = isLast != 0;
            intent.putExtra("extra.isLastPart", isLastPart);
            intent.putExtra("extra.key", Key);
        }

        intent.putExtra(EXTRA_STRING, msg);

        sendBroadcast(intent);
    }
}
