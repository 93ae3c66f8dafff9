/*
 * Wraps the GetSocial SDK for one activity: the constructor registers the Facebook and Facebook
 * Messenger invite plugins, keeps the first referral entry as a JSON string, and initializes the
 * SDK with the app key from string resources. The constructor also stores itself in a static
 * field, and the static methods reach all state through it, so it must run before
 * jniGetReferralData or jniSmartInvite. Resume and pause of the stored activity are forwarded to
 * the SDK through the lifecycle callbacks. onBackPressed reports whether an SDK window is open, a
 * flag kept by the window listener installed once init succeeds.
 */
package com.wellevex.lib;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.wellevex.getsocialsdk.R;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.InviteFriendsException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LuaGetSocialBindings implements Application.ActivityLifecycleCallbacks {

    static final String TAG = "LuaGetSocialBindings";

    /**
     * Gates both dbgLog's verbose output and the error log with stack trace on invite failure.
     */
    private boolean mAreLogsEnable = false;
    private Context mContext;
    /**
     * Pending referral payload as a JSON string; the referral listener sets it and
     * jniGetReferralData clears it, so each payload is handed out once.
     */
    private String mReferralData;
    /**
     * True while an SDK window is open, as reported by the window listener; onBackPressed returns
     * it.
     */
    private boolean mWillConsumeBack;
    private FacebookInvitePlugin mPluginFb;
    private FacebookMessengerInvitePlugin mPluginFbMessenger;

    /**
     * Last constructed instance; the static methods dereference it, so they fail before any
     * construction.
     */
    private static LuaGetSocialBindings mSingleton;


    public LuaGetSocialBindings(Context context, boolean enableLogs) {
        mAreLogsEnable = enableLogs;
        // Publishing here makes this the instance the static methods use; a second construction
        // replaces it.
        mSingleton = this;
        mContext = context;

        final GetSocial getSocial = GetSocial.getInstance();

        // Setup Facebook Invite, answered through the activity results the Facebook bindings see
        mPluginFb = new FacebookInvitePlugin(((Activity) mContext), LuaFacebookBindings.getCallbackManager());
        getSocial.registerPlugin("facebook", mPluginFb);

        // Setup Facebook Messenger Invite
        mPluginFbMessenger = new FacebookMessengerInvitePlugin();
        getSocial.registerPlugin("facebookmessenger", mPluginFbMessenger);

        dbgLog("setOnReferralDataReceivedListener");
        getSocial.setOnReferralDataReceivedListener(new GetSocial.OnReferralDataReceivedListener() {
            @Override
            public void onReferralDataReceived(List<Map<String, String>> referralDataArray) {
                dbgLog("setOnReferralDataReceivedListener");
                // Only the first map of the list is kept, and an empty list leaves any earlier
                // unread value in place.
                if (!referralDataArray.isEmpty()) {
                    Map<String, String> referralData = referralDataArray.get(0);
                    // The map becomes a flat JSON object, e.g. {campaign=spring} gives the string
                    // {"campaign":"spring"}; a newer payload overwrites one not yet read.
                    JSONObject js = new JSONObject(referralData);
                    mReferralData = js.toString();
                    dbgLog("setOnReferralDataReceivedListener:"+mReferralData);
                }
            }
        });

        getSocial.setInviteFriendsListener(new GetSocial.InviteFriendsListener() {
            @Override
            public void onInviteFriendsIntent() {
                dbgLog("onInviteFriendsIntent" );
            }

            @Override
            public void onInvitedFriends(int count) {
                dbgLog("onInvitedFriends => "+count );
            }

            @Override
            public void onInviteFriendsFailure(InviteFriendsException e) {
                // Failures are reported only when logging is enabled; otherwise nothing is logged.
                if (mAreLogsEnable) {
                    Log.e(TAG, "onInviteFriendsFailure");
                    e.printStackTrace();
                }
            }
        });


        // The window listener is installed only on a successful init, so after a failed init
        // mWillConsumeBack stays false and onBackPressed always returns false.
        getSocial.init(context, context.getString(R.string.GetSocialAppKey), new GetSocial.OperationObserver() {
            @Override
            public void onSuccess(String message) {
                dbgLog("onSuccess");

                final GetSocial getSocial = GetSocial.getInstance();
                // This listener will be notified when on window open/close actions
                getSocial.setOnWindowStateChangeListener(new GetSocial.OnWindowStateChangeListener() {
                    @Override
                    public void onOpen() {
                        // on open we want to consume back pressed event
                        mWillConsumeBack = true;
                        dbgLog("onOpen");
                    }

                    @Override
                    public void onClose() {
                        // we are no more consuming it
                        mWillConsumeBack = false;
                        dbgLog("onClose");
                    }
                });
            }

            @Override
            public void onFailure(String error) {
                //nothing to do here
            }
        });
    }

    private static LuaGetSocialBindings getInstance() {
        return mSingleton;
    }

    private void dbgLog(String value) {
        if (mAreLogsEnable) {
            Log.v(TAG, value);
        }
    }

    ///////////////////////////////////////////////////
    //
    // Activity Life Cycle
    //
    ////////////////////////////////////////////////////

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // nothing to do here
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Only the activity passed to the constructor is forwarded; lifecycle events of other
        // activities are ignored.
        if (activity == mContext) {
            GetSocial getSocial = GetSocial.getInstance();
            getSocial.onResume(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (activity == mContext) {
            GetSocial getSocial = GetSocial.getInstance();
            getSocial.onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Always posts the back notification to the SDK on the UI thread, then returns the open-window
     * flag; true tells the caller the press belongs to an SDK window.
     */
    boolean onBackPressed(Activity activity) {
        // GetSocial needs to be notified about back pressed calls
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GetSocial getSocial = GetSocial.getInstance();
                getSocial.handleBackButtonPressed();
            }
        });
        return mWillConsumeBack;
    }

    ////////////////////////////////////////////////////////
    //
    // JNI
    //
    ////////////////////////////////////////////////////////////


    private static void smartInvite(final boolean showUI, final String subject, final String text, final String imageURL, final Map<String,String> referralData,boolean showFacebook) {
        // Facebook visibility follows the caller's option, while Messenger is set visible on every
        // call.
        LuaGetSocialBindings.getInstance().mPluginFb.setVisibility(showFacebook);
        LuaGetSocialBindings.getInstance().mPluginFbMessenger.setVisibility(true);
        // With showUI false the plugin visibility is still updated, but no view is created.
        if (showUI== true )
        {
            ((Activity) LuaGetSocialBindings.getInstance().mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final GetSocial getSocial = GetSocial.getInstance();
                    getSocial.createSmartInviteView()
                            .setSubject(subject)
                            .setText(text)
                            .setImageUrl(imageURL)
                            .setReferralData(referralData)
                            .show();

                }
            });
        }
    }


    /**
     * Builds a flat string map from a JSON object; an empty string gives an empty map, and
     * getString turns non-string values into text, e.g. {"level":3} gives level="3". Malformed
     * JSON throws JSONException to the caller.
     */
    private static Map<String,String> jsonString2Map(String jsonString) throws JSONException {
        Map<String,String> map = new HashMap<String,String>();
        if (jsonString.length()>0) {
            JSONObject jsonObject = new JSONObject(jsonString);
            Iterator<String> keyIterator = jsonObject.keys();
            while (keyIterator.hasNext())
            {
                String key = keyIterator.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
        }
        return map;
    }


    /**
     * Read-once: returns the stored referral JSON and clears it, so a second call returns an empty
     * string until the listener receives new data.
     */
    public static String jniGetReferralData() {
        String ret;
        if (LuaGetSocialBindings.getInstance().mReferralData == null) {
            ret = "";
        } else {
            ret = LuaGetSocialBindings.getInstance().mReferralData;
            LuaGetSocialBindings.getInstance().mReferralData = null;
            LuaGetSocialBindings.getInstance().dbgLog("jniGetReferralData:"+ret);
        }
        return ret;
    }



    /**
     * Shows invite view
     *
     * @param options bit 0 is 1 to show UI/0 silently, bit 1 to show Facebook invite
     * @param subject optional subject string
     * @param body String for the main text
     * @param imageURL String
     * @param referralAsJSon referral data as json format
     */
    public static void jniSmartInvite(int options,String subject,String body,String imageURL,String referralAsJSon) {

        // Malformed referral JSON aborts the whole invite; the exception is only printed.
        try {
            Map<String, String> referralData = jsonString2Map(referralAsJSon);
            // Bit 0 selects showing the view, bit 1 the Facebook option: options 3 shows the view
            // with Facebook, 1 shows it without Facebook, and 2 or 0 only update plugin
            // visibility.
            smartInvite((options&1) != 0, subject, body, imageURL, referralData, (options&2) != 0);
        }catch (JSONException ex) {
            ex.printStackTrace();
        }
    }



}
