/*
 * Stops the live stream of the WXLivePush reached through the given web-view callback.
 */
package app.awesome;

public class CloseLiveTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public CloseLiveTask(WXLivePush.WebViewCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.livePush.stopLive();
    }
}
