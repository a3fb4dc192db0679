package app.live.overlay;

import android.view.View;

public class SetVisibilityTask implements Runnable {
    public final LiveControllerView controller;
    public final boolean visible;

    @Override
    public void run() {
        // A true value sets GONE and false sets VISIBLE; the window itself stays added.
        controller.container.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    public SetVisibilityTask(LiveControllerView c, boolean v) {
        controller = c;
        visible = v;
    }
}
