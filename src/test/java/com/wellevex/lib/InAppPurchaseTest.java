/*
 * Runs in-app purchases from the game's LuaInAppPurchase calls through GooglePlayIabImpl to the
 * billing service it binds to. Prices, purchases, restores and consumes return results that are
 * polled later; results that come from worker threads are waited for with await, which keeps the
 * main looper running. One test binds PaidBillingService in place of the default service, so that
 * the buy request returns a purchase intent and the paid result can be sent back through
 * onActivityResult.
 */
package com.wellevex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.wellevex.lib.iab.google.GooglePlayIabImpl;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** In-app purchases through LuaInAppPurchase, GooglePlayIabImpl and the Play billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest {

    /** A store whose buy request is paid: the buy intent's result carries a purchase. */
    public static class PaidBillingService extends InAppBillingServiceStandIn {
        /**
         * Only getBuyIntent is changed: response code 0 and a PendingIntent under BUY_INTENT,
         * which GooglePlayIabImpl starts as the purchase screen.
         */
        @Override
        protected Bundle getBuyIntent(String sku, String type, String developerPayload) {
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("com.android.vending.billing.PURCHASE"), PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }
    }

    @Test
    public void pricesAreListedAndUnpaidTicketsEnd() {
        AppLauncher.launch();
        assertEquals("Google", LuaInAppPurchase.jniGetStoreName());

        // Before any price list has been asked for, a price reads as "pending".
        assertEquals("pending", LuaInAppPurchase.jniGetLocalizedPrice("gems_large"));
        LuaInAppPurchase.jniListLocalizedPrice("{\"0\":\"gems_small\",\"1\":\"gems_large\"}");
        // Prices are answered on worker threads, so the test polls until the value is no longer
        // "pending".
        await(() -> !"pending".equals(LuaInAppPurchase.jniGetLocalizedPrice("gems_large")));
        assertEquals("$9.99", LuaInAppPurchase.jniGetLocalizedPrice("gems_large"));
        assertEquals("USD", LuaInAppPurchase.jniGetCurrencyCode());

        int purchase = LuaInAppPurchase.jniPurchaseAsync("gems_small");
        assertEquals("Pending", LuaInAppPurchase.jniReadPurchaseResult(purchase));
        // With the service bound at launch, the purchase does not go through, and idling the
        // looper ends the ticket as Cancelled.
        ShadowLooper.idleMainLooper();
        assertEquals("Cancelled", LuaInAppPurchase.jniReadPurchaseResult(purchase));

        LuaInAppPurchase.jniRestoreAsync();
        await(() -> !"Pending".equals(LuaInAppPurchase.jniGetRestoreStatus()));
        assertEquals("Done", LuaInAppPurchase.jniGetRestoreStatus());
        // Restore finishes as Done but reports nothing, so gems_small is not restored.
        assertFalse(LuaInAppPurchase.jniIsProductRestored("gems_small"));

        // Consuming a product that was never bought gives a ticket whose result is Error.
        assertEquals("Error", LuaInAppPurchase.jniReadPurchaseResult(LuaInAppPurchase.jniConsumeProduct("gems_small")));
    }

    @Test
    public void purchasesUpdatedBroadcastIsReportedOnce() {
        AppLauncher.launch();
        // Reads and clears any update flag left from launch, so the check below sees only the
        // broadcast.
        LuaInAppPurchase.jniHasReceivedPayementUpdate();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        ShadowLooper.idleMainLooper();

        assertTrue(LuaInAppPurchase.jniHasReceivedPayementUpdate());
        // The flag is cleared when read, so the second call returns false.
        assertFalse(LuaInAppPurchase.jniHasReceivedPayementUpdate());
    }

    @Test
    public void paidPurchaseIsValidatedOnceAndRefused() throws Exception {
        WelbeLioActivityGoogleplay activity = AppLauncher.launch();
        // The bind intent the billing code uses, limited to the store's package; it is mapped to
        // PaidBillingService on the next line.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PaidBillingService.class.getName()), new PaidBillingService().onBind(bind));
        // A new GooglePlayIabImpl is installed so it binds to the paid service; idling lets the
        // connection complete.
        LuaInAppPurchase.initialize(new GooglePlayIabImpl(activity));
        ShadowLooper.idleMainLooper();

        int ticket = LuaInAppPurchase.jniPurchaseAsync("gems_small");
        ShadowLooper.idleMainLooper();
        // The purchase screen is started through an IntentSender; its request code is needed to
        // deliver the result.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent paid = new Intent()
                .putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"gems_small\",\"purchaseToken\":\"token-1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "signature-1");
        // The activity hands the result to billing twice; the purchase is taken once.
        activity.onActivityResult(request.requestCode, Activity.RESULT_OK, paid);

        await(() -> !"Pending".equals(LuaInAppPurchase.jniReadPurchaseResult(ticket)));
        // The paid purchase goes to validation and is refused, so the ticket ends as Error and the
        // product is not marked restored.
        assertEquals("Error", LuaInAppPurchase.jniReadPurchaseResult(ticket));
        // Exactly one jniCallValidateReceipt line in the native log shows the result was processed
        // once.
        assertEquals(1, ShadowLog.getLogsForTag("NativeGame").stream()
                .filter(item -> item.msg.startsWith("jniCallValidateReceipt")).count());
        assertFalse(LuaInAppPurchase.jniIsProductRestored("gems_small"));
    }

    /** Runs the main looper until the store's worker threads have answered. */
    private static void await(BooleanSupplier done) {
        // At most 500 rounds of 10 ms, about five seconds; if the condition never holds it returns
        // without failing, and the next assertion reports the failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
