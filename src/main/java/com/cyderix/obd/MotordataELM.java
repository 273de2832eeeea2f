/*
 * Hosts the app's Cordova web interface and runs in-app billing for vehicle data plugins. onCreate
 * loads the launch page, records itself and the Wi-Fi manager in MotordataCore's static fields,
 * and starts an IabHelper. showAccountPicker's request code decides what follows in
 * onActivityResult: INVENTORY_REQUEST leads to an inventory query, and a plugin's coreId leads to
 * a purchase flow whose result returns under PURCHASE_REQUEST. Commands to the web side are JSON
 * objects of the form {"Name":..., "Params":{...}}. They are either broadcast with
 * ACTION_MOTORDATA_SERVICE_DATA or sent to DataService with ACTION_MOTORDATA_INTERFACE_DATA. Price
 * lookups run on an AsyncTask.
 */
package com.cyderix.obd;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.cyderix.hybrid.IabHelper;
import com.cyderix.hybrid.IabResult;
import com.cyderix.hybrid.Inventory;
import com.cyderix.hybrid.Purchase;
import com.google.android.gms.common.AccountPicker;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MotordataELM extends CordovaActivity {
    /**
     * Set in onCreate and passed to getSkuDetails in getPricesDev, so prices can only be fetched
     * after onCreate has run.
     */
    public static String PACKAGE_NAME;

    public static TelephonyManager tManager;
    // (arbitrary) request code for the purchase flow
    static final int PURCHASE_REQUEST = 101;
    /**
     * Both request codes lie above every SKUConstants coreId (0 to 38), so the account-picker
     * codes in onActivityResult can never be mistaken for these two.
     */
    static final int INVENTORY_REQUEST = 102;
    TextView txtPluginInfo;
    // Debug tag, for logging
    static final String TAG = "PurchaseActivity";

    String Msg;

    // The helper object
    IabHelper mHelper;

    /**
     * App-private directory named "Motordata", obtained with getDir in onCreate, which creates it
     * if it is absent.
     */
    public static String debugDir;

    String base64EncodedPublicKey = "CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE";

    // Listener that's called when we finish querying the items and
    // subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Receives the IabHelper's answer to the queryInventoryAsync call made after an
        // INVENTORY_REQUEST account pick.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");

            // Runs before the disposal and failure checks, so the web side is asked to refresh its
            // extension list even when the query failed or the activity is gone.
            refreshInventoryState(null);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain(MotordataCore.FAILED_TO_QUERY_INVENTORY + result);
                return;
            }
            Log.d(TAG, "Query inventory was successful.");
            getUserConfirmation(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL,
                    null, null, null);
            /*
             * Check for data plugin purchases.
             */
            for (SKUConstants sku : SKUConstants.values()) {
                // A plugin counts as active only if a purchase exists for its id and its developer
                // payload passes MDCore's check; the outcome is only logged.
                Purchase plugin = inventory.getPurchase(sku.getId());
                boolean isActive = plugin != null
                        && DataService.MDCore.verifyDeveloperPayload(plugin);
                Log.d(TAG, sku.getId() + " plugin is " + (isActive ? "active" : "not active"));
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Invoked by IabHelper once a flow started with PURCHASE_REQUEST finishes and
        // onActivityResult has handed the result to the helper.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // As in the inventory listener, the UI refresh is requested before any early return,
            // whatever the purchase outcome.
            refreshInventoryState(null);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            if (result.isFailure()) {
                complain(MotordataCore.ERROR_PURCHASING + result);
                return;
            }
            // The payload was produced by generateDeveloperPayload for this SKU in
            // onActivityResult; a purchase whose payload fails the check is reported and not
            // announced as activated.
            if (!DataService.MDCore.verifyDeveloperPayload(purchase)) {
                complain(MotordataCore.VERIFICATION_FAILED);
                return;
            }

            Log.d(TAG, "Purchase successful.");

            // The first SKU whose id matches picks the message, and "%1" is replaced with its
            // display name. For example, "lights.kia.data" uses LIGHTS_PLUGIN_ACTIVATED because
            // isIndicator is true. An unknown SKU shows no confirmation.
            for (SKUConstants sku : SKUConstants.values()) {
                if (purchase.getSku().equals(sku.getId())) {
                    Log.d(TAG, sku.getId() + " plugin purchased.");
                    getUserConfirmation(sku.isIndicator()
                                    ? MotordataCore.LIGHTS_PLUGIN_ACTIVATED.replace("%1", sku.getName())
                                    : MotordataCore.PLUGIN_ACTIVATED.replace("%1", sku.getName())
                            , null, null, null);
                    return;
                }
            }
        }
    };


    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PACKAGE_NAME = getApplicationContext().getPackageName();

        Log.d("Create", "onCreate");
        // MODE_PRIVATE keeps the directory readable only by this app.
        debugDir = getDir("Motordata", MODE_PRIVATE).getPath();
        Log.d(TAG, "...Путь к внутреннему хранилищу: " + debugDir + "...");


           int currentapiVersion = android.os.Build.VERSION.SDK_INT;
           // Marker files in the data directory take precedence. If "hardware_accelerated_manual"
           // exists, acceleration is turned on only when "hardware_accelerated_on" also exists.
           // Without the manual marker, it is turned on automatically from API 16 up. For example,
           // API 14 with no markers leaves it off.
           if (currentapiVersion >= android.os.Build.VERSION_CODES.HONEYCOMB){
               try {
                   String dataDir = getPackageManager().getPackageInfo(getPackageName(), 0).applicationInfo.dataDir;

                   Log.d("hardwareaccel", dataDir);
                   // Marker files in the data dir override the automatic choice
                   if (new File(dataDir + "/hardware_accelerated_manual").isFile()) {
                       Log.d("hardwareaccel", "manual");
                       if (new File(dataDir + "/hardware_accelerated_on").isFile()) {
                           // Enable it
                           Log.d("hardwareaccel", "manual_on");
                           getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                       }
                   } else {
                       // Auto-enable, version detection
                       Log.d("hardwareaccel", "auto");
                       if (currentapiVersion >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                           // Enable it
                           Log.d("hardwareaccel", "auto_on");
                           getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                       }
                   }
               } catch (PackageManager.NameNotFoundException e) {
                   Log.w("hardwareaccel", "Error Package name not found ", e);
               }
           }

        String action = getIntent().getAction();
        // A purchase intent still loads the normal start page, then broadcasts a showPage command
        // naming "Plugins" so the interface opens the plugin list.
        if (DataService.ACTION_PURCHASE.equals(action)) {
            loadUrl(this.launchUrl);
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
            Intent intent = new Intent();
            intent.setAction(DataService.ACTION_MOTORDATA_SERVICE_DATA);
            intent.putExtra(DataService.EXTRA_STRING, message);
            this.sendBroadcast(intent);
        } else {
            loadUrl(this.launchUrl);
        }
        // Publishes this activity and marks the interface as open; onDestroy resets the flag to
        // false.
        MotordataCore.MainActivity = this;
        MotordataCore.interfaceState = true;

        Log.d(TAG, "Creating IAB helper.");
        // mHelper stays non-null until onDestroy disposes it. The listeners and getPrices test it
        // for null to detect that the activity has been destroyed.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(false);

        Log.d(TAG, "Starting setup.");
        // Setup only reports failure. No inventory query is started here; one is started later in
        // onActivityResult after an INVENTORY_REQUEST account pick.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain(MotordataCore.PROBLEM_SETTING_UP_IAB + " " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (mHelper == null) return;

                Log.d(TAG, "Setup successful. Querying inventory.");
            }
        });


        initializeWiFi();
        Log.d(TAG, "DSmanager 1");
        // Opening the interface removes DataService's ID_NOTIFY notification, if the service has
        // created its notification manager.
        if (DataService.manager != null) {
            DataService.manager.cancel(DataService.ID_NOTIFY);
            Log.d(TAG, "DSmanager 2");
        }
        Log.d(TAG, "DSmanager 3");

    }

    public void initializeWiFi() {

        // Stored in a static field of MotordataCore so code outside this activity can reach the
        // Wi-Fi service.
        MotordataCore.wifiManager = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first, so other code sees the interface as closed while the rest of the teardown
        // runs.
        MotordataCore.interfaceState = false;
        // very important:
        Log.d(TAG, "Destroying helper.");
        // Nulling the helper after dispose makes any billing callback still pending see mHelper ==
        // null and return early.
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        // Tells DataService the interface is exiting by sending {"Name":"Exit","Params":{}}
        // through startService.
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();
        try {
            jString.put("Name", "Exit");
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // PURCHASE_REQUEST results go to the helper, which calls mPurchaseFinishedListener. If
            // the helper does not handle the result, it drops through the SKU loop, where no
            // coreId equals 101, and reaches super.
            if (requestCode == PURCHASE_REQUEST) {
                // Pass on the activity result to the helper for handling
                if (mHelper == null || mHelper.handleActivityResult(requestCode, resultCode, data)) {
                    return;
                }
            } else if (requestCode == INVENTORY_REQUEST) {
                // On OK, the chosen account name is stored in MDCore before the inventory query,
                // since payload checks in the listener may rely on it. Every INVENTORY_REQUEST
                // result returns here and is never passed to super.
                if (resultCode == Activity.RESULT_OK) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    DataService.MDCore.setGoogleAccountName(accountName);
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                    return;
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Account picker results for a plugin purchase use the plugin's core id as request code
            for (SKUConstants sku : SKUConstants.values()) {
                // A plugin purchase begins with showAccountPicker(sku.getCoreId()). For example, a
                // result with request code 2 selects SKU_NISSAN and launches the purchase for
                // "nissan.data" under PURCHASE_REQUEST.
                if (sku.getCoreId() == requestCode) {
                    if (resultCode == Activity.RESULT_OK) {
                        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                        DataService.MDCore.setGoogleAccountName(accountName);
                        // The payload is created after the account name is set, and the same
                        // payload must later pass verifyDeveloperPayload in
                        // mPurchaseFinishedListener.
                        String payload = DataService.MDCore.generateDeveloperPayload(sku.getId());
                        mHelper.launchPurchaseFlow(this, sku.getId(), PURCHASE_REQUEST, mPurchaseFinishedListener, payload);
                        return;
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        refreshInventoryState(null);
                        Toast.makeText(this, MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
            }

            // Results not handled above go to super, which hands a Cordova plugin its result
            super.onActivityResult(requestCode, resultCode, data);
            return;
        } catch (IllegalStateException e) {
            // Any IllegalStateException from the handling above shows a toast, and the result is
            // still forwarded to super.
            Toast.makeText(this, MotordataCore.ILLEGAL_STATE_EXCEPTION, Toast.LENGTH_SHORT).show();
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Asks DataService to run "getExtensions". With null prices the message is
     * {"Name":"getExtensions","Params":{}}. Otherwise "prices" holds the price object serialized
     * as a string, not as a nested object.
     */
    public void refreshInventoryState(JSONObject prices) {
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();
        if (prices != null)
            try {
                jParams.put("prices", prices.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        try {
            jString.put("Name", "getExtensions");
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
     * Same message shape as refreshInventoryState but with the command "refreshPrices".
     * getPricesDev calls it with a productId-to-price map.
     */
    public void refreshPrice(JSONObject prices) {
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();
        if (prices != null)
            try {
                jParams.put("prices", prices.toString());
            } catch (JSONException e) {
                e.printStackTrace();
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
     * Each argument that is null is left out of Params, so the call from the inventory listener
     * sends only "Message". The result is broadcast rather than sent to DataService.
     */
    public void getUserConfirmation(String msg, String dialogType, String ifYesFunctionName, JSONObject ifYesFunctionParams) {
        String message = null;
        JSONObject jString = new JSONObject();
        JSONObject jParams = new JSONObject();
        try {
            if (msg != null)
                jParams.put("Message", msg);
            if (dialogType != null)
                jParams.put("dialogType", dialogType);
            if (ifYesFunctionName != null)
                jParams.put("ifYesFunctionName", ifYesFunctionName);
            if (ifYesFunctionParams != null)
                jParams.put("JO_ifYesFunctionParams", ifYesFunctionParams);
            jString.put("Name", "Information");
            jString.put("Params", jParams);
            message = jString.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getUserConfirmation: " + message);
        Intent intent = new Intent(DataService.ACTION_MOTORDATA_SERVICE_DATA);
        intent.putExtra(DataService.EXTRA_STRING, message);
        this.sendBroadcast(intent);

    }

    /**
     * The picker is limited to accounts of type "com.google". requestCode must be
     * INVENTORY_REQUEST or a SKU coreId for onActivityResult to act on the chosen account.
     */
    public void showAccountPicker(int requestCode) {
        Intent googlePicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"},
                false, null, null, null, null);
        startActivityForResult(googlePicker, requestCode);
    }

    /**
     * Logs the message as an error and shows it to the user in a modal dialog with a single OK
     * button.
     */
    void complain(String message) {
        Log.e(TAG, "*** Error: " + message + " ***");
        alert("Error: " + message);
    }

    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    /**
     * Catalog of purchasable plugins. id is the store product id, name fills "%1" in activation
     * messages, and coreId is unique (0 to 38). coreId serves both as the account-picker request
     * code and as the key getPrices looks up.
     */
    public enum SKUConstants {

        SKU_TOYOTA("toyota.data", 0, "Toyota (Lexus)"),
        SKU_TOYOTA_HYBRID("toyota.hybrid.data", 1, "Toyota (Lexus) + Hybrid"),
        SKU_NISSAN("nissan.data", 2, "Nissan"),
        SKU_HONDA("honda.data", 3, "Honda"),
        SKU_SUBARU("subaru.data", 4, "Subaru"),
        SKU_MAZDA("mazda.data", 5, "Mazda"),

        //Lights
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
        SKU_SUZUKI("suzuki.data", 38, "Suzuki");

        private final String id;
        private final int coreId;
        private final String name;

        private SKUConstants(final String id, final int coreId, final String name) {
            this.id = id;
            this.coreId = coreId;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public int getCoreId() {
            return coreId;
        }

        public String getName() {
            return name;
        }

        /**
         * Indicator ("lights") plugins are recognised only by the "lights." prefix of their
         * product id.
         */
        public boolean isIndicator() {
            return id.startsWith("lights.");
        }

        /**
         * False only for coreIds 3, 4 and 5; every other SKU, including all lights plugins, counts
         * as on sale.
         */
        public boolean isStartedToSell() {
            return coreId != SKU_HONDA.getCoreId()
                    && coreId != SKU_SUBARU.getCoreId()
                    && coreId != SKU_MAZDA.getCoreId();
        }
    }

    /**
     * Queries the billing service directly for one product. Failures surface as thrown exceptions,
     * which GetPriceAsinc catches.
     */
    public void getPricesDev(String skuId) throws RemoteException, JSONException {
        ArrayList<String> skuList = new ArrayList<String>();
        skuList.add(skuId);

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        // Uses billing API version 3 with type "inapp". This is a blocking call to the billing
        // service, which is why it is made from doInBackground.
        Bundle skuDetails = mHelper.mService.getSkuDetails(3, PACKAGE_NAME, "inapp", querySkus);
        int response = skuDetails.getInt("RESPONSE_CODE");
        // 0 is the billing success code. For any other code nothing is sent, so the web side gets
        // no price update.
        if (response == 0) {
            ArrayList<String> responseList
                    = skuDetails.getStringArrayList("DETAILS_LIST");

            JSONObject retObj = new JSONObject();
            // Each entry is a JSON string, and its productId and price are copied into retObj. For
            // example, {"productId":"kia.data","price":"..."} becomes the entry "kia.data":"...".
            for (String thisResponse : responseList) {
                JSONObject object = new JSONObject(thisResponse);
                String sku = object.getString("productId");
                String price = object.getString("price");
                try {
                    retObj.put(sku, price);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            refreshPrice(retObj);

        }
    }

    /**
     * i is a SKU coreId, not a product id. Nothing is started once the helper has been disposed.
     */
    public void getPrices(int i) {
        if (mHelper != null) {
            GetPriceAsinc getPriceAsinc = new GetPriceAsinc();
            getPriceAsinc.execute(i);
        }
    }

    /**
     * Resolves the coreId to a product id and fetches its price off the main thread. The
     * overridden lifecycle methods only call super.
     */
    class GetPriceAsinc extends AsyncTask<Integer, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Integer... i) {
            try {
                for (SKUConstants sku : SKUConstants.values()) {
                    // Stops at the first matching coreId; an unknown coreId makes no request. Any
                    // exception, including one from the billing call, is logged and the task ends
                    // without a price update.
                    if (i[0] == sku.getCoreId()) {
                        getPricesDev(sku.getId());
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "" + e.getMessage());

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
