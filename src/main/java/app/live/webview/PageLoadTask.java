package app.live.webview;

public class PageLoadTask implements Runnable {
    public final LiveActivityManager manager;
    public final int rectLeft;
    public final int rectTop;
    public final int rectRight;
    public final boolean landscape;
    public final int rectBottom;

    public PageLoadTask(LiveActivityManager manager, int rectLeft, int rectTop, int rectRight, int rectBottom, boolean landscape) {
        this.manager = manager;
        this.rectLeft = rectLeft;
        this.rectTop = rectTop;
        this.rectRight = rectRight;
        this.rectBottom = rectBottom;
        this.landscape = landscape;
    }

    @Override
    public void run() {
        manager.activityView.show(rectLeft, rectTop, rectRight, rectBottom, landscape);
        // NOTE 显示任务webview时取消隐藏
        manager.activityView.setHidden(false);
    }
}
