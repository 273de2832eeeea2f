/*
 * Drives the hybrid app's billing through the real IabHelper and the bound store: restoring owned
 * items, buying a plugin, prices and the helper's own result mapping. Most tests start an
 * operation on the core, answer the account picker with pickAccount, then check what the interface
 * was sent (Seen.started), what the service broadcast (Seen.broadcasts) and the dialogs and toasts
 * shown. Where the store can't produce a result, the activity's listeners are called directly, and
 * PayloadCheck replaces the core's payload check.
 */
package com.cyderix.hybrid;

import static com.cyderix.Billing.ACCOUNT;
import static com.cyderix.Billing.GET_EXTENSIONS;
import static com.cyderix.Billing.KIA;
import static com.cyderix.Billing.awaitAnswer;
import static com.cyderix.Billing.information;
import static com.cyderix.Billing.pickAccount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.cyderix.Seen;

import org.junit.Test;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingTest extends AppCase {
    /** The core with its payload check answered here: a test that accepts begins behind the check. */
    static class PayloadCheck extends MotordataCore {
        final boolean accept;
        /**
         * SKUs in the order verifyDeveloperPayload received them.
         */
        final List<String> checked = new ArrayList<String>();

        PayloadCheck(boolean accept) {
            this.accept = accept;
        }

        @Override
        public synchronized boolean verifyDeveloperPayload(Purchase purchase) {
            checked.add(purchase.getSku());
            return accept;
        }
    }

    /**
     * Copies DS from the core AppCase built so the new core still reaches the same DataService,
     * then makes it the core read through DataService.MDCore.
     */
    PayloadCheck installCore(boolean accept) {
        PayloadCheck check = new PayloadCheck(accept);
        check.DS = core.DS;
        DataService.MDCore = check;
        return check;
    }

    @Test
    public void restorePurchases() throws Exception {
        // 102 is the request code the account picker is expected under for an inventory query;
        // with nothing owned the query succeeds.
        core.startQueryingInventory();
        pickAccount(activity, 102, ACCOUNT);
        awaitAnswer(INTERFACE_DATA);

        // The payload joins the SKU and the chosen account with a colon.
        assertEquals("kia.data:" + ACCOUNT, core.generateDeveloperPayload("kia.data"));
        assertEquals(Arrays.asList(GET_EXTENSIONS), Seen.started(INTERFACE_DATA));
        assertEquals(Arrays.asList(information(MotordataCore.QUERY_INVENTORY_WAS_SUCCESSFUL)), Seen.broadcasts(SERVICE_DATA));
    }

    @Test
    public void restoreChecksEachOwnedPlugin() throws Exception {
        // Rejecting still records the SKU, showing that each owned item goes through the check.
        PayloadCheck check = installCore(false);
        Inventory inventory = new Inventory();
        inventory.addPurchase(new Purchase(KIA, "signature"));
        activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, null), inventory);
        assertEquals(Collections.singletonList("kia.data"), check.checked);
    }

    @Test
    public void restoreWithoutAccountOrWithFailedQuery() throws Exception {
        core.startQueryingInventory();
        // A cancelled picker ends with the toast and no query; the second round then fails on an
        // owned item whose signature doesn't match the app's key.
        pickAccount(activity, 102, null);
        assertEquals(MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, ShadowToast.getTextOfLatestToast());

        store.addOwned("kia.data");
        core.startQueryingInventory();
        pickAccount(activity, 102, ACCOUNT);
        awaitAnswer(INTERFACE_DATA);
        // The expected text joins the helper's message with getResponseDesc's name for the code in
        // parentheses.
        assertTrue(Seen.dialog("Error: " + MotordataCore.FAILED_TO_QUERY_INVENTORY
                + "Signature verification failed for kia.data. (Purchase signature verification failed)"));
    }

    @Test
    public void buyPlugin() {
        // The number passed here is expected back as the picker's request code; after the pick the
        // purchase screen opens under 101.
        core.showAuthentificationDialog(37);
        pickAccount(activity, 37, ACCOUNT);
        ShadowActivity.IntentSenderRequest purchaseScreen = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(101, purchaseScreen.requestCode);
        purchaseScreen.send();
        // Sending the screen starts the store's activity, whose intent carries the payload built
        // from SKU and account.
        assertEquals("kia.data:" + ACCOUNT, shadowOf(app).getNextStartedActivity().getStringExtra("developerPayload"));

        // This signature wasn't made with the app's key, so handleActivityResult reports
        // VERIFICATION_FAILED.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, new Intent()
                .putExtra("INAPP_PURCHASE_DATA", KIA).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl"));
        assertTrue(Seen.dialog("Error: " + MotordataCore.ERROR_PURCHASING
                + "Signature verification failed for sku kia.data (Purchase signature verification failed)"));
        assertEquals(Arrays.asList(GET_EXTENSIONS), Seen.started(INTERFACE_DATA));
    }

    @Test
    public void cancelledOrRefusedPurchase() throws Exception {
        core.showAuthentificationDialog(37);
        pickAccount(activity, 37, ACCOUNT);
        // A cancel with null data maps to IABHELPER_USER_CANCELLED.
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_CANCELED, null);
        assertTrue(Seen.dialog("Error: " + MotordataCore.ERROR_PURCHASING + "User canceled. (User cancelled)"));

        // With the item owned, the store refuses the buy intent with code 7, which
        // launchPurchaseFlow reports as "Unable to buy item".
        store.addOwned("kia.data");
        core.showAuthentificationDialog(37);
        pickAccount(activity, 37, ACCOUNT);
        assertTrue(Seen.dialog("Error: " + MotordataCore.ERROR_PURCHASING + "Unable to buy item (Item Already Owned)"));

        // An OK result whose purchase fails the core's own check shows VERIFICATION_FAILED.
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null), new Purchase(KIA, ""));
        assertTrue(Seen.dialog("Error: " + MotordataCore.VERIFICATION_FAILED));

        core.showAuthentificationDialog(37);
        pickAccount(activity, 37, null);
        assertEquals(MotordataCore.GOOGLE_ACCOUNT_IS_REQUIRED, ShadowToast.getTextOfLatestToast());
        assertEquals(GET_EXTENSIONS, Seen.started(INTERFACE_DATA).get(3));
    }

    @Test
    public void activatedPluginBehindThePayloadCheck() throws Exception {
        installCore(true);
        // The offer's 1990000 is expected unchanged in the revenue report, followed by currency,
        // SKU and quantity 1.
        store.addOffer("lights.kia.data", 1990000, "RUB");
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, null),
                new Purchase("{\"orderId\":\"order.7\",\"productId\":\"lights.kia.data\"}", "signature"));

        assertEquals(Arrays.asList(information("Purchase successful!<BR>Kia lights plugin activated!")), Seen.broadcasts(SERVICE_DATA));
        String report = ShadowLog.getLogsForTag("YandexMetrica").get(0).msg;
        assertTrue(report, report.startsWith("reportRevenue: 1990000 RUB lights.kia.data x1 "));
        assertTrue(report, report.contains("\"OrderID\":\"order.7\""));
    }

    @Test
    public void anotherOperationInProgress() {
        // The purchase keeps the helper's slot claimed, so the query's flagStartAsync throws and
        // the core shows ILLEGAL_STATE_EXCEPTION.
        core.showAuthentificationDialog(37);
        pickAccount(activity, 37, ACCOUNT);
        core.startQueryingInventory();
        pickAccount(activity, 102, ACCOUNT);
        assertEquals(MotordataCore.ILLEGAL_STATE_EXCEPTION, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void prices() throws Exception {
        // Holds the async tasks so both price requests queue and then run together in runAll.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        store.addOffer("kia.data", 1990000, "RUB");
        core.startQueryingPrices(99);
        core.startQueryingPrices(37);
        executor.runAll();
        // One refreshPrices message is expected, with 1990000 shown as "1.99 RUB" and the price
        // map sent as an escaped JSON string.
        assertEquals(Arrays.asList("{\"Name\":\"refreshPrices\",\"Params\":{\"prices\":\"{\\\"kia.data\\\":\\\"1.99 RUB\\\"}\"}}"),
                Seen.started(INTERFACE_DATA));
    }

    @Test
    public void helperResults() throws Exception {
        // A fresh key pair lets the test sign KIA so that verifyPurchase accepts it.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        IabHelper helper = new IabHelper(app, Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT));
        final List<IabResult> results = new ArrayList<IabResult>();
        // Set directly, as launchPurchaseFlow would, so no service is needed.
        helper.mRequestCode = 101;
        helper.mPurchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
            public void onIabPurchaseFinished(IabResult result, Purchase info) {
                results.add(result);
            }
        };
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(KIA.getBytes());
        String signature = Base64.encodeToString(signer.sign(), Base64.DEFAULT);
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", KIA).putExtra("INAPP_DATA_SIGNATURE", signature);

        // A foreign request code returns false and adds no result, so the list below has four
        // entries.
        assertFalse(helper.handleActivityResult(55, Activity.RESULT_OK, data));
        assertTrue(helper.handleActivityResult(101, Activity.RESULT_OK, data));
        assertTrue(helper.handleActivityResult(101, Activity.RESULT_CANCELED, null));
        // RESPONSE_CODE 6 overrides the OK default; the unchanged signature is never checked.
        assertTrue(helper.handleActivityResult(101, Activity.RESULT_OK, new Intent(data).putExtra("RESPONSE_CODE", 6)));
        // A trailing space changes the signed bytes, so the same signature no longer verifies.
        assertTrue(helper.handleActivityResult(101, Activity.RESULT_OK, new Intent(data).putExtra("INAPP_PURCHASE_DATA", KIA + " ")));
        assertEquals("[Success (OK), User canceled. (User cancelled), Problem purchasing item. (Error), "
                + "Signature verification failed for sku kia.data (Purchase signature verification failed)]", results.toString());
    }
}
