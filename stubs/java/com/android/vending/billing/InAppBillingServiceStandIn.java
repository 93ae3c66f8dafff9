// Stand-in for Google Play's in-app billing service (version 3): no store here and nobody pays.
// Billing is supported, SKU details come from the small catalogue below, a buy request answers
// that the user cancelled, nothing is owned, and consuming answers "item not owned".
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class InAppBillingServiceStandIn extends Service {
    static final int RESULT_OK = 0;
    static final int RESULT_USER_CANCELED = 1;
    static final int RESULT_BILLING_UNAVAILABLE = 3;
    static final int RESULT_DEVELOPER_ERROR = 5;
    static final int RESULT_ITEM_NOT_OWNED = 8;

    /** The catalogue: SKU, title, description, price, currency. */
    private static final String[][] CATALOGUE = {
            {"gems_small", "Small gem pouch", "A pouch of 100 gems", "$0.99", "USD"},
            {"gems_large", "Large gem chest", "A chest of 1200 gems", "$9.99", "USD"},
    };

    private final IInAppBillingService.Stub mBinder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return InAppBillingServiceStandIn.this.isBillingSupported(apiVersion, type);
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            return InAppBillingServiceStandIn.this.getSkuDetails(apiVersion, type, skusBundle);
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            return InAppBillingServiceStandIn.this.getBuyIntent(sku, type, developerPayload);
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            return InAppBillingServiceStandIn.this.getPurchases(type);
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return InAppBillingServiceStandIn.this.consumePurchase(purchaseToken);
        }
    };

    public InAppBillingServiceStandIn() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    protected int isBillingSupported(int apiVersion, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    protected Bundle getSkuDetails(int apiVersion, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle != null ? skusBundle.getStringArrayList("ITEM_ID_LIST") : null;
        if (isBillingSupported(apiVersion, type) != RESULT_OK || skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String[] item : CATALOGUE) {
            if (skus.contains(item[0])) {
                try {
                    details.add(new JSONObject().put("productId", item[0]).put("type", type)
                            .put("title", item[1]).put("description", item[2])
                            .put("price", item[3]).put("price_currency_code", item[4]).toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    protected Bundle getBuyIntent(String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }

    protected Bundle getPurchases(String type) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return answer;
    }

    protected int consumePurchase(String purchaseToken) {
        return RESULT_ITEM_NOT_OWNED;
    }
}
