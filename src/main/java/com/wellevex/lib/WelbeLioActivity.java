/*
 * Base game activity on top of the Cocos2dx activity. On creation it sets the log level from the
 * debuggable flag, makes the window full screen, checks configuration strings in debug builds,
 * builds the Lua bindings and the ad and analytics adapters, registers them for activity lifecycle
 * events, shows a splash dialog and forwards the launching intent. The static mSingleton gives
 * static and native-facing helpers access to the running instance between onCreate and onDestroy.
 * Lifecycle events are passed on to the purchase and LuaCP2 bindings, while memory warnings and ad
 * listener callbacks go to native methods. Subclasses supply askForPushAuthorization and may
 * override initCheck.
 */
package com.wellevex.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.welbelio.sdk.R;
import com.wellevex.lib.ads.AdsAPI;
import com.wellevex.lib.ads.AdsListener;
import com.wellevex.lib.ads.mopub.MopubImpl;
import com.wellevex.lib.analytics.flurry.FlurryImpl;
import com.wellevex.lib.util.ActivityUtils;
import com.wellevex.lib.util.FileUtils;
import com.wellevex.lib.util.PermissionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import junit.framework.Assert;

import org.cocos2dx.lib.Cocos2dxActivity;

public abstract class WelbeLioActivity extends Cocos2dxActivity implements AdsListener {

	private static final String TAG = "WelbeLioActivity";
    private static final String KEY_DISABLED = "DISABLED";

    /**
     * Assigned at the start of onCreate, before super.onCreate, and set back to null in onDestroy;
     * hasAppFocus treats null as no focus.
     */
    public static WelbeLioActivity mSingleton;
    /**
     * Stays false until onCreate reads FLAG_DEBUGGABLE; it then drives the log level, the key
     * checks, the ad debug mode and whether analytics logging is on.
     */
    private static boolean isInDebug = false;
    /**
     * Maps the id given to downloadFile to the absolute path of the cached file; DownloadFile
     * writes entries from its background thread.
     */
    public HashMap<String, String> mFiles = new HashMap<String, String>();
    public static boolean isInDebugMode(){
        return isInDebug;
    }

    /**
     * Hook called once, right after super.onCreate; this base version returns true and onCreate
     * ignores the result.
     */
    public boolean initCheck (){
        return true;
    }

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        //request title-less window
        requestWindowFeature(Window.FEATURE_NO_TITLE);

	    // Sets the singleton of the activity.
	    mSingleton = this;
        super.onCreate(savedInstanceState);
        initCheck();

        // Check if we are in Debug build
        final ApplicationInfo appInfo = getApplicationInfo();
        // Nonzero only when the FLAG_DEBUGGABLE bit is set in the application flags.
        isInDebug = (0 != (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));

        // Set the Loggers level
        Logger.setLogLevel(isInDebug ? Logger.LEVEL_VERBOSE : Logger.LEVEL_ERROR);
        Logger.v(TAG, "onCreate");


        // Immersive full screen
        rootView = this.getWindow().getDecorView();
        ActivityUtils.setupUiVisibilityListener(rootView);
        ActivityUtils.setupFullScreen(rootView);


        // Activate VolumeControlStream for Background music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // In debug builds each of these string resources must be non-null and must not equal
        // "**PLACEHOLDER**", or assertTrue throws and creation stops.
        checkKeyConfiguration(R.string.CFBundleDisplayName);
        checkKeyConfiguration(R.string.facebook_app_id);
        checkKeyConfiguration(R.string.facebook_app_name);
        checkKeyConfiguration(R.string.fb_login_protocol_scheme);
        checkKeyConfiguration(R.string.FLURRY_KEY);


        // Create and initialize Bindings
        mFacebookBindings = new LuaFacebookBindings(this);
        mFacebookBindings.onCreate();

		mUplayConnectBindings = new LuaUplayConnectV2(this);

        mGetSocialBindings = new LuaGetSocialBindings(this, isInDebug);


        // Mopub
        MopubImpl mopubImpl = new MopubImpl(this, this);
        // This activity is passed as the AdsListener, so ad events come back through
        // userActionWillBegin, userActionDidFinish and rewardBasedVideoAd.
        AdsAPI.addAdapter(mopubImpl);
        getApplication().registerActivityLifecycleCallbacks(mopubImpl);

        getApplication().registerActivityLifecycleCallbacks(mGetSocialBindings);
        getApplication().registerActivityLifecycleCallbacks(mFacebookBindings);

        mopubImpl.setDebugMode(isInDebugMode());
        LuaDeviceBindings.init(this);
        LuaSecureBindings.init(this);
        LuaCameraBindings.init(this);
        LuaNotificationsBindings.init(this);
        LuaAdsBindings.init(this);
        LuaCP2.init(this);

        // A FLURRY_KEY value of "DISABLED" skips all analytics setup; otherwise analytics logging
        // is turned on only in non-debug builds.
        String key = this.getString(R.string.FLURRY_KEY);
        if(!key.equals(KEY_DISABLED)) {
            FlurryImpl fi = new FlurryImpl();
            getApplication().registerActivityLifecycleCallbacks(fi);
            LuaAnalyticsBindings.init(fi, key);
            boolean logEnabled = !isInDebugMode();
            LuaAnalyticsBindings.setLogEnabled(logEnabled);
        }

        /**
         * Initiates Splash Screen…
         */
        showSplashScreen();

        // The launching intent is handled only after every binding exists, so
        // mUplayConnectBindings can receive it; later intents come in through onNewIntent.
        Intent intent = getIntent();
        processIntent(intent);



        Logger.v(TAG, "onCreate completed()");
    }
    /**
     * Does nothing in release builds; in debug builds the failure message holds the numeric
     * resource id, not its name.
     */
    protected void checkKeyConfiguration(int res){
        if( isInDebug) {
            String result = this.getString(res);
            Assert.assertTrue("Key misconfigured " + res, result != null && !(result.equals("**PLACEHOLDER**")));
        }
    }

	@Override
	protected void onRestart() {
		Logger.v(TAG, "onRestart()");
		super.onRestart();
	}

    @Override
    protected void onResume() {
	    Logger.v(TAG, "onResume()");
	    
        super.onResume();
        LuaInAppPurchase.onResume();
        LuaCP2.onResume();
        // Full screen is set up again on every resume.
        ActivityUtils.setupFullScreen(rootView);
    }
    /**
     * Returns 1 when the GetSocial bindings consumed the back press, and 0 when they did not or do
     * not exist.
     */
    public static int jniActivityOnBackPressed(){
        int result = 0;
        if(mSingleton.mGetSocialBindings != null){
            boolean ret = mSingleton.mGetSocialBindings.onBackPressed(mSingleton);
            if(ret) result =1;
        }
        return result;
    }


    @Override
    protected void onPause() {
	    Logger.v(TAG, "onPause()");
		
        super.onPause();

        LuaInAppPurchase.onPause();
	    LuaCP2.onPause();
    }
    
    @Override
    protected void onDestroy() {
	    Logger.v(TAG, "onDestroy()");

        // After super.onDestroy, System.exit(0) ends the whole process, so static state such as
        // isInDebug and the AdsAPI adapters starts fresh on the next launch.
        LuaInAppPurchase.dispose();
        mSingleton = null;
		super.onDestroy();
        System.exit(0);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Becomes true only when the purchase delegate reports that it handled the result, and in
		// that case super.onActivityResult is skipped; the Facebook and camera bindings always see
		// the result.
		boolean process = false;
		if(mFacebookBindings != null) {
			
			mFacebookBindings.onActivityResult(requestCode, resultCode, data);
		}
        LuaCameraBindings.onActivityResult(requestCode, resultCode, data);
		if(LuaInAppPurchase.delegate != null)
			process = LuaInAppPurchase.delegate.handleActivityResult(requestCode, resultCode, data);
		if(!process)
		super.onActivityResult(requestCode, resultCode, data);	}


	@Override
    protected void onStart()
    {
	Logger.v(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onStop()
    {
	    Logger.v(TAG, "onStop()");
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level)
    {
	    Logger.v(TAG, "onTrimMemory( " + level + " )");
        super.onTrimMemory(level);
        // The trim level is passed to native code unchanged.
        jniOnMemoryWarning(level);
    }


    /**
     * Implemented in native code; jniUserActionWillBegin returns an int that userActionWillBegin
     * reads as nonzero means true.
     */
    public native void jniOnMemoryWarning(int Level);
    public native void jniWillTerminate();
    public native void jniDidStartFromNotification(String data, String payload);
    public native int jniUserActionWillBegin(int videoFullyViewed);
    public native void jniUserActionDidFinish(int videoFullyViewed);
    public native void jniRewardBasedVideoAd(String name, int value);
    LuaFacebookBindings mFacebookBindings;
    LuaUplayConnectV2 mUplayConnectBindings;
    LuaGetSocialBindings mGetSocialBindings;
    private View rootView;

    /**
     * Always passes the intent to mUplayConnectBindings first. Native code is notified only when
     * the intent has a data URI, and a missing data string or "payload" extra becomes "". For
     * example, a link with no payload extra calls jniDidStartFromNotification(link, "").
     */
    private void processIntent(Intent intent){

        if( mUplayConnectBindings != null) {
            mUplayConnectBindings.onNewIntent(intent);
        }
        Logger.v(TAG,"Process Intent !");
        if(intent.getData() != null) {
            if(intent.getDataString() != null )
                Logger.v("LuaGetSocialBindings",intent.getDataString() );

            String incomingDeepLinking = "";
            String incomingPayload = "";
            if(intent.getDataString() != null ) {
                incomingDeepLinking = intent.getDataString();
            }
            if(intent.getStringExtra("payload") != null ) {
                incomingPayload = intent.getStringExtra("payload");
            }
            Logger.v(TAG, "Intent Data: " + incomingDeepLinking + " |\u00a0" + incomingPayload);
            jniDidStartFromNotification(incomingDeepLinking, incomingPayload);

        }else {
            Logger.v("PMNotification", "No payload in intent");
        }
    }

    @Override
    protected void onNewIntent (Intent intent) {
        super.onNewIntent(intent);
        // Keep the latest intent so getIntent() returns it
        setIntent(intent);
        // setIntent runs first so that getIntent also returns this newest intent.
        processIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Takes the URL at index 0 and an id at index 1. The file is saved in the cache directory
     * under the URL's last path segment, so a URL ending in /img/logo.png gives logo.png, and a
     * later download with the same name overwrites it.
     */
    public class DownloadFile extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... sUrl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(sUrl[0]);
                File mOutputFile = new File(getCacheDir(),    new File(sUrl[0]).getName());
                String mId = sUrl[1];
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();
                // The bytes are read through url.openStream, a separate connection from the one
                // above, which only provides the content length.
                input = new BufferedInputStream(url.openStream());

                output = new FileOutputStream(mOutputFile.getAbsolutePath());

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {

                    total += count;
                    // Percentage so far is total * 100 / fileLength, so 512 of 2048 bytes gives
                    // 25; total is a long, so the product does not overflow int.
                    publishProgress((int) (total * 100 / fileLength));
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
                // An entry is added only after the whole copy completes; any exception is logged
                // and leaves mFiles unchanged, and the task always returns null.
                mFiles.put(mId , mOutputFile.getAbsolutePath());
            } catch (Exception e) {
                Logger.logThrowable(e);
            } finally {
                // Closes the streams when an exception happens before the explicit close calls; on
                // success they are closed a second time here.
                FileUtils.closeQuietly(input);
                FileUtils.closeQuietly(output);
            }
            return null;
        }
    }
    /**
     * Returns at once with no callback; callers find the result in mFiles under id once the
     * background copy ends.
     */
    public void downloadFile(final String url , final String id )
    {
        DownloadFile mDownloadRequest = new DownloadFile();
        mDownloadRequest.execute(url , id);
    }


    @SuppressLint("NewApi")
    private void showSplashScreen() {

        // Cannot be cancelled and is dismissed on the main looper 3000 ms after it is shown.
        final Dialog dialog = new Dialog(this, R.style.SplashScreen);
        dialog.setContentView(R.layout.splashscreen);
        dialog.setCancelable(false);

        // Not focusable while showing, so the activity's system UI visibility is kept
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // setSystemUiVisibility needs API 11. Copying the activity's flags, together with
        // FLAG_NOT_FOCUSABLE during show, keeps the dialog from bringing back the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            dialog.getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility());
        }

        Handler handler = new Handler(Looper.getMainLooper());

        dialog.show();
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 3000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // ActivityUtils gets the root view along with each focus change.
        ActivityUtils.onWindowFocusChanged(rootView, hasFocus);
    }


    public void setupFullScreen(){
        ActivityUtils.setupFullScreen(rootView);
    }
    /**
     * Reports false when there is no activity instance.
     */
    public static final boolean hasAppFocus() {
        return mSingleton != null ? mSingleton.hasWindowFocus() : false;
    }
    public abstract void askForPushAuthorization(Context context);
    @Override
    public boolean userActionWillBegin(boolean isRewardAds) {
        // The boolean becomes 1 or 0 for native code, and any nonzero reply counts as true.
        return 0 != jniUserActionWillBegin(isRewardAds ? 1 : 0);
    }
    @Override
    public void userActionDidFinish(boolean videoFullyViewed) {
        jniUserActionDidFinish(videoFullyViewed ? 1 : 0);
    }

    @Override
    public void rewardBasedVideoAd(String currency, int amount) {
        jniRewardBasedVideoAd(currency, amount);
    }
}
