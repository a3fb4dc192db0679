/*
 * Resizes a LiveControllerView's window on the UI thread from a width and height in reference
 * units.
 */
package app.live.overlay;

import android.view.ViewGroup;
import android.view.WindowManager;

import com.tencent.mars.ilink.xlog.Log;

public class SetSizeTask implements Runnable {
    public final LiveControllerView controller;
    public final int width;
    public final int height;

    @Override
    public void run() {
        final ViewGroup.LayoutParams layoutParams = controller.container.getLayoutParams();
        // A size of 400x360 at scale 1.5 becomes 600x540, truncated to int; position and flags
        // stay as they are in the window's current params.
        layoutParams.width = (int) (width * controller.scale);
        layoutParams.height = (int) (height * controller.scale);
        Log.i("WXGarvaVex", "setSize width: " + layoutParams.width + "  height: " + layoutParams.height);
        try {
            controller.windowManager.updateViewLayout(controller.container, layoutParams);
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
            Log.e("WXGarvaVex", "updateViewLayout failed !");
            e.printStackTrace();
        }
    }

    public SetSizeTask(LiveControllerView c, int w, int h) {
        controller = c;
        width = w;
        height = h;
    }
}
