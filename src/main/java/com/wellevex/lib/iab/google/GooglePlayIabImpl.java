/*
 * Implements the InAppPurchase contract on top of IabHelper, turning each request into an
 * asynchronous helper call whose outcome reaches the script layer through
 * LuaInAppPurchase.onIabPurchaseResult with the caller's ticket. Purchases and restores both end
 * in verifyReceiptExtended, which hands each receipt to a single worker thread that starts native
 * validation and polls for its answer. Validated purchases go into mPurchasesCache, keyed by SKU,
 * which backs wasProductPurchased and consume. During a restore, numValidations counts outstanding
 * validations, and success is reported only when it drops to zero. Setup, started in the
 * constructor, must finish before prices can be queried or the broadcast receiver registered.
 */
package com.wellevex.lib.iab.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.welbelio.googleplay.R;
import com.wellevex.lib.Logger;
import com.wellevex.lib.LuaInAppPurchase;
import com.wellevex.lib.WelbeLioActivity;
import com.wellevex.lib.iab.InAppPurchase;
import com.wellevex.lib.util.UiHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GooglePlayIabImpl extends InAppPurchase implements IabBroadcastReceiver.IabBroadcastListener  {
    private static final String TAG = "BillingImplGoogle";

    private static final int RC_REQUEST = 30737;

    private Context mContext;
    private IabHelper mHelper;
    private IabBroadcastReceiver mBroadcastReceiver;
    private List<String> mSkuToQuery;
    /**
     * Purchases whose receipts passed validation, keyed by SKU, so a later purchase of the same
     * SKU replaces the earlier entry; read by wasProductPurchased and consume, and cleared per SKU
     * when a purchase is consumed.
     */
    private HashMap<String, Purchase> mPurchasesCache = new HashMap<>();
    private boolean mBroadcastReceiverRegistered = false;
    private String mCurrencyCode;
    private String mPublicKey;
    /**
     * Outstanding restore validations: raised once per receipt on its first attempt, lowered on
     * each success, and zeroed by a restore failure or by the start of a new restore.
     */
    private int numValidations;

    @Override
    public void receivedBroadcast() {
        LuaInAppPurchase.onReceivedBroadcast();
    }

    @Override
    public int getBillingAPI() {
        return BILLING_API_GOOGLE;
    }

    @Override
    public String getCurrencyCode() {
        return mCurrencyCode;
    }

    @Override
    public String getPublicKey() {
        return mPublicKey;
    }

    public GooglePlayIabImpl(Context in_Context) {
        mContext = in_Context;
        // The key is read from resources and given to the helper before the check, so a key still
        // containing PLACEHOLDER makes construction throw a RuntimeException.
        mPublicKey = in_Context.getString(R.string.gplay_key);
        mHelper = new IabHelper(in_Context, getPublicKey());
        if (mPublicKey.contains("PLACEHOLDER")) {
            throw new RuntimeException("Please put your app's public key in gplay_key");
        }
        mHelper.enableDebugLogging(WelbeLioActivity.isInDebugMode());

        // SKU list used by every inventory query, fixed at construction; Arrays.asList gives a
        // fixed-size list.
        mSkuToQuery = Arrays.asList(in_Context.getResources().getStringArray(R.array.ggplay_iap_list));

        Logger.v(TAG, "Billing: start Setup.");
        // Setup runs asynchronously; queryProductsDetails checks mHelper.mSetupDone, and onResume
        // does nothing while mBroadcastReceiver is still null, so both wait for this listener.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.v(TAG, "Billing: Setup finished");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }

                // Important: Dynamically register for broadcast messages about updated purchases.
                mBroadcastReceiver = new IabBroadcastReceiver(GooglePlayIabImpl.this);
                // Registering here covers the case where onResume already ran while the receiver
                // was still null.
                onResume();
            }
        });
    }

    private void refreshPrices(Inventory inventory) {
        Logger.v(TAG, "Found " + inventory.getAllSkus().size() + " product(s).");
        for (SkuDetails sku : inventory.getAllSkus()) {
            if (sku != null) {
                Logger.v(TAG, sku.getSku() + ": " + sku.getDescription() + ": " + sku.getPrice());
                // Each SKU overwrites the currency code, so with several SKUs the last one
                // iterated decides the value.
                mCurrencyCode = sku.getPriceCurrencyCode();
                LuaInAppPurchase.onIabReceivedPrice(sku.getSku(), sku.getPrice());
            }
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mRefreshPricesListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.v(TAG, "QueryInventory finished");

            // Is it a failure?
            if (result.isFailure()) {
                complain("onQueryInventoryFinished: " + result);
                return;
            }
            refreshPrices(inventory);
        }
    };


    //=============================================
    // Single worker thread that runs the receipt validations
    private static final int KEEP_ALIVE_TIME = 60;
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    private final BlockingQueue<Runnable> mDecodeWorkQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * Core and maximum size of one with an unbounded queue: validations run strictly one at a time
     * in submission order, and the keep-alive has no effect because core threads do not time out
     * by default.
     */
    private ThreadPoolExecutor mDecodeThreadPool = new ThreadPoolExecutor(1, 1, KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, mDecodeWorkQueue);

    @Override
    public void queryProductsDetails(List<String> productIds) {
        // Does nothing before setup has finished; the query uses the SKU list from resources
        // rather than productIds, and prices arrive later through mRefreshPricesListener.
        if (mHelper.mSetupDone) {
            try {
                mHelper.queryInventoryAsync(true, mSkuToQuery, null, mRefreshPricesListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.logThrowable(e);
            }
        }
    }

    @Override
    public boolean arePurchaseEnabled() {
        return true;
    }

    private class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        final int ticket;

        private OnIabPurchaseFinishedListener(int _ticket) {
            ticket = _ticket;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.v(TAG, "onIabPurchaseFinished: " + result + ", purchase: " + purchase);

            // Checked before failure so that a cancelled flow reports IAB_RESULT_CANCELLED rather
            // than a failure code.
            if (result.isCancelled())
            {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_CANCELLED);
            }
            else if (result.isFailure() || purchase == null) {
                // 7 is the billing response code for an item that is already owned
                if (result.getResponse() == 7) {
                    LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_ALREADY_OWNED);
                } else {
                    LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
                }
            } else {
                // A successful purchase is reported to the ticket only after its receipt has been
                // validated.
                verifyReceiptExtended(false, ticket, purchase);
            }
        }
    };

    /**
     * Aborts a restore: zeroing the counter makes later completions and failures for the same
     * restore do nothing, so failure is reported for the ticket only once.
     */
    private void cancelValidation(final int ticket)
    {
        if (numValidations > 0)
        {
            Logger.v(TAG, "Cancel validation " + numValidations + " pending");
            numValidations = 0;
            if (ticket != 0)
            {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
            }
        }
    }

    /**
     * Example: three owned SKUs raise the counter to 3, and the third completion brings it to 0
     * and reports IAB_RESULT_SUCCESS with "Done" for the ticket.
     */
    private void completeValidation(final int ticket)
    {
        if (numValidations > 0)
        {
            Logger.v(TAG, "completeValidation " + numValidations + " left");
            numValidations--;
            if (numValidations == 0)
            {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_SUCCESS, "Done");
            }
        }
    }

    private void onValidatedReceipt(boolean restoreOnly, final int ticket, Purchase purchase, String transactionId)
    {
        // Restores report through the shared counter; a single purchase reports its own
        // transaction id directly. A ticket of 0 means no result is sent.
        if (restoreOnly)
        {
            Logger.v(TAG, "Restored purchase successfully verified.");
            mPurchasesCache.put(purchase.getSku(), purchase);
            completeValidation(ticket);
        }
        else
        {
            mPurchasesCache.put(purchase.getSku(), purchase);
            Logger.v(TAG, "Purchase successfully verified.");
            if (ticket != 0)
            {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_SUCCESS, transactionId);
            }
        }
    }

    private void onFailedReceipt(boolean restoreOnly, final int ticket)
    {
        Logger.v(TAG, "Purchase verification failed.");
        if (restoreOnly)
        {
            cancelValidation(ticket);
        }
        else
        {
            if (ticket != 0)
            {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
            }
        }
    }

    /**
     * Checks only for a connected active network, not that the validation service can be reached.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private boolean verifyReceiptExtended(boolean restoreOnly, final int ticket, final Purchase purchase)
    {
        return verifyReceiptExtended(restoreOnly, ticket, purchase, 0);
    }

    /**
     * numRetries is 0 for a fresh receipt and 1 or 2 for retries, so the counter grows only once
     * per receipt however many attempts it takes.
     */
    private boolean verifyReceiptExtended(boolean restoreOnly, final int ticket, final Purchase purchase, int numRetries)
    {
        Logger.v(TAG, "== VerifyReceiptExtended");

        // Returning before the counter is raised means an offline receipt never touches
        // numValidations.
        if (!isNetworkAvailable()) {
            Logger.e(TAG, "== Offline");
            return false;
        }

        if (numRetries == 0)
        {
            numValidations++;
        }

        // A restored SKU already in the cache counts as validated without calling native code.
        if (restoreOnly && mPurchasesCache.containsKey(purchase.getSku()))
        {
            completeValidation(ticket);
            return true;
        }

        Runnable runnable= new Runnable() {
                    @Override
                    public void run() {
                        String p_receipt = null;
                        String p_formattedPrice = null;
                        try {
                            // The receipt JSON and the localized price are URL-encoded for the
                            // native call; the encoding exception cannot occur for UTF-8, which
                            // every Java platform supports.
                            p_receipt = URLEncoder.encode(purchase.getOriginalJson(), "UTF-8");
                            p_formattedPrice = URLEncoder.encode(LuaInAppPurchase.jniGetLocalizedPrice(purchase.getSku()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String p_productIdentifier = purchase.getSignature();

                        Logger.v(TAG, "== receipt:" + p_receipt);
                        Logger.v(TAG, "== price:" + p_formattedPrice);
                        Logger.v(TAG, "== sku:" + p_productIdentifier);

                        // Starts validation and gets a request id; the loop below then polls with
                        // it on this worker thread, which holds back all later validations until
                        // an answer other than Pending arrives.
                        int p_requestId = jniCallValidateReceipt( p_receipt, p_productIdentifier, p_formattedPrice );
                        // Now wait for response
                        String transactionId = "PENDING";
                        while (true) {
                            try {
                                Thread.sleep(67); // check 15x/ sec
                            } catch (InterruptedException e) {
                            }
                            transactionId = jniResultValidateReceipt(p_requestId);
                            if (!transactionId.equals("Pending")) {
                                break;
                            }
                        }

                        Logger.v(TAG, "== jniResultValidateReceipt= " + transactionId);
                        // Error and empty answers fail, Retry resubmits the receipt, and any other
                        // string is taken as the transaction id.
                        switch (transactionId) {
                            case "Error":
                            case "Pending":
                            case "":
                                onFailedReceipt(restoreOnly, ticket);
                                break;
                            case "Retry":
                                // At most two retries, so three attempts in all: numRetries 0 and
                                // 1 resubmit, 2 fails. Each retry is queued behind the current
                                // task on the single worker thread.
                                if (numRetries < 2)
                                {
                                    verifyReceiptExtended(restoreOnly, ticket, purchase, numRetries+1);
                                }
                                else
                                {
                                    onFailedReceipt(restoreOnly, ticket);
                                }
                                break;
                            default:
                                Logger.v(TAG, "== transactionId= " + transactionId);
                                onValidatedReceipt(restoreOnly, ticket, purchase, transactionId);
                                break;
                        }
                    }
        };
        mDecodeThreadPool.execute(runnable);

        return true;
    }

    private class OnRestoreInventoryListener implements IabHelper.QueryInventoryFinishedListener {
        final int ticket;

        private OnRestoreInventoryListener(int _ticket) {
            ticket = _ticket;
        }

        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure() || result.isCancelled()) {
                complain("onQueryInventoryFinished: " + result);
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
            } else {
                // Resets the counter for this restore before any of its receipts is counted.
                numValidations = 0;
                refreshPrices(inventory);
                // Each owned SKU is validated in restore mode; the last completion reports success
                // through completeValidation.
                for (String ownedSku : inventory.getAllOwnedSkus()) {
                    Purchase purchase = inventory.getPurchase(ownedSku);
                    verifyReceiptExtended(true, ticket, purchase);
                }
                // With no purchases nothing was queued, so success has to be reported here
                // directly.
                if (inventory.getAllPurchases().size() == 0) {
                    LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_SUCCESS);
                }
            }
        }
    }

    @Override
    public void fetchPurchases(final int ticket) {
        Logger.v(TAG, "fetchPurchases");

        // Posting to the main looper runs the helper call on the UI thread whatever thread
        // fetchPurchases is called from.
        Handler mHandler = new Handler(mContext.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // flagEndAsync clears the helper's in-progress flag first, so an operation
                    // left pending earlier does not make this query throw.
                    mHelper.flagEndAsync();
                    mHelper.queryInventoryAsync(true, mSkuToQuery, null, new OnRestoreInventoryListener(ticket));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
                }
            }
        });
    }

    @Override
    public boolean wasProductPurchased(String sku) {
        return mPurchasesCache.containsKey(sku);
    }

    private class OnConsumeFinishedListener implements IabHelper.OnConsumeFinishedListener
    {
        final int ticket;

        private OnConsumeFinishedListener(int _ticket)
        {
            ticket = _ticket;
        }

        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.v(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_CONSUMED);
                mPurchasesCache.remove(purchase.getSku());
            }
            else {
                LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
                complain("Error while consuming: " + result);
            }
            Logger.v(TAG, "End consumption flow.");
        }
    }

    @Override
    public void consume(final String mSku, final int ticket) {
        // Only cached, that is validated, purchases can be consumed; any other SKU fails at once
        // without touching the helper.
        boolean ok = (mPurchasesCache.get(mSku) != null) ? true : false;
        if (ok) {
            Handler mHandler = new Handler(mContext.getMainLooper());
            // The purchase is captured before posting, so the posted task consumes this purchase
            // even if the cache changes meanwhile.
            final Purchase purchase = mPurchasesCache.get(mSku);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        mHelper.consumeAsync(purchase, new OnConsumeFinishedListener(ticket));
                        mPurchasesCache.remove(mSku);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                    }
                }
            });
        } else {
            LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
        }
    }

    @Override
    public void purchase(final String mSku, final int ticket) {
        Handler mHandler = new Handler(mContext.getMainLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.flagEndAsync();
                    // The context must be an Activity for the purchase flow; if it is not, the
                    // cast throws and the catch reports failure for the ticket.
                    mHelper.launchPurchaseFlow((Activity) mContext, mSku, RC_REQUEST, new OnIabPurchaseFinishedListener(ticket), getDeveloperPayload(mSku));
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    LuaInAppPurchase.onIabPurchaseResult(ticket, IAB_RESULT_FAILURE);
                }
            }
        });
    }

    private void unregisterBroadcastReceiver() {
        // The flag stops a second call from unregistering a receiver that is not registered, which
        // the platform rejects with an exception.
        if (mBroadcastReceiverRegistered && mBroadcastReceiver != null) {
            mBroadcastReceiverRegistered = false;
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void dispose() {
        Logger.v(TAG, "Destroying helper.");

        try {
            unregisterBroadcastReceiver();
            if (mHelper != null) {
                mHelper.disposeWhenFinished();
            }
        } catch (Throwable t) {
            Logger.logThrowable(t);
        }

        // With the helper null, handleActivityResult returns false from then on.
        mHelper = null;
        mBroadcastReceiver = null;
    }

    @Override
    public void onPause() {
        Logger.v(TAG, "onPause");
        unregisterBroadcastReceiver();
    }

    @Override
    public void onResume() {
        Logger.v(TAG, "onResume");
        // Does nothing until setup has created the receiver, and nothing after dispose.
        if (mBroadcastReceiver != null) {
            Logger.v(TAG, "registerReceiver");

            try {
                // Dynamically register for broadcast messages about updated purchases.
                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                mContext.registerReceiver(mBroadcastReceiver, broadcastFilter);
                mBroadcastReceiverRegistered = true;
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
        }
    }

    @Override
    public boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Logger.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (mHelper == null) return false;
        // Returns true only for results the helper claims, so the host can pass other activity
        // results on.
        if (mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Logger.d(TAG, "onActivityResult handled by IABUtil.");
            return true;
        }
        return false;
    }

    private String getDeveloperPayload(String purchaseSku) {
        // Sum of the sku's bytes plus a fixed offset, as hex
        long result = 0;
        // getBytes uses the platform default charset and Java bytes are signed, so non-ASCII
        // characters can add negative values. Example: "ab" sums 97 + 98 = 195.
        for (byte b : purchaseSku.getBytes()) {
            result += (long)b;
        }

        // A small byte sum gives a negative difference (195 - 121274639 = -121274444), for which
        // Long.toHexString prints the 16-digit two's complement form.
        return Long.toHexString(result -121274639);
    }

    private void complain(String message) {
        Logger.e(TAG, message);

        // The toast appears only in debug mode; otherwise the message is only logged.
        if (WelbeLioActivity.isInDebugMode()) {
            UiHelper.showToastMessage(message);
        }
    }

}
