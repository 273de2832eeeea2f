package com.cyderix.hybrid;

import java.util.HashMap;
import java.util.Map;

/**
 * The items that the store reports as owned, keyed by SKU.
 */
public class Inventory {
    /**
     * One entry per SKU.
     */
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Returns null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase purchase) {
        // A second purchase with the same SKU replaces the first.
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
