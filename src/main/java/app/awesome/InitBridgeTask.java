/*
 * Sets up the JS bridge and preloads the activity web view. run creates a GameJsBridge whose
 * results are forwarded to LiveActivityManager, then posts a PreloadWebViewTask onto the Unity
 * activity's UI thread. Once the web view is opened, onOpened initializes the owner's bridge. It
 * also installs a fresh WebViewCallback as the shared page-load listener.
 */
package app.awesome;

import android.app.Activity;

import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.GameJsBridge;
import app.live.service.ActivityUtilsKt;
import app.live.webview.LiveActivityManager;
import app.live.webview.PreloadWebViewTask;

public class InitBridgeTask implements Runnable {

    public final WXLivePush owner;

    public InitBridgeTask(WXLivePush owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.webViewBridge = new GameJsBridge(owner.context.getApplicationContext());
        // 设置 GameJsBridge 使用 LiveActivityManager
        owner.webViewBridge.callback = new GameJsBridge.ResponseCallback() {
            public void onResult(String method, long callbackId) {
                LiveActivityManager.getInstance().invokeCallback(method, callbackId);
            }
        };

        LiveActivityManager activityManager = LiveActivityManager.getInstance();

        // Runs once the web view has been opened
        Runnable onOpened = new Runnable() {
            @Override
            public void run() {
                InitBridgeTask.this.owner.initBridge();
                WXLivePush livePush = InitBridgeTask.this.owner;
                // The new callback replaces any earlier one on the owner and in LiveContextHolder,
                // so both hold the same instance.
                WXLivePush.WebViewCallback callback = livePush.webViewCallback = livePush.new WebViewCallback();
                LiveContextHolder.Holder.INSTANCE.pageLoadListener = callback;
            }
        };

        Activity activity = ActivityUtilsKt.getUnityActivity();
        // With no Unity activity, the preload task is not posted and onOpened is not scheduled.
        if (activity != null) {
            activity.runOnUiThread(new PreloadWebViewTask(activityManager, owner.openInActivity, onOpened, activity, owner.activityUrl, owner.gameAppId));
        }
    }
}
