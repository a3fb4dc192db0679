package app.awesome;

public class StartPublishTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public StartPublishTask(WXLivePush.WebViewCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Without a pusher nothing happens and liveState stays unchanged. A recording keeps its
        // state, so the connect event interrupts it before the live starts. The state is set
        // before the publish starts, as the pusher may report the connection at once.
        if (owner.livePush.rtmpPusher != null) {
            if (owner.livePush.liveState != WXLivePush.LiveState.LIVE_STATE_RECORDING) {
                owner.livePush.liveState = WXLivePush.LiveState.LIVE_STATE_STARTING;
            }
            owner.livePush.rtmpPusher.startPublish();
        }
    }
}
