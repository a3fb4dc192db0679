/*
 * Resets a LiveControllerView's touch region to the web view's bounds, so the whole web view takes
 * touches again.
 */
package app.live.overlay;

import android.graphics.Region;

import com.tencent.mars.ilink.xlog.Log;

public class UnlockWebViewRegionTask implements Runnable {
    public final LiveControllerView controller;

    @Override
    public void run() {
        controller.touchRegion.setEmpty();
        Log.d("WXGarvaVex", "==unlock webview regrin left: "
                + controller.webView.getLeft() + " top:" + controller.webView.getTop()
                + "  right: " + controller.webView.getRight() + "  Bottom: " + controller.webView.getBottom());
        // Bounds are relative to the container, which the web view fills, so the region covers the
        // window's content.
        controller.touchRegion.op(controller.webView.getLeft(), controller.webView.getTop(),
                controller.webView.getRight(), controller.webView.getBottom(), Region.Op.UNION);
        // The handler keeps a reference to this shared Region, not a copy.
        controller.touchHandler.touchableRegion = controller.touchRegion;

    }

    public UnlockWebViewRegionTask(LiveControllerView c) {
        controller = c;
    }
}
