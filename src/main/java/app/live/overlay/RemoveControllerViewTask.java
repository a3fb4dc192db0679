/*
 * Tears down an ActivityControllerView's web view and window, then nulls its container and
 * webView, so a later initViews builds fresh ones and a repeated run does nothing.
 */
package app.live.overlay;

import com.tencent.mars.ilink.xlog.Log;

public class RemoveControllerViewTask implements Runnable {
    public final ActivityControllerView controller;

    @Override
    public void run() {
        if (controller.container != null) {
            Log.d("WXGarvaVex", "remove ActivityControllerView");
            controller.container.removeView(controller.webView);
            controller.webView.loadUrl("about:blank");
            controller.webView.clearHistory();
            controller.webView.destroy();
            // This check skips window removal when show never added the container.
            if (controller.container.isAttachedToWindow()) {
                controller.windowManager.removeView(controller.container);
            }
            Log.d("WXGarvaVex", "remove ActivityControllerView ok");
            controller.container = null;
            controller.webView = null;
        }
    }

    public RemoveControllerViewTask(ActivityControllerView c) {
        controller = c;
    }
}
