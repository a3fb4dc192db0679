/*
 * Receives the live SDK's callbacks. A login request stores its login type on LiveContextHolder
 * and its task id on WXLivePush, while the login result and the page and pusher events are
 * forwarded to the page listener held by LiveContextHolder. The listener is looked up anew on
 * every event, so events arriving while none is set are dropped, and one set later takes effect
 * from the next event.
 */
package app.garvavex.ilink;

import android.content.Context;
import android.webkit.WebView;

import com.tencent.ilinklive.interfaces.IIlinkLiveCallback;
import com.tencent.mars.ilink.xlog.Log;

import app.awesome.WXLivePush;

/**
 * The live SDK's callback: its login requests and results, and the page and pusher events, which
 * go to the page listener set on LiveContextHolder.
 */
public class IlinkLiveCallback implements IIlinkLiveCallback {
    private static final String TAG = "IlinkLiveImpl";

    public final Context context;

    public IlinkLiveCallback(Context context) {
        this.context = context;
    }

    /**
     * Read from the holder on every call rather than cached, so a listener set or replaced after
     * this object is built is used at once.
     */
    private PageLoadListener listener() {
        return LiveContextHolder.Holder.INSTANCE.pageLoadListener;
    }

    /** The SDK asks for the messenger's authorisation; the game's answer comes to onAuthorizeFinish. */
    @Override
    public void onThirdAppLoginRequest(long taskId, int loginType) {
        Log.i(TAG, "onThirdAppLoginRequest taskId: " + taskId + " loginType: " + loginType);
        // Both values are overwritten by each new request, so only the latest login's type and
        // task id are kept.
        LiveContextHolder.Holder.INSTANCE.loginType = loginType;
        WXLivePush.getInstance().authTaskId = taskId;
    }

    @Override
    public void onThirdAppLoginResult(long taskId, String result, int loginType) {
        Log.i(TAG, "onThirdAppLoginResult taskId: " + taskId + " loginType: " + loginType);
        // The listener is read once into a local, so the null check and the call use the same
        // object even if the holder's field changes in between.
        PageLoadListener l = listener();
        if (l != null) {
            // The result string reaches the listener together with the task id it answers.
            l.onCallbackJs(taskId, result);
        }
    }

    public void onPageEnv(WebView webView) {
        PageLoadListener l = listener();
        if (l != null) {
            l.onPageEnv(webView);
        }
    }

    public void onPageBridge(WebView webView) {
        PageLoadListener l = listener();
        if (l != null) {
            l.onPageBridge(webView);
        }
    }

    public void onPageClose(WebView webView) {
        PageLoadListener l = listener();
        if (l != null) {
            l.onPageClose(webView);
        }
    }

    public void onPusherInit(String url) {
        PageLoadListener l = listener();
        if (l != null) {
            l.onPusherInit(url);
        }
    }

    public void onStartPublish() {
        PageLoadListener l = listener();
        if (l != null) {
            l.onStartPublish();
        }
    }

    public void onCloseLive() {
        PageLoadListener l = listener();
        if (l != null) {
            l.onCloseLive();
        }
    }
}
