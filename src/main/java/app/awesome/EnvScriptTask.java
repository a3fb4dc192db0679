/*
 * Injects the page environment into a web view. run reads the real display size and formats a
 * script that defines WxGameJsCoreEnv from the owner's game, user and server fields. It evaluates
 * that script, then marks the iLink login as done. jsString wraps every string field in single
 * quotes as a JS literal.
 */
package app.awesome;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebView;

import com.tencent.mars.ilink.xlog.Log;

public class EnvScriptTask implements Runnable {

    public final WXLivePush.WebViewCallback owner;

    public final WebView webView;

    public EnvScriptTask(WXLivePush.WebViewCallback owner, WebView webView) {
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void run() {
        DisplayMetrics displayMetrics = new DisplayMetrics();

        ((WindowManager) owner.livePush.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(displayMetrics);
        // Width, height and supportStartChannelLive go in unquoted through %d. A null
        // launchMessage becomes an empty string rather than the text null.
        String script = String.format("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID=%s;WxGameJsCoreEnv.gameAppName=%s;WxGameJsCoreEnv.userId=%s;WxGameJsCoreEnv.windowWidth=%d;WxGameJsCoreEnv.windowHeight=%d;WxGameJsCoreEnv.supportInfo=%s;WxGameJsCoreEnv.msgFromWeChat=%s;WxGameJsCoreEnv.sdkVersion=%s;WxGameJsCoreEnv.supportStartChannelLive=%d", jsString(owner.livePush.gameAppId), jsString(owner.livePush.gameName), jsString(owner.livePush.openId), displayMetrics.widthPixels,
                displayMetrics.heightPixels, jsString(owner.livePush.serverResponse), jsString(owner.livePush.launchMessage == null ? "" : owner.livePush.launchMessage), jsString("1.3.4.f1.202401221517"), owner.livePush.supportStartChannelLive);
        Log.i("WXGarvaVex.WXLivePush", "evaluateJavascript:" + script);

        webView.evaluateJavascript(script, null);

        // The flag is set as soon as evaluateJavascript is called, which does not wait for the
        // script to finish running.
        owner.livePush.ilinkLoginDone = true;

    }

    private static String jsString(Object value) {
        // String.valueOf turns a null value into the text null before quoting, so a null field
        // reaches the page as the string 'null'.
        String s = String.valueOf(value);
        StringBuilder sb = new StringBuilder(s.length() + 2);
        sb.append('\'');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Backslash, both quote kinds, and newline and carriage return get short escapes; for
            // example a'b becomes 'a\'b'.
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029' || c == '<' || c == '>') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('\'');
        return sb.toString();
    }
}
