/*
 * Shows or hides a LiveControllerView's content by switching its container between VISIBLE and
 * GONE.
 */
package app.live.overlay;

import android.view.View;

public class SetVisibilityTask implements Runnable {
    public final LiveControllerView controller;
    public final boolean visible;

    @Override
    public void run() {
        // The window itself stays added.
        controller.container.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public SetVisibilityTask(LiveControllerView c, boolean v) {
        controller = c;
        visible = v;
    }
}
