/*
 * Wraps Google Play billing calls so callers get IabResult values and parsed Purchase, SkuDetails
 * and Inventory objects instead of raw Bundles. startSetup must succeed before
 * queryInventoryAsync, launchPurchaseFlow or consumeAsync, which otherwise throw
 * IllegalStateException. flagStartAsync and flagEndAsync guard the single running operation, and a
 * purchase stays in progress until handleActivityResult takes its result. disposeWhenFinished
 * unbinds the service, waiting for the running operation to end.
 */
package com.wellevex.lib.iab.google;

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
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.wellevex.lib.Logger;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Client of Google Play's in-app billing service, version 3, for one-time ("inapp") products.
 * It binds the Play Store's billing service and speaks its AIDL interface; every answer is a
 * Bundle carrying RESPONSE_CODE. One async operation runs at a time. Store calls of an async
 * operation run on a worker thread and their listener is called on the main thread.
 * Signatures are not checked here: receipts go to the native game for validation with the
 * public key kept here.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";

    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String VENDING_PACKAGE = "com.android.vending";
    /** The most SKUs one getSkuDetails call takes. */
    private static final int SKU_DETAILS_BATCH = 20;

    // Billing service response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own result codes
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    /**
     * Negative codes are the helper's own, apart from the store's codes; IABHELPER_BAD_RESPONSE
     * covers a null answer, a non-numeric RESPONSE_CODE, missing or mismatched lists and JSON that
     * fails to parse.
     */
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // Bundle keys of the billing service's answers
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * The purchase comes first and the result second, the reverse of the purchase listener's
     * order.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an async operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** True once the billing service is bound and supports billing v3. */
    boolean mSetupDone = false;

    /**
     * The application context is kept, so the service is bound to the app and not to the activity
     * that was passed in.
     */
    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Worker threads post their results here, so listeners and the async flags are only touched on
     * the main thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Never reset once true: every later call that checks it throws, and late service connections
     * or worker results are dropped.
     */
    private boolean mDisposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then disposes.
     */
    private boolean mDisposeAfterAsync = false;
    private boolean mAsyncInProgress = false;
    /**
     * Name of the running operation, used only in the in-progress exception message.
     */
    private String mAsyncOperation = "";
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /** The pending purchase flow: its request code and listener; the listener is taken once. */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service. The listener hears once whether billing v3 is supported; with
     * no billing service on the device it hears BILLING_UNAVAILABLE.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A disposed helper cannot be set up again; a new IabHelper is needed.
        checkNotDisposed();
        if (mSetupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored and the listener is not
                // called.
                if (mDisposed) {
                    return;
                }
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        // Any response but OK leaves mSetupDone false and reaches the listener as
                        // is, so callers see the store's own code.
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                logDebug("Setup finished: " + result);
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                // Only the binder reference is cleared; setup state and the listener are left as
                // they are.
                mService = null;
            }
        };

        Intent serviceIntent = new Intent(BIND_ACTION);
        serviceIntent.setPackage(VENDING_PACKAGE);
        // bindService returns false when nothing answers the intent; the connection is dropped and
        // the listener hears BILLING_UNAVAILABLE at once, on the calling thread.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Queries owned purchases and, when asked, the details of the owned SKUs and of the one-time
     * SKUs given. No subscriptions are sold, so moreSubsSkus is not queried.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Setup is checked before the async flag, so a helper that is not set up throws without
        // marking an operation in progress.
        checkSetupDone("queryInventory");
        // From here the flag stays set until the posted result runs flagEndAsync.
        flagStartAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                int response;
                try {
                    // Purchases are read first so the owned SKUs are known when details are asked
                    // for; a failed purchase query skips the details.
                    response = queryPurchases(inventory);
                    if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                        response = querySkuDetails(ITEM_TYPE_INAPP, inventory, moreItemSkus);
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (JSONException e) {
                    response = IABHELPER_BAD_RESPONSE;
                }
                // The inventory is passed even on failure, holding whatever was read before the
                // error.
                final IabResult result = new IabResult(response, "Inventory refresh");
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // flagEndAsync runs before the listener so the listener can start another
                        // operation; if it performs a deferred dispose, mDisposed is true and the
                        // listener is skipped.
                        flagEndAsync();
                        logDebug("Inventory: " + result);
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /**
     * Asks the store for a buy intent and starts it for a result, which handleActivityResult
     * takes. If the store answers at once (e.g. the user cancelled), the listener hears it now.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        logDebug("Buying " + sku);
        IabResult result;
        try {
            // Unlike inventory and consume, this binder call runs on the calling thread.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            PendingIntent pendingIntent = buyIntentBundle != null ? (PendingIntent) buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT) : null;
            // On success the flag stays set and the listener is stored; handleActivityResult ends
            // both when the purchase screen returns.
            if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent != null) {
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The request code lets handleActivityResult pick this result out of the
                // activity's others; the empty Intent and zero flags add nothing to the store's
                // intent.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // OK without a buy intent counts as IABHELPER_BAD_RESPONSE; any other store code
            // passes through as is.
            result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // On every failure path the flag is cleared before the listener runs, so the listener may
        // retry at once; it gets a null Purchase.
        mPurchaseListener = null;
        flagEndAsync();
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Takes the result of the purchase screen started by launchPurchaseFlow. Answers true when
     * the result was that purchase's; a purchase result is taken once, so handing the same
     * result again answers false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with another request code leaves the pending purchase untouched, so the
        // activity can pass every result here.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        // Cleared before the listener runs, so the listener may start the next operation; a
        // deferred dispose happens here too.
        flagEndAsync();

        IabResult result;
        Purchase purchase = null;
        // RESULT_CANCELED maps to the helper's own cancel code, not the store's USER_CANCELED; any
        // other non-OK result, or OK without data, is an unknown response.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User cancelled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
        } else {
            // Even with RESULT_OK, the store's RESPONSE_CODE in the extras decides; missing extras
            // count as a bad response and a missing code as OK.
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
            String signature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null || signature == null) {
                result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Purchase data or signature missing.");
            } else {
                try {
                    // A Purchase is built only when data and signature are both present and the
                    // JSON parses; on any other path the listener gets null.
                    purchase = new Purchase(purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Consumes an owned purchase so it can be bought again. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        checkSetupDone("consume");
        flagStartAsync("consume");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // consumePurchase answers with a bare response code, not a Bundle; the
                    // purchase token names what is consumed.
                    response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                final IabResult result = new IabResult(response, "Consume " + purchase.getSku());
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // As for the inventory, the flag is cleared first, and a dispose performed
                        // there keeps the listener from being called.
                        flagEndAsync();
                        if (!mDisposed && listener != null) {
                            listener.onConsumeFinished(purchase, result);
                        }
                    }
                });
            }
        }, TAG).start();
    }

    /** Ends the running async operation, so another may start. */
    public void flagEndAsync() {
        // Clears the flag whichever operation set it; a deferred dispose runs here.
        mAsyncInProgress = false;
        mAsyncOperation = "";
        if (mDisposeAfterAsync) {
            dispose();
        }
    }

    /** Unbinds the service now, or when the running async operation ends. */
    public void disposeWhenFinished() {
        // With no operation running, the helper is disposed at once. Otherwise flagEndAsync does
        // it later: inventory and consume results are then dropped, while a purchase result
        // already taken by handleActivityResult is still delivered.
        if (mAsyncInProgress) {
            mDisposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    private void dispose() {
        // A second dispose finds mServiceConn null and does not unbind again.
        mDisposeAfterAsync = false;
        mSetupDone = false;
        mDisposed = true;
        if (mServiceConn != null) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; this is logged and ignored.
                mContext.unbindService(mServiceConn);
            } catch (IllegalArgumentException e) {
                Logger.logThrowable(e);
            }
        }
        mServiceConn = null;
        mService = null;
        // With the listener gone, a purchase screen that returns after dispose is not handled and
        // handleActivityResult answers false.
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        // A second start while the flag is set throws and changes nothing; the message names both
        // operations.
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start " + operation + ": " + mAsyncOperation + " is in progress.");
        }
        mAsyncInProgress = true;
        mAsyncOperation = operation;
    }

    private void checkNotDisposed() {
        if (mDisposed) {
            throw new IllegalStateException("IabHelper was disposed of.");
        }
    }

    private void checkSetupDone(String operation) {
        checkNotDisposed();
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform " + operation);
        }
    }

    /** Reads the owned one-time purchases, page by page. */
    private int queryPurchases(Inventory inventory) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // A null token asks for the first page; each answer's continuation token asks for the
            // next, until the token is null or empty.
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> purchaseData = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signatures are parallel lists paired by index; a missing list or a length
            // mismatch stops with a bad response, and the purchases already added stay.
            if (purchaseData == null || signatures == null || purchaseData.size() != signatures.size()) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < purchaseData.size(); i++) {
                inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
            }
            continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** Reads the details of the owned SKUs and of the SKUs given. */
    private int querySkuDetails(String itemType, Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException {
        // The LinkedHashSet drops SKUs that are both owned and given, and keeps the owned ones
        // first.
        Set<String> skus = new LinkedHashSet<>(inventory.getAllOwnedSkus());
        if (moreSkus != null) {
            skus.addAll(moreSkus);
        }
        List<String> all = new ArrayList<>(skus);
        // SKUs go out in batches of 20: 45 SKUs make calls for indexes 0 to 19, 20 to 39 and 40 to
        // 44. With no SKUs at all, no call is made and the result is OK.
        for (int start = 0; start < all.size(); start += SKU_DETAILS_BATCH) {
            Bundle query = new Bundle();
            // The subList view is copied because putStringArrayList takes an ArrayList.
            query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<>(all.subList(start, Math.min(start + SKU_DETAILS_BATCH, all.size()))));
            Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), itemType, query);
            int response = getResponseCode(details);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> list = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
            if (list == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (String json : list) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /** RESPONSE_CODE of an answer; the store leaves it out when it is OK. */
    private static int getResponseCode(Bundle answer) {
        if (answer == null) {
            return IABHELPER_BAD_RESPONSE;
        }
        // The value's type is not assumed: any Number is accepted, and anything else counts as a
        // bad response.
        Object o = answer.get(RESPONSE_CODE);
        if (o == null) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Logger.d(TAG, message);
        }
    }
}
