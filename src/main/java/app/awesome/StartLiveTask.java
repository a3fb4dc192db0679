/*
 * Starts a live session: posts InitBridgeTask to the owner's activity UI thread, then shows the
 * activity web view in the given region.
 */
package app.awesome;

import android.app.Activity;

public class StartLiveTask implements Runnable {

    public final WXLivePush owner;

    public final int regionX;

    public final int regionY;

    public final int regionWidth;

    public final int regionHeight;

    public StartLiveTask(WXLivePush owner, int regionX, int regionY, int regionWidth, int regionHeight) {
        this.owner = owner;
        this.regionX = regionX;
        this.regionY = regionY;
        this.regionWidth = regionWidth;
        this.regionHeight = regionHeight;
    }

    @Override
    public void run() {
        ((Activity)this.owner.context).runOnUiThread(new InitBridgeTask(this.owner));
        // If run is already on the UI thread, runOnUiThread has executed InitBridgeTask at once.
        // Otherwise the region may be shown before the bridge setup has run.
        this.owner.showActivityWebView(this.regionX, this.regionY, this.regionWidth, this.regionHeight, false);
    }
}
