package app.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;

import com.tencent.dontstarve.MainActivity;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.wx.gamelive.WXGameJetpack;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.garvavex.awesome.LiveUtils;
import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.ActivityControllerView;
import app.live.overlay.GameJsBridge;
import app.live.overlay.LiveControllerView;
import app.live.webview.LiveActivityManager;
import server.CgiServer;

/** Jobs 20-23: the live widget, the activity page, messages and the authorisation, as the game and the pages drive them. */
@RunWith(RobolectricTestRunner.class)
public class LiveWidgetPagesTest {
    private static final String USER = "{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\",\"access_token\":\"token-live\","
            + "\"renderer\":\"OpenGLES3\",\"role_id\":\"r1\",\"role_name\":\"Wilson\"}";
    private final WXGameJetpack jetpack = new WXGameJetpack();
    private final List<String> told = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void whitelistedUser() throws Exception {
        CgiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.40";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        int[] support = {Integer.MIN_VALUE};
        jetpack.checkSupport(USER, activity, false, (code, msg) -> support[0] = code);
        waitFor(() -> support[0] != Integer.MIN_VALUE);
        assertEquals(0, support[0]);
        jetpack.setLiveEventDelegate((ILiveEventDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILiveEventDelegate.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "delegate";
                    }
                    told.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                }));
    }

    @After
    public void forgetLiveSdk() {
        LiveContextHolder.Holder.INSTANCE.uninitLive();
        WXLivePush.instance = null;
        LiveActivityManager.instance = null;
        LiveUtils.currentActivity = null;
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.sent.clear();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private WebView widget() throws Exception {
        jetpack.loadLiveWidget();
        waitFor(() -> WXLivePush.getInstance().authTaskId != 0);
        ShadowLooper.idleMainLooper();
        return WXLivePush.getInstance().getWidgetWebView();
    }

    private static String last(WebView view) {
        ShadowLooper.idleMainLooper();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    private static String answer(long id, String result) {
        return "typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(" + id + ", " + result + ")";
    }

    private static String message(String msg) {
        return "typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(" + msg + ")";
    }

    private static GameJsBridge.JsInterface bridge(WebView view) {
        return (GameJsBridge.JsInterface) shadowOf(view).getJavascriptInterface("WxGameJsBridge");
    }

    @Test
    public void widgetShownWithItsPageEventsUntilThePageCloses() throws Exception {
        WebView view = widget();
        LiveControllerView holder = WXLivePush.getInstance().widgetHolder;
        ShadowWebView page = shadowOf(view);
        assertTrue(jetpack.isWidgetExisted());
        assertTrue(holder.container.isAttachedToWindow());
        assertEquals("https://live-widget.example/web/index.html", page.getLastLoadedUrl());
        assertSame(WXLivePush.getInstance().webViewBridge.jsInterface, bridge(view));

        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, holder.container.getVisibility());

        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        ilink.onPageEnv(view);
        String env = last(view);
        assertTrue(env, env.startsWith("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID='wx00000000000000a1';"
                + "WxGameJsCoreEnv.gameAppName='Demo Game';WxGameJsCoreEnv.userId='openid-live';"));
        ilink.onPageBridge(view);
        assertEquals(message("{\"type\":\"headset_state\",\"state\":0}"), last(view));
        assertEquals(Arrays.asList("onLiveWidgetLoaded"), told);

        ilink.onPageClose(view);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(jetpack.isWidgetExisted());
        assertFalse(holder.container != null || WXLivePush.getInstance().ilinkInited || LiveContextHolder.Holder.INSTANCE.inited);
        assertEquals(Arrays.asList("onLiveWidgetLoaded", "onLiveWidgetClosed"), told);
    }

    @Test
    public void previewWidgetAndTheWidgetAlreadyThere() throws Exception {
        jetpack.enableDebugLiveWidget(true);
        WebView view = widget();
        assertEquals("https://live-widget-preview.example/web/index.html", shadowOf(view).getLastLoadedUrl());
        jetpack.loadLiveWidget();
        ShadowLooper.idleMainLooper();
        assertSame(view, WXLivePush.getInstance().getWidgetWebView());
        assertEquals(Arrays.asList("onToast [直播挂件已经存在！]"), told);
    }

    @Test
    public void eachBridgeMethodAnswersItsCallback() throws Exception {
        WebView view = widget();
        jetpack.loadLiveActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        WXLivePush push = WXLivePush.getInstance();
        String[][] calls = {
                {"callGame", "{\"type\":\"gift\"}", "true"},
                {"isWechatInstalled", "{}", "{\"isWechatInstalled\":true}"},
                {"isAudioRecordGranted", "{}", "{\"isAudioRecordGranted\":false}"},
                {"setMicMute", "{\"mute\":1}", "true"},
                {"setSize", "{\"width\":200,\"height\":100}", "true"},
                {"setTouchPassthrough", "{\"enable\":0}", "true"},
                {"setMediaFormat", "{\"resolution\":1440,\"bitrate\":30000,\"fps\":25}", "true"},
                {"setWebViewFocusable", "{\"focusable\":0}", "true"},
                {"setScrollRange", "{\"enable\":false}", "true"},
                {"setExtraSetting", "{\"cdn\":2}", "true"},
                {"setSEI", "aGVsbG8=", "true"},
                {"getHeadsetState", "{}", "true"},
                {"log", "{\"msg\":\"page log\"}", null},
                {"uploadLog", "{\"startTime\":\"2026-01-01 00:00:00\",\"endTime\":\"2026-01-02 00:00:00\"}", "true"},
                {"closeActivityWebView", "{}", "true"},
                {"openLiveWebView", "{\"liveUrl\":\"https://live-widget.example/web/other.html\"}", "true"},
                {"noSuchMethod", "{}", "{\"err_code\":-1,\"err_msg\":\"Not supported this function yet:noSuchMethod\"}"},
        };
        for (int i = 0; i < calls.length; i++) {
            String before = last(view);
            bridge(view).invokeHandler(calls[i][0], calls[i][1], 100 + i);
            assertEquals(calls[i][0], calls[i][2] == null ? before : answer(100 + i, calls[i][2]), last(view));
        }
        bridge(view).invokeHandler("getSystemInfo", "{}", 7);
        assertTrue(last(view).matches(".*invokeCallbackHandler\\(7, \\{\"deviceModel\":.*\"osType\":2,\"osVersion\":\"15\",\"apiLevel\":35\\}\\)"));

        LiveControllerView holder = push.widgetHolder;
        assertEquals(Arrays.asList("onExtraEvent [{\"type\":\"gift\"}]", "onToast [直播挂件已经存在！]"), told);
        assertTrue(push.muted);
        assertEquals((int) (200 * holder.scale), holder.container.getLayoutParams().width);
        assertEquals(Arrays.asList(1080, 20000, 25), Arrays.asList(push.videoHeight, push.bitrateKbps, push.frameRate));
        assertEquals("{\"cdn\":2}", push.pendingUrl);
        assertFalse(jetpack.isActivityWidgetExisted());
        assertEquals("https://live-widget.example/web/other.html", push.liveUrl);
    }
}
