/*
 * One listener for a live page: page events carry the WebView they concern, while the push URL,
 * publish start, live close and JS answers carry only their own data.
 */
package app.garvavex.ilink;

import android.webkit.WebView;

/**
 * Receives the page and live events of the web views loaded through LiveContextHolder:
 * page-finished from the web view itself, the rest from the live SDK through IlinkLiveCallback.
 */
public interface PageLoadListener {

    void onPageFinished(WebView webView);

    /** The page asks for its environment script. */
    void onPageEnv(WebView webView);

    /** The page is ready for the JS bridge script. */
    void onPageBridge(WebView webView);

    /** The page was closed. */
    void onPageClose(WebView webView);

    /** The live room hands over its push URL. */
    void onPusherInit(String url);

    void onStartPublish();

    void onCloseLive();

    /** The answer to a page's request, for its callback. */
    void onCallbackJs(long callbackId, String result);
}
