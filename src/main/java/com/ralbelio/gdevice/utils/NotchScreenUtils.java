/*
 * Offers several independent cutout and rounded-corner checks so callers can combine them. Each
 * reads a different source and returns false on API levels too old for that source. The checks
 * that take an Activity read its window or window manager; getDisplay serves code that has only a
 * Context.
 */
package com.ralbelio.gdevice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * 刘海屏、挖孔屏、圆角屏检测，各方法从不同来源判断，任一为 true 即视为异形屏
 */
public class NotchScreenUtils {

    /**
     * The cutout of the attached window (API 28); false before the decor view is attached.
     */
    public static boolean hasDisplayCutout(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        // getRootWindowInsets is null until the decor view is attached, so calling this too early,
        // such as in onCreate, returns false even on a notched screen.
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        return insets != null && insets.getDisplayCutout() != null;
    }

    /**
     * The cutout of the display itself (API 29), known before any window is attached.
     */
    public static boolean isNotchDevice(Activity activity) {
        // The version test comes first, so getCutout, an API 29 method, is never called on older
        // systems.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && getRealDisplay(activity).getCutout() != null;
    }

    /**
     * The cutout the system is configured with (framework resource config_mainBuiltInDisplayCutout).
     */
    public static boolean hasNotchInScreen(Activity activity) {
        Resources res = activity.getResources();
        // getIdentifier returns 0 when the framework has no such resource, and an empty string
        // means no cutout is configured. No version gate is needed because this is a plain
        // resource lookup.
        int id = res.getIdentifier("config_mainBuiltInDisplayCutout", "string", "android");
        return id != 0 && !TextUtils.isEmpty(res.getString(id));
    }

    /**
     * The cutout in the current window metrics (API 30).
     */
    public static boolean hasNotch(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return false;
        }
        // getCurrentWindowMetrics is API 30, hence the gate above.
        return activity.getWindowManager().getCurrentWindowMetrics().getWindowInsets().getDisplayCutout() != null;
    }

    /**
     * Rounded display corners (API 31).
     */
    public static boolean hasCutoutScreen(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return false;
        }
        // Only the top-left corner is checked, so a display with rounded corners elsewhere but not
        // there counts as false.
        return getRealDisplay(activity).getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT) != null;
    }

    /**
     * The display the activity is shown on.
     */
    public static Display getRealDisplay(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay();
    }

    /**
     * The default display, for contexts that have no window.
     */
    public static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
}
