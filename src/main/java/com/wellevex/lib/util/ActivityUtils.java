package com.wellevex.lib.util;

import android.os.Build;
import android.view.View;

/**
 * Immersive full screen: status and navigation bars hidden, shown again only briefly on a swipe.
 */
public class ActivityUtils {
    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    /**
     * Sticky immersive mode exists from API 19; older devices keep their bars.
     */
    private static boolean isSupported(View view) {
        return view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Hides the bars again whenever the system shows them.
     */
    public static void setupUiVisibilityListener(final View view) {
        if (!isSupported(view)) {
            return;
        }
        view.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setupFullScreen(view);
                }
            }
        });
    }

    public static void setupFullScreen(View view) {
        if (isSupported(view)) {
            view.setSystemUiVisibility(FULL_SCREEN_FLAGS);
        }
    }

    /**
     * Focus comes back after dialogs, the keyboard or another app: the bars may be showing.
     */
    public static void onWindowFocusChanged(View view, boolean hasFocus) {
        if (hasFocus) {
            setupFullScreen(view);
        }
    }
}
