package com.tencent.wx.garvavex;

import android.content.Intent;

/** The joint from MainActivity's lifecycle to the live SDK. */
public class WxGameLifeCycle {

    public static void onResume(Intent intent) {
    }

    public static void onPause() {
    }

    public static void onNewIntent(Intent intent) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public static void onWindowFocusChanged(boolean hasFocus) {
    }
}
