package com.wellevex.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import com.android.vending.billing.InAppBillingServiceStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app under Robolectric as Android would: Robolectric creates WelbeLioApplication from
 * the manifest, then the launcher activity is created, started, resumed and shown. Only the
 * device's part is done here. The activity is never destroyed: its onDestroy ends the process.
 */
public final class AppLauncher {

    private AppLauncher() {
    }

    public static WelbeLioActivityGoogleplay launch() {
        return launch(new Intent(Intent.ACTION_MAIN));
    }

    public static WelbeLioActivityGoogleplay launch(Intent intent) {
        return start(intent).get();
    }

    public static ActivityController<WelbeLioActivityGoogleplay> start(Intent intent) {
        Application application = RuntimeEnvironment.getApplication();
        installPlayStore(application);
        intent.setClassName(application, WelbeLioActivityGoogleplay.class.getName());
        return Robolectric.buildActivity(WelbeLioActivityGoogleplay.class, intent).setup();
    }

    /** The messages logged under a tag, in order. */
    static List<String> logs(String tag) {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The device's Play Store: makes the billing service's bind intent reach the billing
     * stand-in.
     */
    static void installPlayStore(Application application) {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        InAppBillingServiceStandIn service = Robolectric.buildService(InAppBillingServiceStandIn.class, bind).create().get();
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingServiceStandIn.class.getName()), service.onBind(bind));
    }
}
