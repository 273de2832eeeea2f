/*
 * Hosts the Cordova web interface and wires it to native services: logcat sharing, window hardware
 * acceleration, Wi-Fi lookup and Google Play in-app billing through IabHelper. onCreate chooses
 * one of two paths from the launch intent's action. It either dumps and shares the log and closes,
 * or it loads the web page, publishes this activity and the Wi-Fi manager through static
 * MotordataCore fields, and starts billing setup. Account picks, Bluetooth enabling and purchases
 * all return through onActivityResult, which routes on request code, including the SKU coreIds
 * from SKUConstants. Results reach the web layer as JSON messages of the form
 * {"Name":…,"Params":{…}}, sent to DataService as a broadcast or a service start.
 */
package com.cyderix.hybrid;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.yandex.metrica.Revenue;
import com.yandex.metrica.YandexMetrica;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Currency;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing state lives in mHelper from onCreate until onDestroy, and the billing listeners check it
 * for null because they may fire after it has been disposed.
 */
public class MotordataELM extends CordovaActivity {
    String Msg;
    static final String TAG = "PurchaseActivity";
    /**
     * Set in onCreate to the path of the private "Motordata" directory, so it stays null when the
     * activity is started only to share the log.
     */
    public static String debugDir;
    static final String logcatFileName = "logcat.txt";
    public static String filesDirInternal;
    /**
     * Subfolder of getFilesDir() that holds logcat.txt; clearLogcat and sendLogcatLog both build
     * the path from it.
     */
    static final String logsDir = "Debug";

    /**
     * Copies src into dst through a 1 KB buffer, and FileOutputStream truncates dst first. The
     * nested finally blocks close both streams even when a read or write throws, with the output
     * closed before the input.
     */
    private static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of file, so the loop ends there, and the buffer is
                // rewritten in full or in part on each pass.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Runs on a normal launch and deletes any logcat.txt left from an earlier share, so a stale
     * dump does not stay in the files directory.
     */
    private void clearLogcat(){
       File directory = new File(getFilesDir().getPath() + "/" + logsDir);
       if (directory.exists()) {
          File logcatFile = new File(getFilesDir().getPath()
                + "/"
                + logsDir
                + "/"
                + logcatFileName);
          if (logcatFile.exists()){
             logcatFile.delete();
          }
       }
    }

    /**
     * Dumps the current log to Debug/logcat.txt, then opens a chooser to mail it with the version
     * and device details attached. finishAffinity runs after the try/catch, so the activity task
     * closes even when the dump or the mail intent fails.
     */
    private void sendLogcatLog(){
       try {
          File temporaryDirectory = new File(getFilesDir().getPath() + "/" + logsDir);
          // The log file is written into this folder, so the folder must exist before logcat runs.
          if (!temporaryDirectory.exists()) {
             temporaryDirectory.mkdir();
          }
          File logcatFile = new File(getFilesDir().getPath()
                + "/"
                + logsDir
                + "/"
                + logcatFileName);
          // Removes the previous dump so that the attachment holds only this run's output.
          if (logcatFile.exists()){
             logcatFile.delete();
          }
          // logcat -d prints the buffered log and exits, and -f sends that output to the file.
          Process logcatProcess = Runtime.getRuntime().exec(
                "logcat -d -f" +
                getFilesDir().getPath() + "/" + logsDir + "/" + logcatFileName);
          // Process.waitFor with a timeout exists only from API 26. On older versions the share
          // goes ahead at once, without waiting for logcat to finish writing.
          if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
             logcatProcess.waitFor(3, TimeUnit.SECONDS);
          }

          Intent intentMailLogcat = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
          intentMailLogcat.setType("text/html");
          intentMailLogcat.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "logs@vendor.example" });
          // Starts empty so that the subject still reads "Logcat" if the package lookup fails;
          // otherwise the version is added after a space, as in "Logcat 2.1".
          String versionName = "";
          try {
              versionName = " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
          } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
          }
          intentMailLogcat.putExtra(android.content.Intent.EXTRA_SUBJECT, "Logcat" + versionName);
          // Device, model and product go into the mail body as one JSON text, for example
          // {"DEVICE":…,"MODEL":…,"PRODUCT":…}. A JSON failure leaves the body empty.
          JSONObject o = new JSONObject();
          try {
            o.put("DEVICE",android.os.Build.DEVICE);
            o.put("MODEL",android.os.Build.MODEL);
            o.put("PRODUCT",android.os.Build.PRODUCT);
            intentMailLogcat.putExtra(android.content.Intent.EXTRA_TEXT, o.toString());
          } catch (JSONException e) {
            e.printStackTrace();
          }
          // The attachment is passed as a content URI, not a file path, and it ends in
          // logs/logcat.txt, the same file name written above.
          ArrayList<Uri> logUris = new ArrayList<Uri>();
          logUris.add(Uri.parse("content://com.cyderix.hybrid.fileprovider/logs/logcat.txt"));
          intentMailLogcat.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logUris);
          startActivity(Intent.createChooser(intentMailLogcat, "Send Email"));
       } catch(IOException e){
          e.printStackTrace();
       } catch(InterruptedException e){
          e.printStackTrace();
       }
       // Runs on both the success path and the error path, closing this activity and those below
       // it in the same task.
       finishAffinity();
    }

    /**
     * The sendLogcat action skips all setup below, so mHelper stays null on that path and
     * onDestroy's null check matters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** send logcat log */
        Intent logcatIntent = getIntent();
        // Only this exact action string chooses the log-sharing path; any other action, or none,
        // goes to normal startup.
        if ("com.cyderix.hybrid.intent.action.sendLogcat".equals(logcatIntent.getAction())) {
           sendLogcatLog();
        } else {
           clearLogcat();
          // PACKAGE_NAME is later passed to getSkuDetails, so pricing and revenue reporting depend
          // on this assignment having run.
          PACKAGE_NAME = getApplicationContext().getPackageName();
          Log.d("Create","onCreate");
          //application's internal file directory
          debugDir = getDir("Motordata", MODE_PRIVATE).getPath();
          Log.d(TAG, "...Путь к внутреннему хранилищу: " + debugDir + "...");
          //log's dir
          filesDirInternal =  getFilesDir().getPath();
          Log.d(TAG, "...log files: " + filesDirInternal + "...");

          /*******Apply set the hardware acceleration flag******/
          int currentapiVersion = android.os.Build.VERSION.SDK_INT;
          // Marker files in the app data directory decide the flag. If hardware_accelerated_manual
          // exists, acceleration is turned on only when hardware_accelerated_on also exists.
          // Without the manual file, it is turned on from API 16. For example, API 21 with no
          // marker files gets acceleration.
          if (currentapiVersion >= Build.VERSION_CODES.HONEYCOMB)
          {
              try {
                  String dataDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;
               Log.d("hardwareaccel",dataDir);
               if (new File(dataDir + "/hardware_accelerated_manual").isFile()) //Manual (advanced user control) Enable/Disable
               {
                   Log.d("hardwareaccel","manual");
                   if (new File(dataDir + "/hardware_accelerated_on").isFile()) //Manual Enable
                   {
                       Log.d("hardwareaccel","manual_on");
                       getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                   }
               }
               else  //Automatic Enable/Disable
               {
                   Log.d("hardwareaccel","auto");
                   if (currentapiVersion >= Build.VERSION_CODES.JELLY_BEAN) //Since 4.1 jellybean Auto enable
                   {
                       Log.d("hardwareaccel","auto_on");
                       getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                   }
               }
              } catch (PackageManager.NameNotFoundException e) {
                  Log.w("hardwareaccel", "Error Package name not found ", e);
              }
          }
          /***************************************************/

          String action = getIntent().getAction();
          // A purchase launch loads the page as usual and then broadcasts
          // {"Name":"showPage","Params":{"sysname":"Plugins"}} so the web layer opens its plugins
          // page. If building the JSON fails, the broadcast carries a null message.
          if (DataService.ACTION_PURCHASE.equals(action)) {
              loadUrl(launchUrl);
              String message = null;
              JSONObject jString = new JSONObject();
              JSONObject jParams = new JSONObject();
              try {
                  jParams.put("sysname", "Plugins");
                  jString.put("Name", "showPage");
                  jString.put("Params", jParams);
                  message = jString.toString();
              } catch (JSONException e) {
                  e.printStackTrace();
              }
              //open purchase Plugins interface
              Intent intent = new Intent();
              intent.setAction(DataService.ACTION_MOTORDATA_SERVICE_DATA);
              intent.putExtra(DataService.EXTRA_STRING, message);
              sendBroadcast(intent);
          }
          else {
              loadUrl(launchUrl);
          }
          // Publishes this activity as a static reference so that other classes can reach it, for
          // example to call getPrices or showAccountPicker.
          MotordataCore.MainActivity = this;
          //open interface
          MotordataCore.interfaceState = true;
          Log.d(TAG, "Creating IAB helper.");
          // The helper is created before setup starts. The setup callback only reports errors and
          // does not query inventory; the query waits for an account pick (INVENTORY_REQUEST).
          mHelper = new IabHelper(this, base64EncodedPublicKey);

          // enable debug logging (for a production application, you should set this to false).
          mHelper.enableDebugLogging(false);

          Log.d(TAG, "Starting setup.");
          // Setup completes asynchronously, so mHelper may already have been disposed by onDestroy
          // when the listener runs, hence the null check inside.
          mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
              public void onIabSetupFinished(IabResult result) {
                  Log.d(TAG, "Setup finished.");

                  if (!result.isSuccess()) {
                      // there was a problem.
                      complain(MotordataCore.PROBLEM_SETTING_UP_IAB+ " "+ result);
                      return;
                  }

                  // Have we been disposed of in the meantime? If so, quit.
                  if (mHelper == null) return;
                  // IAB is fully set up.
                  Log.d(TAG, "Setup successful. Querying inventory.");
              }
          });

          // Stores the Wi-Fi service in MotordataCore.wifiManager for use outside this activity.
          initializeWiFi();

          Log.d(TAG, "DSmanager 1");
          // DataService.manager is static and may not have been created yet, so the notification
          // is cancelled only when it exists.
          if (DataService.manager != null) {
              DataService.manager.cancel(DataService.ID_NOTIFY); // отменяем прошлое уведомление
              Log.d(TAG, "DSmanager 2");
          }
            Log.d(TAG, "DSmanager 3");
        }
    }
  public void initializeWiFi(){
      MotordataCore.wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
  }

  /**
   * Clears the interface flag before disposing the helper. Setting mHelper to null is what the
   * billing listeners test to stop after the activity is gone.
   */
  @Override
  public void onDestroy() {
      //close interface
      MotordataCore.interfaceState = false;
      Log.d(TAG, "Destroying helper.");
      if (mHelper != null) {
          mHelper.dispose();
          mHelper = null;
      }
      super.onDestroy();
  }

  /**
   * Request codes are 101 for purchase, 200 for Bluetooth and 102 for the inventory account pick,
   * and a SKU coreId is used for a purchase account pick. An IllegalStateException from any branch
   * shows a toast and passes the result to Cordova.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      try {
          switch(requestCode){
              // handleActivityResult returns true when the helper has consumed the purchase
              // result, which then completes through mPurchaseFinishedListener.
              case MotordataELM.PURCHASE_REQUEST:
                  // Pass on the activity result to the helper for handling
                  if (mHelper == null || mHelper.handleActivityResult(requestCode, resultCode, intent)) {
                      break;
                  }
                  // a result the helper did not consume is treated like the Bluetooth one
            case MotordataELM.ENABLE_BT_REQUEST_CODE:
                // When the adapter comes on with autoConnect set, an empty "InterfaceEnter"
                // command is sent to DataService so that it starts connecting without a user step.
                if (resultCode == RESULT_OK) {
                    //bluetooth is on
                    MotordataCore.btAdapterState = true;

                    if (MotordataCore.autoConnect) {
                        String message = null;
                        JSONObject jString = new JSONObject();
                        JSONObject jParams = new JSONObject();

                        try {
                            jString.put("Name", "InterfaceEnter");
                            jString.put("Params", jParams);
                            message = jString.toString();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent connectionIntent = new Intent(this.getApplicationContext(), DataService.class);
                        connectionIntent.setAction(DataService.ACTION_MOTORDATA_INTERFACE_DATA);
                        connectionIntent.putExtra(DataService.EXTRA_STRING, message);
                        this.getApplicationContext().startService(connectionIntent);
                    }
                }
                // A cancelled request records the adapter as off. Other result codes leave
                // btAdapterState unchanged.
                if (resultCode == RESULT_CANCELED) {
                    // Bluetooth is off
                    MotordataCore.btAdapterState = false;
                }
              break;
              // On RESULT_OK the chosen Google account is stored before the inventory query, so
              // payload checks in the listener can use it.
              case MotordataELM.INVENTORY_REQUEST: //picking google account
                  if( resultCode == RESULT_OK) {
                      // The intent is read only on RESULT_OK, where the account picker supplies
                      // the name extra.
                      String aName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                      String accountName = aName;
                      DataService.MDCore.setGoogleAccountName(accountName);
                      //запрашиваем список покупок
                      mHelper.queryInventoryAsync(mGotInventoryListener);
                  }
                  // Cancelling shows a toast and starts no query, so the interface is not
                  // refreshed on this path.
                  if (resultCode == RESULT_CANCELED) {
                      Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                  }
                  break;
              default:
                  // Any request code not matched above is looked up against the SKU coreIds, which
                  // run 0..52. These stay clear of 101, 102 and 200 only while no coreId reaches
                  // those values; a collision would route an account pick into the wrong branch.
                  // A code that matches no coreId belongs to a Cordova plugin and goes to super.
                  boolean skuRequest = false;
                  // The loop does not stop at the first match, but coreIds are distinct in the
                  // enum, so at most one entry matches. For example, request code 2 selects
                  // SKU_NISSAN and buys "nissan.data".
                  for (SKUConstants skuConst: SKUConstants.values()) {
                      if(requestCode ==  skuConst.getCoreId()) {
                          skuRequest = true;
                          if( resultCode == RESULT_OK) {
                              String aName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                              String accountName = aName;
                              DataService.MDCore.setGoogleAccountName(accountName);
                              // The payload is generated after the account name has been stored,
                              // and it is tied to the SKU id; verifyDeveloperPayload checks it
                              // when the purchase returns.
                              String payload = DataService.MDCore.generateDeveloperPayload(skuConst.getId());
                              //запускаем покупку
                              mHelper.launchPurchaseFlow(this, skuConst.getId(), MotordataELM.PURCHASE_REQUEST,
                                      mPurchaseFinishedListener, payload);
                          }
                          // Cancelling the account pick still sends getExtensions, so the web
                          // layer can update its extension state after the aborted purchase.
                          if (resultCode == RESULT_CANCELED) {
                              refreshInventoryState(null);
                              Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                          }
                      }
                  }
                  // Cordova gets the result only when no SKU matched, so plugin request codes must
                  // avoid the coreId range.
                  if (!skuRequest) super.onActivityResult(requestCode, resultCode, intent);
              break;
          }
      }
      catch(IllegalStateException e) {
        Toast.makeText(this, MotordataCore.ILLEGAL_STATE_EXCEPTION, Toast.LENGTH_SHORT).show();
        super.onActivityResult(requestCode, resultCode, intent);
      }
  }
  //check purchased application services
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
      // refreshInventoryState runs first, so the web layer is asked to refresh even when the query
      // failed or the helper was disposed.
      public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
          Log.d(TAG, "Query inventory finished.");
          refreshInventoryState(null);

          // Have we been disposed of in the meantime? If so, quit.
          if (mHelper == null) return;

          // Is it a failure?
          if (result.isFailure()) {
              complain(MotordataCore.FAILED_TO_QUERY_INVENTORY + result);
              return;
          }

          Log.d(TAG, "Query inventory was successful.");
          // The success message is sent before the per-SKU check, and that check below only logs;
          // ownership is not recorded here.
          getUserConfirmation(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL,null,null,null);

        /*
         * Check for items we own. Notice that for each purchase, we check
         * the developer payload to see if it's correct! See
         * verifyDeveloperPayload().
         */
          for (SKUConstants skuConst: SKUConstants.values()) {
              // A SKU counts as active only if it is owned and its developer payload verifies. A
              // purchase with the wrong payload is logged as not active.
              Purchase plugin = inventory.getPurchase(skuConst.getId());
              boolean pluginPurchased = (plugin != null && DataService.MDCore.verifyDeveloperPayload(plugin));
              Log.d(TAG, skuConst.getId() + " plugin is " + (pluginPurchased ? "active" : "not active"));
          }
         }
  };

    //выполнение покупки/подтверждение активации изначальной версии
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
      = new IabHelper.OnIabPurchaseFinishedListener() {
        // Reports a completed purchase to AppMetrica. It asks Play for the SKU's details through
        // billing API version 3 "inapp" and uses the price in micros with its currency code, for
        // example 1.99 USD as 1990000 micros. RemoteException and JSONException are caught and
        // printed, so a reporting failure does not affect the purchase.
        void yandexAppMetricaPurchase(Purchase purchase) {
            if (mHelper == null) return;
            ArrayList<String> skuList = new ArrayList<String> ();
            skuList.add(purchase.getSku());
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            try {
                // Only the purchased SKU is requested, so DETAILS_LIST normally holds one entry
                // and one revenue event is reported.
                Bundle skuDetails = mHelper.mService.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                // A RESPONSE_CODE of 0 means the details request succeeded; any other code sends
                // no revenue.
                if (response == 0) {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        JSONObject jsonYandexPayload = new JSONObject();
                        // The payload sent with the event is {"OrderID":…,"source":"Google Play"},
                        // built fresh for each details entry.
                        jsonYandexPayload.put("OrderID", purchase.mOrderId);
                        jsonYandexPayload.put("source", "Google Play");

                        Revenue.Receipt revenueReceipt = Revenue.Receipt.newBuilder()
                                .withData(purchase.getOriginalJson())
                                .withSignature(purchase.getSignature())
                                .build();
                        // The receipt carries the original purchase JSON and its signature, and
                        // the quantity is fixed at 1 because each in-app purchase is for one item.
                        Revenue revenue = Revenue
                                .newBuilderWithMicros(object.getLong("price_amount_micros"),
                                        Currency.getInstance(object.getString("price_currency_code")))
                                .withProductID(purchase.getSku())
                                .withQuantity(1)
                                .withReceipt(revenueReceipt)
                                .withPayload(jsonYandexPayload.toString())
                                .build();
                        YandexMetrica.reportRevenue(revenue);
                    }

                }

            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The interface refresh comes first, as in the inventory listener. After that the order
        // is: disposal check, failure check, payload verification, then the matching SKU's
        // activation message and revenue report.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            refreshInventoryState(null);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain(MotordataCore.ERROR_PURCHASING + result);
                return;
            }

            // A purchase whose payload fails verification shows an error and is not reported.
            if (DataService.MDCore.verifyDeveloperPayload(purchase)) {
                Log.d(TAG, "Purchase successful.");

                for (SKUConstants skuConst: SKUConstants.values()) {
                    // Matching is by exact SKU id. A verified purchase with an id not in
                    // SKUConstants shows no message and sends no revenue.
                    if (purchase.getSku().equals(skuConst.getId())) {
                        Log.d(TAG, skuConst.getId() + " plugin purchased.");
                        // Lights SKUs use the lights message and others the plugin message, with
                        // %1 replaced by the display name. For example, "lights.kia.data" puts
                        // "Kia" in LIGHTS_PLUGIN_ACTIVATED.
                        getUserConfirmation(
                                skuConst.isIndicator()?MotordataCore.LIGHTS_PLUGIN_ACTIVATED.replace("%1", skuConst.getName()):
                                        MotordataCore.PLUGIN_ACTIVATED.replace("%1", skuConst.getName()), null, null, null);
                        yandexAppMetricaPurchase(purchase);
                        return;
                    }
                }
            }
            else {
                complain(MotordataCore.VERIFICATION_FAILED);
            }
        }
    };

    /**
     * Starts DataService with a "getExtensions" command. With null prices, Params is empty, giving
     * {"Name":"getExtensions","Params":{}}.
     */
    public void refreshInventoryState(JSONObject prices) {
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();

        if (prices != null) {
            try {
                // Prices are stored as a JSON string under "prices", not as a nested object, so
                // the receiver must parse that string again.
                jParams.put("prices", prices.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
           jString.put("Name", "getExtensions");
           jString.put("Params", jParams);
           message = jString.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Unlike getUserConfirmation, this reaches the service by startService with an explicit
        // class, not by broadcast.
        Intent intent = new Intent(this, DataService.class);
        intent.setAction(DataService.ACTION_MOTORDATA_INTERFACE_DATA);
        intent.putExtra(DataService.EXTRA_STRING, message);
        this.startService(intent);
    }

  /**
   * Same message shape as refreshInventoryState, but named "refreshPrices". getPricesDev calls it
   * with a SKU-id-to-price map.
   */
  public void refreshPrice(JSONObject prices) {
      String message = null;
      JSONObject jString = new JSONObject();
      JSONObject jParams = new JSONObject();

      if (prices != null) {
          try {
              jParams.put("prices", prices.toString());
          } catch (JSONException e) {
              e.printStackTrace();
          }
      }
      try {
         jString.put("Name", "refreshPrices");
         jString.put("Params", jParams);
         message = jString.toString();
      } catch (JSONException e) {
          e.printStackTrace();
      }

      Intent intent = new Intent(this, DataService.class);
      intent.setAction(DataService.ACTION_MOTORDATA_INTERFACE_DATA);
      intent.putExtra(DataService.EXTRA_STRING, message);
      this.startService(intent);
    }

  /**
   * Builds an "Information" command for the web layer. Each null argument is left out of Params,
   * so getUserConfirmation(msg, null, null, null) yields
   * {"Name":"Information","Params":{"Message":msg}}.
   */
  public void getUserConfirmation(String msg, String dlgType, String ifYesFunctionName, JSONObject ifYesFunctionParams) {
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();
        try {
            if (msg != null) {
              jParams.put("Message", msg);
            }
            if (dlgType != null) {
              jParams.put("dialogType", dlgType);
            }
            if (ifYesFunctionName != null) {
                jParams.put("ifYesFunctionName", ifYesFunctionName);
            }
            if (ifYesFunctionParams != null) {
                // The callback parameters go in as a nested object under "JO_ifYesFunctionParams",
                // unlike the prices string used in the refresh methods.
                jParams.put("JO_ifYesFunctionParams", ifYesFunctionParams);
            }

            jString.put("Name", "Information");
            jString.put("Params", jParams);
            message = jString.toString();
        } catch (JSONException e){
            e.printStackTrace();
        }
      Log.d(TAG, "getUserConfirmation: " + message);
      // Broadcast with ACTION_MOTORDATA_SERVICE_DATA, the same action onCreate uses for showPage.
      Intent intent = new Intent(DataService.ACTION_MOTORDATA_SERVICE_DATA);
          intent.putExtra(DataService.EXTRA_STRING, message);
      sendBroadcast(intent);
    }

    /**
     * Only Google accounts are offered. The type argument becomes the request code, so
     * onActivityResult routes 102 to the inventory query and a SKU coreId to that SKU's purchase.
     */
    public void showAccountPicker(int type){
        Intent pickAccountIntent = AccountPicker.newChooseAccountIntent(null, null,
                new String[]{"com.google"}, false , null, null,null,null
        );
        startActivityForResult(pickAccountIntent, type);
    }

    /**
     * Every billing failure in this class is reported through here, both logged and shown to the
     * user.
     */
    void complain(String message) {
        Log.e(TAG, "*** Error: " + message + " ***");
        alert("Error: " + message);
    }

    /**
     * The OK button has no listener, so it only closes the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
  /*
   * application initialization variables
   * */
  public static enum SKUConstants {
    /**
     * Each entry holds a Play product id, a coreId and a display name. coreIds run from 0 upward
     * without repeats, because they serve as request codes and as the lookup key in
     * onActivityResult and getPrices.
     */
    SKU_TOYOTA("toyota.data", 0, "Toyota (Lexus)"),
    SKU_TOYOTA_HYBRID("toyota.hybrid.data", 1, "Toyota (Lexus) + Hybrid"),
    SKU_NISSAN("nissan.data", 2, "Nissan"),
    SKU_HONDA("honda.data", 3, "Honda"),
    SKU_SUBARU("subaru.data", 4, "Subaru"),
    SKU_MAZDA("mazda.data", 5, "Mazda"),
    SKU_LIGHTS_TOYOTA("lights.toyota.data", 6, "Toyota"),
    SKU_LIGHTS_NISSAN("lights.nissan.data", 7, "Nissan"),
    SKU_LIGHTS_KIA("lights.kia.data", 8, "Kia"),
    SKU_LIGHTS_HYUNDAI("lights.hyundai.data", 9, "Hyundai"),
    SKU_LIGHTS_MITSUBISHI("lights.mitsubishi.data", 10, "Mitsubishi"),
    SKU_LIGHTS_RENAULT("lights.renault.data", 11, "Renault"),
    SKU_LIGHTS_GREATWALL("lights.greatwallhaval.data", 12, "Great Wall, Haval"),
    SKU_LIGHTS_HONDA("lights.honda.data", 13, "Honda"),
    SKU_LIGHTS_ACURA("lights.acura.data", 14, "Acura"),
    SKU_LIGHTS_SUBARU("lights.subaru.data", 15, "Subaru"),
    SKU_LIGHTS_CHEVROLET("lights.chevrolet.data", 16, "Chevrolet"),
    SKU_LIGHTS_DAEWOO("lights.daewoo.data", 17, "Daewoo"),
    SKU_LIGHTS_MAZDA("lights.mazda.data", 18, "Mazda"),
    SKU_LIGHTS_PEUGEOT("lights.peugeot.data", 19, "Peugeot"),
    SKU_LIGHTS_CITROEN("lights.citroen.data", 20, "Citroen"),
    SKU_LIGHTS_LADA("lights.lada.data", 21, "Lada"),
    SKU_LIGHTS_FORD("lights.ford.data", 22, "Ford"),
    SKU_LIGHTS_AUDI("lights.audi.data", 23, "Audi"),
    SKU_LIGHTS_SEAT("lights.seat.data", 24, "Seat"),
    SKU_LIGHTS_VOLKSWAGEN("lights.volkswagen.data", 25, "Volkswagen"),
    SKU_LIGHTS_MERCEDESBENZ("lights.mercedesbenz.data", 26, "Mercedes-Benz"),
    SKU_LIGHTS_SKODA("lights.skoda.data", 27, "Skoda"),
    SKU_LIGHTS_BMW("lights.bmw.data", 28, "BMW"),
    SKU_LIGHTS_OPEL("lights.opel.data", 29, "Opel"),
    SKU_LIGHTS_SSANGYONG("lights.ssangyong.data", 30, "SsangYong"),
    SKU_LIGHTS_SUZUKI("lights.suzuki.data", 31, "Suzuki"),
    SKU_LIGHTS_VOLVO("lights.volvo.data", 32, "Volvo"),
    SKU_LIGHTS_LANDROVER("lights.landrover.data", 33, "LandRover"),
    SKU_LIGHTS_PORSCHE("lights.porsche.data", 34, "Porsche"),
    SKU_HYUNDAI("hyundai.data", 35, "Hyundai"),
    SKU_MITSUBISHI("mitsubishi.data", 36, "Mitsubishi"),
    SKU_KIA("kia.data", 37, "Kia"),
    SKU_SUZUKI("suzuki.data", 38, "Suzuki"),
    SKU_LIGHTS_CHRYSLER("lights.chrysler.data", 39, "Chrysler"),
    SKU_LIGHTS_JEEP("lights.jeep.data", 40, "Jeep"),
    SKU_LIGHTS_FIAT("lights.fiat.data", 41, "Fiat"),
    SKU_LIGHTS_VAUXHALL("lights.vauxhall.data", 42, "Vauxhall"),
    SKU_LIGHTS_BUICK("lights.buick.data", 43, "Buick"),
    SKU_LIGHTS_ALFAROMEO("lights.alfaromeo.data", 44, "AlfaRomeo"),
    SKU_LIGHTS_DACIA("lights.dacia.data", 45, "Dacia"),
    SKU_LIGHTS_GEELY("lights.geely.data", 46, "Geely"),
    SKU_LIGHTS_SCION("lights.scion.data", 47, "Scion"),
    SKU_LIGHTS_GAZ("lights.gaz.data", 48, "GAZ"),
    SKU_RENAULT("renault.data", 49, "Renault"),
    SKU_BMW("bmw.data", 50, "BMW"),
    SKU_CUSTOMIZATION("customization.data", 51, "Customization"),
    SKU_VAZ("vaz.data", 52, "Lada");

    /**
     * The Play product id, used for purchase, inventory lookup and price queries.
     */
    private final String id;
    /**
     * Must stay unique across entries and distinct from 101, 102 and 200.
     */
    private final int coreId;
    private final String name;

    private SKUConstants(String id, int coreId, String name) {
        this.id = id;
        this.coreId = coreId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public int getCoreId() {
        return  coreId;
    }

    /**
     * Shown to the user in place of %1 in activation messages. Several entries share a name, such
     * as "Honda", so the name cannot identify an entry.
     */
    public String getName() {
        return  name;
    }

    /**
     * True for ids beginning "lights.": "lights.bmw.data" is an indicator and "bmw.data" is not.
     */
    public boolean isIndicator() {
        return id.startsWith("lights.");
    }

    /**
     * False only for coreIds 3, 4 and 5 (Honda, Subaru and Mazda). SKU_LIGHTS_HONDA has coreId 13
     * and so returns true.
     */
    public boolean isStartedToSell() {
      return coreId != SKU_HONDA.coreId && coreId != SKU_SUBARU.coreId && coreId != SKU_MAZDA.coreId;
    }
  }

  /**
   * Fixed request codes used by onActivityResult; SKU coreIds share the same space of codes.
   */
  static final int ENABLE_BT_REQUEST_CODE = 200;
  static final int INVENTORY_REQUEST = 102;
  static final int PURCHASE_REQUEST = 101;
  /**
   * Assigned in onCreate on the normal path and passed to getSkuDetails.
   */
  static public String PACKAGE_NAME;
  public static TelephonyManager tManager;
   String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    // The helper object
    IabHelper mHelper;

    TextView txtPluginInfo;

    /**
     * Asks Play for one SKU's details and sends refreshPrices with a map such as
     * {"nissan.data":<formatted price>}. It makes a blocking call to the billing service, so it is
     * run from GetPriceAsinc. It returns quietly when mHelper is null and sends nothing on a
     * non-zero response code.
     */
    public void getPricesDev(String skuId) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String> ();
        if (mHelper == null) return;
            skuList.add(skuId);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            // RemoteException from this call and JSONException from parsing reach the caller,
            // where GetPriceAsinc catches them.
            Bundle skuDetails = mHelper.mService.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus);
            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                JSONObject jParams = new JSONObject();
                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String price = object.getString("price");
                    try {
                        // The key is the productId from the response and the value is Play's
                        // formatted price string, so a repeated productId would keep only the last
                        // price.
                        jParams.put(sku, price);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                refreshPrice(jParams);
            }
    }

    /**
     * Takes a coreId, not a SKU id. For example, getPrices(37) queries "kia.data". The lookup and
     * the network call both run on the background task.
     */
    public void getPrices(int i) {
        if (mHelper != null) {
            GetPriceAsinc getPriceAsinc = new GetPriceAsinc();
            getPriceAsinc.execute(i);
        }
    }

    /**
     * Only doInBackground does work; the other overrides just call super. Any exception ends the
     * task with no price message.
     */
    class GetPriceAsinc extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Integer... i) {
            try {
                for (SKUConstants skuConst: SKUConstants.values()) {
                    // The first SKU whose coreId equals the argument is priced. An unknown number
                    // matches nothing and sends nothing.
                    if(i[0] ==  skuConst.getCoreId()) {
                        getPricesDev(skuConst.getId());
                        break;
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }
    }

}
