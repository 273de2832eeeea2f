package com.cyderix.hybrid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store reports it: the purchase JSON and the store's signature of it.
 */
public class Purchase {
    String mOrderId;
    String mSku;
    /**
     * Kept verbatim, because the signature covers this exact text.
     */
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives an empty string for a missing key. Only text that is not JSON throws.
        mOrderId = o.optString("orderId");
        mSku = o.optString("productId");
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
