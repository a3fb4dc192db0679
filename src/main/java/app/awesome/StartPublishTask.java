package app.awesome;

public class StartPublishTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public StartPublishTask(WXLivePush.WebViewCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Without a pusher nothing happens and liveState stays unchanged.
        if (owner.livePush.rtmpPusher != null) {
            owner.livePush.rtmpPusher.startPublish();
            owner.livePush.liveState = WXLivePush.LiveState.LIVE_STATE_STARTING;
        }
    }
}
