package stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the store's in-app billing service (what binds to
 * com.android.vending.billing.InAppBillingService.BIND on a device). It offers what its caller
 * adds with addOffer and owns nothing unless its caller adds an owned item; it holds no store key,
 * so owned items carry no valid signature. Methods that the apps don't use answer unsupported.
 */
public class BillingStandIn extends IInAppBillingService.Stub {
    static final int OK = 0;
    static final int UNSUPPORTED = 3;
    static final int ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Map<String, JSONObject> offers = new LinkedHashMap<String, JSONObject>();
    private final List<String> owned = new ArrayList<String>();

    public BillingStandIn(Context context) {
        this.context = context;
    }

    public void addOffer(String sku, long priceMicros, String currency) throws JSONException {
        JSONObject detail = new JSONObject();
        detail.put("productId", sku);
        detail.put("type", "inapp");
        detail.put("price", String.format(Locale.US, "%.2f %s", priceMicros / 1e6, currency));
        detail.put("price_amount_micros", priceMicros);
        detail.put("price_currency_code", currency);
        offers.put(sku, detail);
    }

    public void addOwned(String sku) {
        owned.add(sku);
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only "inapp" is accepted here, while the Play billing service also supports "subs" from
        // API version 3.
        return "inapp".equals(type) ? OK : UNSUPPORTED;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (offers.containsKey(sku)) details.add(offers.get(sku).toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", details);
        return bundle;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (owned.contains(sku)) return response(ITEM_ALREADY_OWNED);
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending")
                .putExtra("sku", sku)
                .putExtra("developerPayload", developerPayload);
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchaseScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String sku : owned) {
            skus.add(sku);
            data.add("{\"orderId\":\"order." + skus.size() + "\",\"packageName\":\"" + packageName
                    + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0}");
            // Each signature is empty here, where the Play billing service signs each purchase
            // data string with the app's key. type and continuationToken are ignored, so every
            // owned item comes back in one page.
            signatures.add("");
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        // Consuming is refused with code 3 for any token, where the Play service consumes an owned
        // item and answers 0, so an item owned here stays owned.
        return UNSUPPORTED;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return UNSUPPORTED;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(UNSUPPORTED);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(UNSUPPORTED);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return response(UNSUPPORTED);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return UNSUPPORTED;
    }
}
