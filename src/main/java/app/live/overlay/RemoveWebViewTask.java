/*
 * Unloads and destroys a LiveControllerView's web view, removes its window, and nulls container
 * and webView; the container check makes a second run a no-op.
 */
package app.live.overlay;

import com.tencent.mars.ilink.xlog.Log;

public class RemoveWebViewTask implements Runnable {
    public final LiveControllerView controller;

    @Override
    public void run() {
        if (controller.windowManager != null && controller.container != null) {
            Log.d("WXGarvaVex", "remove webview");
            controller.webView.loadUrl("about:blank");
            controller.webView.clearHistory();
            controller.container.removeView(controller.webView);
            controller.webView.destroy();
            // No attached check is made, so this relies on show having added the container.
            controller.windowManager.removeView(controller.container);
            Log.d("WXGarvaVex", "remove webview ok");
            controller.container = null;
            controller.webView = null;
        }
    }

    public RemoveWebViewTask(LiveControllerView c) {
        controller = c;
    }
}
