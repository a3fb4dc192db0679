/*
 * Runs a payload as the argument of WxGameJsCoreBridge.messageHandler in the manager's current
 * WebView. It is a Runnable because WebView calls must run on the UI thread, and it does nothing
 * when no view exists.
 */
package app.live.webview;

import app.live.overlay.ActivityControllerView;

import com.tencent.mars.ilink.xlog.Log;

public class JsInvoker implements Runnable {
    public final LiveActivityManager manager;
    public final String payload;

    public JsInvoker(LiveActivityManager manager, String payload) {
        this.manager = manager;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The payload is inserted unquoted, so it must already be a JavaScript expression such as
        // JSON text.
        String js = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(%s)", payload);
        Log.i("WXGarvaVex.WxLiveActivityManager", "invokeJs: " + payload);
        ActivityControllerView controllerView = manager.activityView;
        if (controllerView != null && controllerView.webView != null) {
            controllerView.webView.evaluateJavascript(js, null);
        }
    }
}
