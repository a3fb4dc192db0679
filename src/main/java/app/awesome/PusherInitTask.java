/*
 * Creates and initializes a new RtmpPusher for the given URL, stores it on the owner and makes the
 * owner its push-event listener.
 */
package app.awesome;

import com.tencent.wx.gamelive.pusher.RtmpPusher;

public class PusherInitTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public final String url;

    public PusherInitTask(WXLivePush.WebViewCallback owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    @Override
    public void run() {
        WXLivePush livePush = owner.livePush;
        (livePush.rtmpPusher = new RtmpPusher()).init(this.url, livePush.pusherConfig, livePush.bitrateKbps * 1000);
        livePush.rtmpPusher.setOnRtmpPushEvent(livePush);
        // The extra setting is applied only when it is non-null, after init and the
        // listener.
        String extraSetting = livePush.extraSetting;
        if (extraSetting != null) {
            livePush.rtmpPusher.setExtraSetting(extraSetting);
        }
    }
}
