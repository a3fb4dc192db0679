/*
 * Injects the bundled bridge script into a web view. run reads wxgame_bridge.js from the bridge
 * context's assets into memory and evaluates it. For the widget web view it also sends the current
 * headset state and reports the widget as loaded. It needs the owner's webViewBridge, which
 * InitBridgeTask creates, to be non-null.
 */
package app.awesome;

import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.live.overlay.GameJsBridge;

public class LoadBridgeScriptTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public final WebView webView;

    public LoadBridgeScriptTask(WXLivePush.WebViewCallback owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void run() {

        GameJsBridge bridge = owner.livePush.webViewBridge;

        ByteArrayOutputStream outputStream = null;
        InputStream inputStream = null;
        String js = null;

        try {
            inputStream = bridge.context.getAssets().open("wxgame_bridge.js");
            outputStream = new ByteArrayOutputStream();
            // The asset is copied in 2048-byte chunks until read returns -1. toString then decodes
            // the bytes with the platform default charset.
            byte[] buf = new byte[2048];
            int len;

            while((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }

            js = outputStream.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            // Each stream is closed in its own try, so an IOException while closing one still lets
            // the other be closed.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        webView.evaluateJavascript(js, null);


        // Only the widget web view gets the headset state and the loaded event; an activity web
        // view receives just the script.
        if (webView == owner.livePush.getWidgetWebView()) {
            int headsetState = owner.livePush.headsetObserver.getHeadsetState();
            owner.livePush.sendHeadsetState(headsetState);

            if (owner.livePush.liveEventDelegate != null) {
                owner.livePush.liveEventDelegate.onLiveWidgetLoaded();
            }
        }

    }
}
