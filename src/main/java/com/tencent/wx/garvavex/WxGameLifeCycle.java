/*
 * Passes activity callbacks on to the WXLivePush singleton, and every callback does nothing while
 * that singleton is absent or has no context. A launch message that arrives through onResume or
 * onNewIntent is taken out of the intent before it is delivered, so it reaches onLaunchFromWeChat
 * at most once per intent. The permission answer for request 1001 stores the grant and tells the
 * live event delegate along with the frame rate. When the grant was given, it also starts both
 * audio paths. When the window regains focus, focus that the page asked for earlier is applied
 * again.
 */
package com.tencent.wx.garvavex;

import android.content.Intent;
import android.content.pm.PackageManager;

import app.awesome.WXLivePush;

/** The joint from MainActivity's lifecycle to the live SDK. */
public class WxGameLifeCycle {

    /** The extra of an intent from the messenger app that carries its message for the live pages. */
    public static final String EXTRA_LAUNCH_MESSAGE = "wxgame_launch_message";

    /** The live SDK once checkSupport has set it up, else null. */
    private static WXLivePush livePush() {
        WXLivePush push = WXLivePush.instance;
        // Reading instance once into a local keeps the null checks and the returned value on the
        // same object.
        return push != null && push.context != null ? push : null;
    }

    private static void launchMessage(Intent intent) {
        WXLivePush push = livePush();
        if (push == null || intent == null) {
            return;
        }
        String message = intent.getStringExtra(EXTRA_LAUNCH_MESSAGE);
        if (message != null) {
            // The extra is removed before delivery, so the same intent handed in again, for
            // example by a later onResume, does not repeat the message.
            intent.removeExtra(EXTRA_LAUNCH_MESSAGE);
            push.onLaunchFromWeChat(message);
        }
    }

    public static void onResume(Intent intent) {
        launchMessage(intent);
    }

    public static void onPause() {
        WXLivePush push = livePush();
        if (push != null) {
            push.notifyApplicationPause(0);
        }
    }

    public static void onNewIntent(Intent intent) {
        launchMessage(intent);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** The answer to the microphone request (1001) that WXLivePush.startLive makes. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        WXLivePush push = livePush();
        if (push == null || requestCode != 1001) {
            return;
        }
        // An empty result array, as a cancelled request gives, counts as a denial.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        push.recordPermissionGranted = granted;
        if (push.liveEventDelegate != null) {
            push.liveEventDelegate.onStartLive(granted, push.frameRate);
        }
        if (granted) {
            if (push.audioCollector != null) {
                push.audioCollector.startAudio(push.audioGain);
            }
            if (push.audioCapture != null) {
                push.audioCapture.enableVoiceAudio();
            }
        }
    }

    /** Focus asked for by the widget page while the game's window had none is given once it has. */
    public static void onWindowFocusChanged(boolean hasFocus) {
        WXLivePush push = livePush();
        if (push != null && hasFocus && push.webViewFocused) {
            push.setWebViewFocusable(true);
        }
    }
}
