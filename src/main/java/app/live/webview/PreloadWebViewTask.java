/*
 * Builds the overlay WebView for the activity page: it creates the JS bridge and the controller
 * view on the manager, configures scripting, loads the page and exposes the bridge to it. When
 * openInActivity is set and a view already exists, the task returns at once so the existing page
 * is reused. Otherwise any previous view and bridge on the manager are replaced. Results from
 * bridge calls flow back through LiveActivityManager.invokeCallback into the page.
 */
package app.live.webview;

import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.ActivityControllerView;
import app.live.overlay.GameJsBridge;
import app.live.service.ActivityUtilsKt;

import android.app.Activity;
import android.webkit.WebSettings;

import com.tencent.mars.ilink.xlog.Log;

public class PreloadWebViewTask implements Runnable {
    public final Activity activity;
    public final String activityUrl;
    public final String appId;
    public final LiveActivityManager activityManager;
    public final boolean openInActivity;
    public final Runnable onReady;

    public PreloadWebViewTask(LiveActivityManager activityManager, boolean openInActivity, Runnable onReady, Activity activity, String url, String appId) {
        this.activityManager = activityManager;
        this.openInActivity = openInActivity;
        this.onReady = onReady;
        this.activity = activity;
        this.activityUrl = url;
        this.appId = appId;
    }

    @Override
    public void run() {
        Log.i("WXGarvaVex.WxLiveActivityManager", "preLoadActivityWebView");
        if (activityManager.activityView != null && openInActivity) {
            return;
        }

        // When not opening in the activity, onReady runs first, before the view is built, so it
        // cannot rely on activityView being set yet.
        if (!openInActivity) {
            onReady.run();
        }

        // NOTE 初始化jsbridge到activity
        activityManager.jsBridge = new GameJsBridge(activity.getApplicationContext());
        // Routes results of native bridge calls back to the page's invokeCallbackHandler.
        activityManager.jsBridge.callback = (param, callbackId) -> activityManager.invokeCallback(param, callbackId);

        activityManager.activityView = new ActivityControllerView(activity);

        String activityUrl = this.activityUrl;
        Log.d("WXGarvaVex.WxLiveActivityManager", "ActivityUrl: " + activityUrl);

        // Enable scripting and file access only while the game activity is available
        if (ActivityUtilsKt.getUnityActivity() != null) {
            WebSettings settings = activityManager.activityView.webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setSupportMultipleWindows(true);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setAllowFileAccess(true);
            settings.setAllowFileAccessFromFileURLs(false);
        }

        // Fall back to the default task page for this app
        if (activityUrl == null) {
            activityUrl = "https://game.weixin.qq.com/cgi-bin/h5/static/gamelivetask/livetask.html?appid=" + this.appId;
        }

        LiveContextHolder.Holder.INSTANCE.loadUrl(activityManager.activityView.webView, activityUrl, 1);

        // 注册javascriptInterface
        activityManager.activityView.webView.addJavascriptInterface(activityManager.jsBridge.jsInterface, "WxGameJsBridge");
    }
}
