/*
 * Delivers a callback result to the widget web view: run builds a call to the page's bridge
 * handler from the id and payload, then evaluates it only when the widget holder and its web view
 * both exist.
 */
package app.awesome;

import app.live.overlay.LiveControllerView;

public class CallbackJsTask implements Runnable {

    public final WXLivePush owner;
    public final long callbackId;
    public final String payload;

    public CallbackJsTask(WXLivePush owner, long callbackId, String payload) {
        this.owner = owner;
        this.callbackId = callbackId;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The typeof guard makes the script do nothing if the page has not defined the bridge
        // object. The payload is spliced in as-is, so it must already be a JS expression.
        String js = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(%d, %s)", this.callbackId, this.payload);
        LiveControllerView controllerView = owner.widgetHolder;
        if (controllerView != null && controllerView.webView != null) {
            controllerView.webView.evaluateJavascript(js, null);
        }
    }
}
