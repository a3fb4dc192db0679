/*
 * Keeps one process-wide live session: the lifecycle flags, the SDK thread, the callback handed to
 * the live SDK, and the listener that page events go to. loadUrl wires a web view so that its
 * page-finished event reaches whatever pageLoadListener is set at that moment. detachWebView cuts
 * that link. uninitLive clears the SDK callback and stops the thread, and does nothing while
 * inited is false.
 */
package app.garvavex.ilink;

import android.content.Context;
import android.os.HandlerThread;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.mars.ilink.xlog.Xlog;

import java.io.File;

/**
 * The live SDK's session on the app side (set up by WXLivePush.initIlink): its callback, the page
 * listener, and the web views it loads pages into.
 */
public class LiveContextHolder {
    private static final String TAG = "IlinkLiveImpl";

    /**
     * Lazy holder: INSTANCE is built the first time Holder is touched, and the JVM's class
     * initialisation makes that creation happen once, even across threads.
     */
    public static class Holder {
        public static final LiveContextHolder INSTANCE = new LiveContextHolder();
    }

    public boolean inited;
    public int state;
    public Context context;
    public String storagePath;
    public boolean sharedLibLoaded;
    public HandlerThread ilinkThread;
    public Xlog xlog = new Xlog();
    public IlinkLiveCallback liveCallback;
    public PageLoadListener pageLoadListener;
    public int loginType;

    /** Empties the folder for the session's temporary pictures of an earlier session's. */
    public void initTempDir(File dir) {
        // listFiles gives null when dir is missing or is not a directory, and then nothing is
        // deleted. Only direct children are removed, and delete fails silently on a subfolder that
        // still holds files.
        File[] old = dir.listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
    }

    /** Prepares the web view for the live pages, reports page-finished, and loads the URL. */
    public void loadUrl(WebView webView, String url, int type) {
        Log.i(TAG, "loadUrl type: " + type + " url: " + url);
        WebSettings settings = webView.getSettings();
        // These are set before loadUrl so that the first page already runs with scripts and DOM
        // storage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // This replaces any client set before. The listener is read when each page finishes, not
        // here, so a listener set after loadUrl still gets the event.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String finishedUrl) {
                PageLoadListener listener = pageLoadListener;
                if (listener != null) {
                    listener.onPageFinished(view);
                }
            }
        });
        webView.loadUrl(url);
    }

    /** Stops the page and its reports before the web view is removed. */
    public void detachWebView(WebView webView) {
        if (webView != null) {
            webView.stopLoading();
            // A plain client drops the one installed by loadUrl, so a page that finishes late no
            // longer reaches pageLoadListener.
            webView.setWebViewClient(new WebViewClient());
        }
    }

    public void uninitLive() {
        if (!inited) {
            return;
        }
        // The SDK callback is cleared before liveCallback is dropped, so the SDK stops calling
        // into it first.
        IlinkliveInstance.getInstance().SetIlinkLiveCallback(null);
        liveCallback = null;
        if (ilinkThread != null) {
            // quitSafely lets messages already due run before the looper ends.
            ilinkThread.quitSafely();
            ilinkThread = null;
        }
        // Only the lifecycle fields are reset. context, storagePath, sharedLibLoaded,
        // pageLoadListener and loginType keep their values for a later session.
        state = 0;
        inited = false;
    }
}
