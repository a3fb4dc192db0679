/*
 * Reapplies an ActivityControllerView container's current window params through updateViewLayout,
 * logging bad-token or bad-display failures.
 */
package app.live.overlay;

import android.view.WindowManager;

import com.tencent.mars.ilink.xlog.Log;

public class ShowViewTask implements Runnable {
    public final ActivityControllerView controller;

    @Override
    public void run() {
        // The cast needs the container to have been added by show, which gives it WindowManager
        // params.
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) controller.container.getLayoutParams();

        try {
            controller.windowManager.updateViewLayout(controller.container, params);
        } catch (WindowManager.BadTokenException | WindowManager.InvalidDisplayException e) {
            Log.e("WXGarvaVex", "show ActivityWebView failed !");
            e.printStackTrace();
        }
    }

    public ShowViewTask(ActivityControllerView c) {
        controller = c;
    }
}
