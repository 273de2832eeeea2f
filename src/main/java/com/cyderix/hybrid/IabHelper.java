/*
 * Talks to the store's in-app billing service through a bound AIDL interface and turns every
 * answer into an IabResult code. startSetup binds the service and, once it connects, checks
 * billing support; mService stays null until then, and flagStartAsync refuses every query or
 * purchase while it is null. queryInventoryAsync and launchPurchaseFlow each claim the single
 * mAsyncOperation slot. The inventory query frees that slot on its worker thread before posting to
 * the main thread, while a launched purchase holds it until the host passes the result to
 * handleActivityResult. Owned and new purchases alike count only when verifyPurchase checks their
 * SHA1withRSA signature against the constructor's public key.
 */
package com.cyderix.hybrid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing helper (billing API version 3): binds the store's billing service, queries the
 * owned items and runs the purchase flow. Only one operation runs at a time; starting another
 * throws IllegalStateException. Purchase data counts only when its signature verifies with the
 * public key given to the constructor.
 */
public class IabHelper {
    /**
     * Codes the store itself returns; getResponseDesc also names the store's codes 1, 2 and 4 to
     * 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * Locally made result codes, negative so that getResponseDesc can tell them apart from the
     * store's codes 0 to 8.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * The only item type this class sends on its service calls.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle and Intent extra key under which the service reports its response code.
     */
    static final String RESPONSE_CODE = "RESPONSE_CODE";
    static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * inv is passed even when result is not OK, and then holds only the items read before the
     * failure.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * info is null unless purchase data was parsed; a parsed purchase whose signature failed is
     * still passed along.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Null before setup connects, after a disconnect and after dispose.
     */
    public IInAppBillingService mService;
    Context mContext;
    /**
     * Kept so dispose can unbind; null when binding failed.
     */
    ServiceConnection mServiceConn;
    /**
     * Base64 X.509 RSA public key that verifyPurchase checks signatures with.
     */
    String mSignatureBase64;
    boolean mDebugLog = false;
    // The running operation, or null when none runs
    String mAsyncOperation;
    /**
     * Request code of the last launched purchase; handleActivityResult ignores every other code,
     * and this stays 0 until a purchase is launched.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * The key is not parsed here: a malformed key only shows later, when every verifyPurchase call
     * returns false.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    /**
     * The listener hears the result later from onServiceConnected when the bind succeeds, or from
     * inside this call when bindService returns false.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Leaves mService null so later operations throw in flagStartAsync instead of
                // calling a disconnected binder.
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Starts at BILLING_UNAVAILABLE so a null proxy reports that without calling the
                // service.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // 3 is the billing API version from the class comment; every service call
                        // here passes the same 3.
                        response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Only an OK response counts as success; any other code, from the store or local,
                // is passed through unchanged.
                listener.onIabSetupFinished(new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
            }
        };

        // The platform rejects binding with an implicit service intent, so the store's package is
        // set explicitly.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means no matching service could be bound: the listener is told at once and
        // mServiceConn is dropped so dispose won't unbind it.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /**
     * Can run twice: the second call finds mServiceConn null and skips unbinding.
     */
    public void dispose() {
        logDebug("Disposing.");
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Reads the owned items on a worker thread and hands the Inventory to the listener on the main
     * thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Built here on the main looper so the listener runs on the main thread whatever thread
        // called this method.
        final Handler handler = new Handler(Looper.getMainLooper());
        // Claims the slot before the thread starts, so a second call, or a call before setup
        // connects, throws on the caller's thread.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            public void run() {
                final Inventory inv = new Inventory();
                IabResult result;
                try {
                    // Binder calls to the service block until it answers, which is why this runs
                    // off the main thread.
                    result = queryPurchases(inv);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                // The slot is freed before the post, so the listener may start another operation
                // as soon as it runs.
                flagEndAsync();
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, inv);
                    }
                });
            }
        }).start();
    }

    /**
     * Fills inv from the service's lists and stops at the first bad signature, leaving earlier
     * items in inv: for owned [a, b] with b's signature bad, inv holds a and the result is
     * VERIFICATION_FAILED naming b. A JSONException from parsing propagates and becomes
     * BAD_RESPONSE in queryInventoryAsync.
     */
    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        // The null argument is the continuation token, which asks for the first page of owned
        // items.
        Bundle ownedItems = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
        // Bundle.getInt returns 0 for a missing key, so a missing RESPONSE_CODE reads as OK.
        int response = ownedItems.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        // The two lists are matched by index: the i-th signature belongs to the i-th purchase
        // JSON.
        for (int i = 0; i < purchaseDataList.size(); i++) {
            Purchase purchase = new Purchase(purchaseDataList.get(i), signatureList.get(i));
            // Verifies the JSON text exactly as received, since the signature covers those bytes
            // and not the parsed fields.
            if (!verifyPurchase(purchase.getOriginalJson(), purchase.getSignature())) {
                return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku() + ".");
            }
            // Inventory keys by SKU, so a second purchase of the same SKU replaces the first.
            inv.addPurchase(purchase);
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks the store for the purchase screen of sku and starts it for requestCode; the result comes
     * back through handleActivityResult. A refusal by the store is reported to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Throws IllegalStateException before any service call if setup hasn't connected or
        // another operation runs; the listener is not called then.
        flagStartAsync("launchPurchaseFlow");
        try {
            // extraData is sent to the store with the request; the tests read it back as the
            // developerPayload extra.
            Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // On refusal no activity result will follow, so the slot is freed here before
            // reporting.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Saved before starting the screen so handleActivityResult can match the reply; the
            // slot stays claimed until that reply.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            // Empty fill-in intent and zero flag masks, so the store's intent is sent as it came.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // Each failure frees the slot and reports with a null purchase, as no purchase screen
            // was shown.
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a request code that is not the purchase flow's; otherwise reports the
     * purchase's success, cancel or failure to the purchase listener and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes leave the slot claimed and are left for the host to route
        // elsewhere.
        if (requestCode != mRequestCode) return false;
        // Any matching result ends the purchase, whatever its outcome.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // A null data, as on a cancel, gives null purchase fields and an OK response, so
        // resultCode alone decides.
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        // A missing RESPONSE_CODE extra also counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_OK : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);

        // Checked in order: resultCode, then the store's response, then both extras present, then
        // the signature; for example, RESULT_OK with RESPONSE_CODE 6 gives "Problem purchasing
        // item." with code 6, which getResponseDesc names "Error".
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else if (response != BILLING_RESPONSE_RESULT_OK) {
            result = new IabResult(response, "Problem purchasing item.");
        } else if (purchaseData == null || dataSignature == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "IAB returned null purchaseData or dataSignature");
        } else {
            try {
                // Parsed before verifying so the listener also gets the purchase when its
                // signature fails.
                purchase = new Purchase(purchaseData, dataSignature);
                if (verifyPurchase(purchaseData, dataSignature)) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } else {
                    result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku());
                }
            } catch (JSONException e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result);
        // After dispose the listener is null and the result is dropped, but true is still
        // returned.
        if (mPurchaseListener != null) mPurchaseListener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks the store's SHA1withRSA signature of the purchase data with the app's public key.
     */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every call.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // getBytes uses the default charset, UTF-8 on Android; the bytes must match the signed
            // text exactly, so even one added trailing space fails the check.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.e(TAG, "Purchase signature can't be verified: " + e);
            return false;
        }
    }

    void flagStartAsync(String operation) {
        // The service is checked first, so before setup this message wins even when another
        // operation is recorded.
        if (mService == null) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
        if (mAsyncOperation != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }

    void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Store codes 0 to 8 and the local codes map to fixed text; any other code, say 42, gives
     * "42:Unknown".
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User Canceled";
            case 2: return "Service Unavailable";
            case 3: return "Billing Unavailable";
            case 4: return "Item unavailable";
            case 5: return "Developer Error";
            case 6: return "Error";
            case 7: return "Item Already Owned";
            case 8: return "Item not owned";
            case IABHELPER_REMOTE_EXCEPTION: return "Remote exception during initialization";
            case IABHELPER_BAD_RESPONSE: return "Bad response received";
            case IABHELPER_VERIFICATION_FAILED: return "Purchase signature verification failed";
            case IABHELPER_SEND_INTENT_FAILED: return "Send intent failed";
            case IABHELPER_USER_CANCELLED: return "User cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "Unknown purchase response";
            default: return code + ":Unknown";
        }
    }
}
