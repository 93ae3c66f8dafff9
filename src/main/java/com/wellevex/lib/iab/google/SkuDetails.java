/*
 * Parses one product's JSON once, at construction, and keeps the raw text beside the extracted
 * fields, which the getters return unchanged; Inventory keys these objects by getSku.
 */
package com.wellevex.lib.iab.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the store lists it, parsed from the JSON of a getSkuDetails answer.
 */
public class SkuDetails {
    private final String mJson;
    private final String mSku;
    private final String mDescription;
    private final String mPrice;
    private final String mPriceCurrencyCode;

    /**
     * getString throws JSONException when productId is absent, so no instance exists without a
     * SKU; the other fields take optString's default instead of failing.
     */
    SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mDescription = o.optString("description");
        mPrice = o.optString("price");
        mPriceCurrencyCode = o.optString("price_currency_code");
    }

    public String getSku() {
        return mSku;
    }

    public String getDescription() {
        return mDescription;
    }

    /** The formatted, localized price, e.g. "$0.99". */
    public String getPrice() {
        return mPrice;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    @Override
    public String toString() {
        // Prints the raw JSON rather than the parsed fields, so a log shows everything the store
        // sent.
        return "SkuDetails:" + mJson;
    }
}
