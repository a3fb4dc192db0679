/*
 * Holds the single overlay view and JS bridge that PreloadWebViewTask creates and other callers
 * share. invokeCallback sends results from native bridge calls back into the page. It reads
 * activityView and switches to the game activity's UI thread to evaluate the script.
 */
package app.live.webview;

import app.live.overlay.ActivityControllerView;
import app.live.overlay.GameJsBridge;
import app.live.service.ActivityUtilsKt;

import android.app.Activity;

import com.tencent.mars.ilink.xlog.Log;

public class LiveActivityManager {
    public volatile static LiveActivityManager instance;

    public ActivityControllerView activityView;
    public GameJsBridge jsBridge;

    /**
     * Uses double-checked locking; the volatile field stops another thread from seeing a
     * half-built instance.
     */
    public static LiveActivityManager getInstance() {
        if (instance == null) {
            synchronized (LiveActivityManager.class) {
                if (instance == null) {
                    instance = new LiveActivityManager();
                }
            }
        }

        return instance;
    }

    /**
     * Callback to activityWebView.js functions with "eval".
     */
    public void invokeCallback(String param, long callbackId) {
        Log.i("WXGarvaVex.WxLiveActivityManager", "callbackToActivityWebViewJs param :%s , callbackId : %s", param, callbackId);
        if (activityView == null) {
            return;
        }

        Activity activity = ActivityUtilsKt.getUnityActivity();
        if (activity == null) {
            return;
        }

        // evaluateJavascript must run on the UI thread. activityView is read again inside the
        // runnable because it may be replaced before the posted task runs. For example, callbackId
        // 7 and param {"ok":1} produce invokeCallbackHandler(7, {"ok":1}).
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String js = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(%d, %s)", callbackId, param);

                ActivityControllerView controllerView = activityView;
                if (controllerView != null && controllerView.webView != null) {
                    controllerView.webView.evaluateJavascript(js, null);
                }
            }
        });
    }
}
