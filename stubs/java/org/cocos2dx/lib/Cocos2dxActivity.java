package org.cocos2dx.lib;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project). Like the
 * engine, it loads in onCreate the native library named by the activity's
 * "android.app.lib_name" meta-data; here that is the native game stand-in.
 */
public class Cocos2dxActivity extends Activity {
    private static final String TAG = "Cocos2dxActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            String libName = info.metaData.getString("android.app.lib_name");
            System.loadLibrary(libName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "No activity info for " + getComponentName());
        }
    }
}
