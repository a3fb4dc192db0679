/*
 * Handles a closed web view. run detaches it from LiveContextHolder at once, then after 200 ms
 * compares it by identity with the widget and activity web views. The widget path stops or
 * abandons the stream, unregisters the headset observer, notifies the delegate and removes the
 * widget holder. The activity path removes the activity controller view. Each path uninitializes
 * iLink only when the other side is already gone.
 */
package app.awesome;

import android.app.Activity;
import android.os.Handler;
import android.webkit.WebView;

import com.tencent.mars.ilink.xlog.Log;

import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.ActivityControllerView;
import app.live.overlay.RemoveControllerViewTask;
import app.live.overlay.RemoveWebViewTask;
import app.live.webview.LiveActivityManager;

public class LiveCloseCheckTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public final WebView webView;


    public LiveCloseCheckTask(WXLivePush.WebViewCallback owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void run() {
        LiveContextHolder.Holder.INSTANCE.detachWebView(this.webView);

        // new Handler() binds to the calling thread's Looper, so run must execute on a thread that
        // has one. The delayed check then runs on that same thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {

            public void run() {
                // the widget web view was closed
                if (LiveCloseCheckTask.this.webView == owner.livePush.getWidgetWebView()) {
                    if (owner.livePush.liveState == WXLivePush.LiveState.LIVE_STATE_LIVING) {
                        owner.livePush.stopLive();

                    } else if (owner.livePush.liveState == WXLivePush.LiveState.LIVE_STATE_STARTING &&
                            owner.livePush.rtmpPusher != null) {
                        owner.livePush.rtmpPusher.uninit();
                        owner.livePush.rtmpPusher = null;
                    }

                    // iLink is shut down here only if no activity view remains. This mirrors the
                    // activity path, which checks for the widget web view first.
                    if (LiveActivityManager.getInstance().activityView == null) {

                        Log.i("WXGarvaVex.WXLivePush", "IlinkLiveCallback: uninitLive");
                        LiveContextHolder.Holder.INSTANCE.uninitLive();
                        Log.i("WXGarvaVex.WXLivePush", "IlinkLiveCallback: uninitLive ok");

                        owner.livePush.ilinkInited = false;

                        Log.appenderFlush();

                        owner.livePush.webViewCallback = null;
                    }

                    owner.livePush.headsetObserver.unregisterHeadsetPlugReceiver();
                    owner.livePush.headsetObserver = null;

                    if (owner.livePush.liveEventDelegate != null) owner.livePush.liveEventDelegate.onLiveWidgetClosed();

                    // The removal is posted to the holder's activity UI thread, and the field is
                    // cleared now, before that removal runs.
                    if (owner.livePush.widgetHolder != null) {
                        ((Activity)owner.livePush.widgetHolder.context).runOnUiThread(new RemoveWebViewTask(owner.livePush.widgetHolder));
                        owner.livePush.widgetHolder = null;
                    }

                    owner.livePush.ilinkLoginDone = false;

                } else if (LiveCloseCheckTask.this.webView == owner.livePush.getActivityWebView()) {

                    if (owner.livePush.getWidgetWebView() == null) {
                        Log.i("WXGarvaVex.WXLivePush", "IlinkLiveCallback: uninitLive");
                        LiveContextHolder.Holder.INSTANCE.uninitLive();

                        Log.i("WXGarvaVex.WXLivePush", "IlinkLiveCallback: uninitLive ok");

                        owner.livePush.ilinkInited = false;

                        Log.appenderFlush();

                        owner.livePush.webViewCallback = null;
                    }

                    if (LiveActivityManager.getInstance().activityView != null) {
                        ActivityControllerView controllerView = LiveActivityManager.getInstance().activityView;
                        ((Activity)controllerView.context).runOnUiThread(new RemoveControllerViewTask(controllerView));
                        LiveActivityManager.getInstance().activityView = null;
                    }

                }
            }
        }, 200L);

    }
}
