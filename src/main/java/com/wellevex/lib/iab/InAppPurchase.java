/*
 * Abstract contract for a store billing backend: callers pass an int ticket with each request, and
 * implementations report the outcome for that ticket with one of the IAB_RESULT codes, while
 * getBillingAPI identifies the backend with one of the BILLING_API values.
 */
package com.wellevex.lib.iab;

import android.content.Intent;

import java.util.List;

public abstract class InAppPurchase {
    /**
     * Negative codes mark outcomes where nothing was bought or granted; positive codes mark a
     * success or a consumption.
     */
    public static final int IAB_RESULT_CANCELLED = -2;
    public static final int IAB_RESULT_FAILURE = -1;
    public static final int IAB_RESULT_SUCCESS = 1;
    public static final int IAB_RESULT_CONSUMED = 2;
    public static final int IAB_RESULT_ALREADY_OWNED = -3;

    public static final int BILLING_API_NONE = 0;
    public static final int BILLING_API_APPLE = 1;
    public static final int BILLING_API_GOOGLE = 2;
    public static final int BILLING_API_AMAZON = 3;

    public abstract void queryProductsDetails(List<String> productIds);


    public abstract String getCurrencyCode();

    public abstract String getPublicKey();

    public abstract boolean arePurchaseEnabled();

    public abstract void purchase(String sku, final int ticket);

    public abstract boolean wasProductPurchased(String productIdentifier);

    public abstract void fetchPurchases(final int ticket);

    public abstract void consume(final String sku, final int ticket);

    public abstract boolean handleActivityResult(final int requestCode, final int resultCode, final Intent data);

    public abstract void onPause();

    public abstract void onResume();

    public abstract void dispose();

    public abstract int getBillingAPI();

    /**
     * Starts native validation of a receipt and returns a request id; jniResultValidateReceipt
     * gives the current answer for that id, so callers poll it until it changes.
     */
    public static native int   jniCallValidateReceipt(String p_receipt, String p_productIdentifier, String p_formattedPrice);
    public static native String  jniResultValidateReceipt(int requestId);

}
