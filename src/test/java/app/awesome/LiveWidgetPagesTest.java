/*
 * Exercises the live widget page and the activity page end to end under Robolectric. A whitelisted
 * user is started, and every live event delegate call is recorded as its method name and
 * arguments. The tests drive the pages through the jetpack API, the ilink page callbacks and the
 * JavaScript bridge. Expected scripts are built by answer and message, and last reads the latest
 * script a page evaluated after idling the main looper. The @After step uninitialises the live
 * context and clears every static the SDK keeps, so no test sees another's pages, activity or sent
 * messages.
 */
package app.awesome;

import static app.awesome.WhitelistedStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.garvavex.awesome.LiveUtils;
import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.ActivityControllerView;
import app.live.overlay.GameJsBridge;
import app.live.overlay.LiveControllerView;
import app.live.webview.LiveActivityManager;

/** The live widget, the activity page, messages and the authorisation, as the game and the pages drive them. */
@RunWith(RobolectricTestRunner.class)
public class LiveWidgetPagesTest {
    /**
     * Role id and name are included because the userGameInfo message sent to the activity page
     * carries them.
     */
    private static final String USER = "{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\",\"access_token\":\"token-live\","
            + "\"renderer\":\"OpenGLES3\",\"role_id\":\"r1\",\"role_name\":\"Wilson\"}";
    private final WXGameJetpack jetpack = new WXGameJetpack();
    private final List<String> told = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void whitelistedUser() throws Exception {
        activity = WhitelistedStart.start(jetpack, USER);
        // A dynamic proxy records every delegate method, so new callbacks need no change here.
        jetpack.setLiveEventDelegate((ILiveEventDelegate) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ILiveEventDelegate.class}, (proxy, method, args) -> {
                    // Object methods are answered by hand so that equals, hashCode and toString
                    // work when the SDK stores or logs the delegate; args is null for hashCode and
                    // toString.
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "delegate";
                    }
                    // Each call is recorded as the method name plus Arrays.toString of its
                    // arguments, for example onToast followed by its one argument in brackets.
                    told.add(method.getName() + (args == null ? "" : " " + Arrays.toString(args)));
                    return null;
                }));
    }

    @After
    public void forgetLiveSdk() {
        // Each static below outlives the test, so it is reset here to keep the next test from
        // finding a page, an activity or queued sends.
        LiveContextHolder.Holder.INSTANCE.uninitLive();
        WXLivePush.instance = null;
        LiveActivityManager.instance = null;
        LiveUtils.currentActivity = null;
        WeChatAgentActivity.mWXApi = null;
        WeChatAgentActivity.sent.clear();
    }

    private WebView widget() throws Exception {
        jetpack.loadLiveWidget();
        // Loading the widget starts an authorisation task; its non-zero id shows the load has run,
        // and the idle then creates the view.
        waitFor(() -> WXLivePush.getInstance().authTaskId != 0);
        ShadowLooper.idleMainLooper();
        return WXLivePush.getInstance().getWidgetWebView();
    }

    private static String last(WebView view) {
        // Idles first so that scripts posted to the main looper have been evaluated.
        ShadowLooper.idleMainLooper();
        return shadowOf(view).getLastEvaluatedJavascript();
    }

    /**
     * The script a page receives when its callback id is answered with a JSON result.
     */
    private static String answer(long id, String result) {
        return "typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.invokeCallbackHandler(" + id + ", " + result + ")";
    }

    /**
     * The script a page receives for a message pushed from native code.
     */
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

        // Finishing the page load leaves the container visible.
        page.getWebViewClient().onPageFinished(view, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, holder.container.getVisibility());

        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        // onPageEnv injects the environment script with the app id, game name and user openid.
        ilink.onPageEnv(view);
        String env = last(view);
        assertTrue(env, env.startsWith("const WxGameJsCoreEnv={};WxGameJsCoreEnv.gameAppID='wx00000000000000a1';"
                + "WxGameJsCoreEnv.gameAppName='Demo Game';WxGameJsCoreEnv.userId='openid-live';"));
        // onPageBridge sends the headset state, 0 here, and the delegate hears that the widget has
        // loaded.
        ilink.onPageBridge(view);
        assertEquals(message("{\"type\":\"headset_state\",\"state\":0}"), last(view));
        assertEquals(Arrays.asList("onLiveWidgetLoaded"), told);

        ilink.onPageClose(view);
        // Runs 200 ms of main-looper time so that delayed steps of the close can finish before the
        // checks.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(jetpack.isWidgetExisted());
        // Closing the page removes the container and clears both ilink init flags, and then the
        // delegate hears onLiveWidgetClosed.
        assertFalse(holder.container != null || WXLivePush.getInstance().ilinkInited || LiveContextHolder.Holder.INSTANCE.inited);
        assertEquals(Arrays.asList("onLiveWidgetLoaded", "onLiveWidgetClosed"), told);
    }

    @Test
    public void supportCheckedWithTheApplicationContextStillShowsTheWidget() throws Exception {
        int[] code = {Integer.MIN_VALUE};
        // Checking support with the application context instead of the activity must still let the
        // widget show; code 0 is the outcome asserted.
        jetpack.checkSupport(USER, activity.getApplicationContext(), false, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(0, code[0]);
        assertNotNull(widget());
    }

    @Test
    public void previewWidgetAndTheWidgetAlreadyThere() throws Exception {
        // The debug switch loads the preview page instead of the normal one.
        jetpack.enableDebugLiveWidget(true);
        WebView view = widget();
        assertEquals("https://live-widget-preview.example/web/index.html", shadowOf(view).getLastLoadedUrl());
        // A second load keeps the existing WebView and only sends the delegate a toast.
        jetpack.loadLiveWidget();
        ShadowLooper.idleMainLooper();
        assertSame(view, WXLivePush.getInstance().getWidgetWebView());
        assertEquals(Arrays.asList("onToast [直播挂件已经存在！]"), told);
    }

    @Test
    public void eachBridgeMethodAnswersItsCallback() throws Exception {
        WebView view = widget();
        // The activity page is also loaded, so closeActivityWebView has a page to close.
        jetpack.loadLiveActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        WXLivePush push = WXLivePush.getInstance();
        // Each row holds a method, its argument and the expected callback result; null means the
        // method answers nothing.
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
            // Saved so that a method with no answer can be checked against the unchanged last
            // script.
            String before = last(view);
            // Callback ids start at 100, so each answer is tied to its row.
            bridge(view).invokeHandler(calls[i][0], calls[i][1], 100 + i);
            assertEquals(calls[i][0], calls[i][2] == null ? before : answer(100 + i, calls[i][2]), last(view));
        }
        bridge(view).invokeHandler("getSystemInfo", "{}", 7);
        // getSystemInfo is matched by pattern with the device model left open; OS type 2, the OS
        // version and the API level end the result.
        assertTrue(last(view).matches(".*invokeCallbackHandler\\(7, \\{\"deviceModel\":.*\"osType\":2,\"osVersion\":\"15\",\"apiLevel\":35\\}\\)"));

        LiveControllerView holder = push.widgetHolder;
        // callGame reached the delegate as an extra event; openLiveWebView while the widget exists
        // gave the toast yet still changed liveUrl.
        assertEquals(Arrays.asList("onExtraEvent [{\"type\":\"gift\"}]", "onToast [直播挂件已经存在！]"), told);
        assertTrue(push.muted);
        // setSize widths are multiplied by the holder's scale and truncated.
        assertEquals((int) (200 * holder.scale), holder.container.getLayoutParams().width);
        // setMediaFormat caps its request: a resolution of 1440 gives a video height of 1080, and
        // 30000 kbps gives 20000, while 25 fps is kept.
        assertEquals(Arrays.asList(1080, 20000, 25), Arrays.asList(push.videoHeight, push.bitrateKbps, push.frameRate));
        assertEquals("{\"cdn\":2}", push.extraSetting);
        assertFalse(jetpack.isActivityWidgetExisted());
        assertEquals("https://live-widget.example/web/other.html", push.liveUrl);
    }

    private static Rect touchable(LiveControllerView holder) {
        // Reads the touchable region the widget's window reports by calling the observer's hidden
        // dispatchOnComputeInternalInsets through reflection.
        ViewTreeObserver.InternalInsetsInfo info = new ViewTreeObserver.InternalInsetsInfo();
        ReflectionHelpers.callInstanceMethod(holder.container.getViewTreeObserver(), "dispatchOnComputeInternalInsets",
                ReflectionHelpers.ClassParameter.from(ViewTreeObserver.InternalInsetsInfo.class, info));
        return info.touchableRegion.getBounds();
    }

    private static Rect scaled(LiveControllerView holder, int left, int top, int right, int bottom) {
        // Page coordinates are multiplied by the holder's scale and truncated; for example, 10 at
        // a scale of 2.5 gives 25.
        float k = holder.scale;
        return new Rect((int) (left * k), (int) (top * k), (int) (right * k), (int) (bottom * k));
    }

    private static void drag(View view, float x, float y) {
        // Sends a down, a move of 30 pixels on each axis and an up, all at one timestamp.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + 30, y + 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + 30, y + 30, 0));
    }

    @Test
    public void touchPassThroughFollowsTheRectStack() throws Exception {
        WebView view = widget();
        LiveControllerView holder = WXLivePush.getInstance().widgetHolder;
        // Each enabled pass-through pushes a reserved rectangle, and the newest one is touchable.
        // Each disable pops one, so after two disables the whole WebView is touchable again and
        // the stack is empty.
        bridge(view).invokeHandler("setTouchPassthrough", "{\"enable\":1,\"reservedRect\":{\"left\":100,\"top\":200,\"right\":300,\"bottom\":400}}", 1);
        bridge(view).invokeHandler("setTouchPassthrough", "{\"enable\":1,\"reservedRect\":{\"left\":10,\"top\":20,\"right\":50,\"bottom\":60}}", 2);
        ShadowLooper.idleMainLooper();
        assertEquals(scaled(holder, 10, 20, 50, 60), touchable(holder));
        bridge(view).invokeHandler("setTouchPassthrough", "{\"enable\":0}", 3);
        ShadowLooper.idleMainLooper();
        assertEquals(scaled(holder, 100, 200, 300, 400), touchable(holder));
        bridge(view).invokeHandler("setTouchPassthrough", "{\"enable\":0}", 4);
        ShadowLooper.idleMainLooper();
        assertEquals(new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom()), touchable(holder));
        assertTrue(holder.rectStack.empty());
        // each update replaced the window's insets listener instead of adding another
        Object listeners = ReflectionHelpers.getField(holder.container.getViewTreeObserver(), "mOnComputeInternalInsetsListeners");
        // The listener list is read through reflection because it is not public.
        assertEquals(1, ((ArrayList<?>) ReflectionHelpers.callInstanceMethod(listeners, "getArray")).size());
    }

    @Test
    public void dragMovesTheWidgetOutsideItsScrollRange() throws Exception {
        WebView view = widget();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) WXLivePush.getInstance().widgetHolder.container.getLayoutParams();
        // The scroll range covers 400 by 100 page units at the top left.
        bridge(view).invokeHandler("setScrollRange", "{\"enable\":true,\"scrollRect\":{\"left\":0,\"top\":0,\"right\":400,\"bottom\":100}}", 1);
        ShadowLooper.idleMainLooper();
        int x = params.x;
        int y = params.y;
        // A drag from (10,10) leaves the window in place; one from (10,60) moves it by the
        // finger's 30 on each axis.
        drag(view, 10, 10);
        assertEquals(Arrays.asList(x, y), Arrays.asList(params.x, params.y));
        drag(view, 10, 60);
        assertEquals(Arrays.asList(x + 30, y + 30), Arrays.asList(params.x, params.y));

        // the window follows the finger, so the touch barely moves inside the view: still a drag, no click
        int[] clicks = {0};
        view.setOnClickListener(v -> clicks[0]++);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 60, 0));
        // The raw position moves 30 on each axis, while setLocation puts the in-view position only
        // 2 away, as when the window tracks the finger.
        MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 90, 0);
        move.setLocation(12, 62);
        view.dispatchTouchEvent(move);
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 40, 90, 0));
        // The window moves another 30 on each axis, and the up is not taken as a click.
        assertEquals(Arrays.asList(x + 60, y + 60, 0), Arrays.asList(params.x, params.y, clicks[0]));
    }

    @Test
    public void activityPageLoadedHiddenAndClosed() throws Exception {
        jetpack.loadLiveActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(jetpack.isActivityWidgetExisted());
        ActivityControllerView page = LiveActivityManager.getInstance().activityView;
        ShadowWebView shadow = shadowOf(page.webView);
        assertEquals("https://game.weixin.qq.com/cgi-bin/h5/static/gamelivetask/livetask.html", shadow.getLastLoadedUrl());
        // With zero width and height, the page takes 1280 by 720.
        assertEquals(Arrays.asList(1280, 720), Arrays.asList(page.container.getLayoutParams().width, page.container.getLayoutParams().height));
        assertSame(LiveActivityManager.getInstance().jsBridge.jsInterface, bridge(page.webView));

        LiveContextHolder.Holder.INSTANCE.liveCallback.onPageBridge(page.webView);
        byte[] script = new byte[4096];
        // onPageBridge on the activity page evaluates the wxgame_bridge.js asset as it stands,
        // read here into a buffer for comparison.
        int length = activity.getAssets().open("wxgame_bridge.js").read(script);
        assertEquals(new String(script, 0, length), last(page.webView));
        // Hiding sets the container to GONE, and a later onPageFinished makes it visible again.
        jetpack.hideActivity();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, page.container.getVisibility());
        shadow.getWebViewClient().onPageFinished(page.webView, shadow.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, page.container.getVisibility());

        jetpack.closeActivity();
        ShadowLooper.idleMainLooper();
        assertFalse(jetpack.isActivityWidgetExisted());
        assertNull(page.container);
        // Closing removes the container and uninitialises the live context.
        assertFalse(LiveContextHolder.Holder.INSTANCE.inited);
    }

    @Test
    public void preloadedActivityPageReusedThenCreatedAfterThePageClosed() throws Exception {
        // Preloading builds the page without attaching it to the window until showActivity.
        jetpack.preloadActivity();
        ShadowLooper.idleMainLooper();
        ActivityControllerView page = LiveActivityManager.getInstance().activityView;
        assertFalse(page.container.isAttachedToWindow());
        jetpack.showActivity(10, 20, 300, 200);
        ShadowLooper.idleMainLooper();
        assertTrue(page.container.isAttachedToWindow());
        jetpack.hideActivity();
        // A show with zero width and height after hiding reuses the same page and moves it to
        // (30,40), keeping the earlier 300 by 200 size.
        jetpack.showActivity(30, 40, 0, 0);
        ShadowLooper.idleMainLooper();
        assertSame(page, LiveActivityManager.getInstance().activityView);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) page.container.getLayoutParams();
        assertEquals(Arrays.asList(30, 40, 300, 200), Arrays.asList(params.x, params.y, params.width, params.height));
        assertEquals(View.VISIBLE, page.container.getVisibility());

        LiveContextHolder.Holder.INSTANCE.liveCallback.onPageClose(page.webView);
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertFalse(jetpack.isActivityWidgetExisted());
        // After the page closes, showing it creates a new container.
        jetpack.showActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        assertNotNull(LiveActivityManager.getInstance().activityView.container);
    }

    @Test
    public void messagesBetweenTheGameAndBothPages() throws Exception {
        WebView widget = widget();
        jetpack.loadLiveActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        WXLivePush push = WXLivePush.getInstance();
        WebView page = push.getActivityWebView();
        // The second argument picks the page: 0 for the widget, 1 for the activity page.
        jetpack.postGameMessage("{\"type\":\"score\"}", 0);
        jetpack.postGameMessage("{\"type\":\"task\"}", 1);
        assertEquals(message("{\"type\":\"score\"}"), last(widget));
        assertEquals(message("{\"type\":\"task\"}"), last(page));
        // A message from the messenger reaches both pages as a launchFromWeChat message.
        jetpack.onMessageFromWeChat("hello");
        String launch = message("{\"type\":\"launchFromWeChat\",\"msg\":\"hello\"}");
        assertEquals(Arrays.asList(launch, launch), Arrays.asList(last(widget), last(page)));

        // finishLoadActivity from the game answers the activity page with userGameInfo built from
        // the login JSON.
        push.invokeGame("{\"type\":\"finishLoadActivity\"}");
        assertEquals(message("{\"type\":\"userGameInfo\",\"content\":{\"appid\":\"wx00000000000000a1\",\"plattype\":1,\"partition\":0,"
                + "\"partition_name\":\"\",\"roleid\":\"r1\",\"rolename\":\"Wilson\",\"is_qq\":false,\"access_token\":\"token-live\","
                + "\"openid\":\"openid-live\"}}"), last(page));
        String startLive = "{\"type\":\"startChannelLive\",\"liveJsonInfo\":\"{}\",\"openID\":\"openid-live\"}";
        // startChannelLive arrives once from each page, yet only one send goes out and the
        // delegate hears it once. openUrl forwards its url, its screen type and two true flags.
        bridge(widget).invokeHandler("callGame", startLive, 1);
        bridge(page).invokeHandler("callGame", startLive, 2);
        bridge(page).invokeHandler("callGame", "{\"type\":\"openUrl\",\"url\":\"https://game.example/a\",\"isBrowser\":true,\"screenType\":2}", 3);
        ShadowLooper.idleMainLooper();
        assertEquals(1, WeChatAgentActivity.sent.size());
        assertEquals(Arrays.asList("onStartChannelLive [" + startLive + "]", "onOpenUrl [https://game.example/a, 2, true, true]"), told);
    }

    @Test
    public void messageFromTheMessengerShowsTheWidgetWhenNotThere() throws Exception {
        // With no widget present, a messenger message loads one and puts the text into the page
        // environment as msgFromWeChat.
        jetpack.onMessageFromWeChat("hello");
        waitFor(() -> WXLivePush.getInstance().authTaskId != 0);
        WebView view = WXLivePush.getInstance().getWidgetWebView();
        LiveContextHolder.Holder.INSTANCE.liveCallback.onPageEnv(view);
        assertTrue(last(view).contains(";WxGameJsCoreEnv.msgFromWeChat='hello';"));
    }

    @Test
    public void authorisationLogsInAndTellsBothPages() throws Exception {
        WebView widget = widget();
        jetpack.loadLiveActivity(0, 0, 0, 0);
        ShadowLooper.idleMainLooper();
        WXLivePush push = WXLivePush.getInstance();
        // Saved because a finished authorisation resets authTaskId to 0.
        long task = push.authTaskId;
        // A successful result tells the activity page loginComplete with both pages present, then
        // answers the widget's callback asynchronously with err_code 0.
        jetpack.authorizeFinish(0, "auth-code".getBytes());
        assertEquals(message("{\"type\":\"loginComplete\",\"isActivityWebViewExisted\":true,\"isWidgetExisted\":true}"), last(push.getActivityWebView()));
        // replace drops the closing parenthesis of the expected script, so only the start of the
        // widget's result is compared.
        waitFor(() -> last(widget).startsWith(answer(task, "{\"err_code\":0,").replace(")", "")));
        assertEquals(0, push.authTaskId);
    }

    @Test
    public void failedAuthorisationGoesToTheLiveCallbackOnly() throws Exception {
        WebView widget = widget();
        long task = WXLivePush.getInstance().authTaskId;
        jetpack.authorizeFinish(-2, new byte[0]);
        // A failure answers the widget's pending callback at once with its error code and message,
        // and clears the task id.
        assertEquals(answer(task, "{\"err_code\":-2,\"err_msg\":\"wechat authorize failed!\"}"), last(widget));
        assertEquals(0, WXLivePush.getInstance().authTaskId);
    }
}
