package app.live.webview;

/**
 * Captures a position, size and drag flag so that the manager's activityView can be shown with
 * them later, wherever this Runnable is posted, and is then unhidden.
 */
public class ShowActivityTask implements Runnable {
    public final LiveActivityManager manager;
    public final int x;
    public final int y;
    public final int width;
    public final boolean draggable;
    public final int height;

    public ShowActivityTask(LiveActivityManager manager, int x, int y, int width, int height, boolean draggable) {
        this.manager = manager;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.draggable = draggable;
    }

    @Override
    public void run() {
        // The constructor takes height before draggable, matching this call, although the fields
        // are declared in another order.
        manager.activityView.show(x, y, width, height, draggable);
        // NOTE 显示任务webview时取消隐藏
        manager.activityView.setHidden(false);
    }
}
