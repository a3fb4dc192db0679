// The game scripts' part for the live and highlight SDK's facade (WXGameJetpack), played after the
// app starts, against the stand-in CGI server of stubs/ started in the same JVM.
// Run with: mvn -q test -Dtest=LiveFacade -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.webkit.WebView;

import com.tencent.dontstarve.MainActivity;
import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.wx.gamelive.WXGameJetpack;
import com.tencent.wx.gamelive.event.ICheckSupportCallback;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.awesome.WXLivePush;
import app.garvavex.awesome.AwesomeRecordManager;
import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;
import app.live.overlay.GameJsBridge;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.service.LiveConfig;
import app.log.upload.UploadLogManager;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import server.CgiServer;

@RunWith(RobolectricTestRunner.class)
public class LiveFacade {
    /**
     * Set once in play and used by every section below for the checks, the package manager and
     * permissions.
     */
    private MainActivity activity;

    @Test
    public void play() throws Exception {
        // Log output goes to standard output so the SDK's own logging shows between the prints.
        ShadowLog.stream = System.out;
        // The CGI server is started before the activity, so requests made during start-up already
        // find it.
        CgiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // The messenger installed, which both support checks ask for.
        PackageInfo messenger = new PackageInfo();
        // The package name and version the support checks look for; installPackage on the shadow
        // package manager makes it visible as installed.
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.40";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        // The sections run in this order because each builds on the last: the user config and
        // server state from the checks, the loaded widget, then the live stream and the recorded
        // round.
        supportChecksAndSettings();
        widgetPagesAndMessages();
        liveStream();
        highlightRound();
    }

    /** Both support checks for a supported and an unsupported user, settings and runtime values. */
    private void supportChecksAndSettings() throws Exception {
        // Each section makes its own WXGameJetpack, while the state shared between sections lives
        // in singletons such as WXLivePush and LiveConfig.
        WXGameJetpack jetpack = new WXGameJetpack();
        System.out.println("version " + jetpack.getVersion());

        // The same plain user goes through both checks, and each request is given time to answer
        // before the next starts.
        jetpack.checkSupport(supportUser("openid-plain", "token-plain"), false, supportResult("checkSupport plain"));
        supportAwait();
        jetpack.checkAwesomeSupport(supportUser("openid-plain", "token-plain"), true, supportResult("checkAwesomeSupport plain"));
        supportAwait();
        // The SDK keeps the first user of a run; the next sign-in starts from a clean user config.
        LiveConfig.getInstance().userInfo = null;
        // This overload of checkSupport also receives the activity.
        jetpack.checkSupport(supportUser("openid-live", "token-live"), activity, false, supportResult("checkSupport live"));
        supportAwait();
        jetpack.checkAwesomeSupport(supportUser("openid-live", "token-live"), true, supportResult("checkAwesomeSupport live"));
        supportAwait();
        // Read after all four checks, so it shows the config the last answer left.
        System.out.println("server config " + jetpack.getServerConfigInfo());
        // Today's log (written by the SDK's logging since the check) sent as the server's
        // is_upload_log asks.
        UploadLogManager logs = UploadLogManager.getInstance(activity);
        // markToday comes before uploadLog, which is given the currentDate field.
        logs.markToday();
        logs.uploadLog(logs.currentDate);
        supportAwait();

        // init hands its three values to the live session as game name, game app id and ilink app id.
        jetpack.init("Demo Game", "wx00000000000000a1", "ilink-demo-0001");
        // All media and runtime settings follow init, and are then read back from the WXLivePush
        // singleton in the print below.
        jetpack.enableStartChannelLive(true);
        jetpack.setMediaFormat(1440, 4000, 30, 2, 44100, 0.5f);
        jetpack.enableVulkan(false);
        jetpack.setInnerAudioFlag(0);
        jetpack.enableInnerAudioCapture(false);
        jetpack.enableDebugLiveWidget(false);
        // setRuntimeValue takes the value first and the key second.
        jetpack.setRuntimeValue("https://live-widget.example/web/index.html?from=game", "setLiveUrl");
        jetpack.setRuntimeValue("0", "enableAwesomeAutoTest");
        WXLivePush push = WXLivePush.getInstance();
        System.out.println("media " + push.videoHeight + "p " + push.bitrateKbps + " kbps " + push.frameRate
                + " fps gop " + push.keyframeInterval + " mix " + push.gameMixFactor + " widget " + push.liveUrl);
        // An unknown key's result is printed between quotes so an empty string is still visible.
        System.out.println("isAwesomeRecording " + jetpack.getRuntimeInfo("isAwesomeRecording")
                + ", unknown key '" + jetpack.getRuntimeInfo("nope") + "'");
        // unInit comes before the reports are printed, so the list includes anything the session
        // sent up to and including shutdown.
        jetpack.unInit();
        for (JSONObject report : CgiServer.reports()) {
            System.out.println("server report " + report);
        }
    }

    /**
     * The JSON is built by concatenation with no escaping, so openid and token must not contain
     * quotes or backslashes; openid "openid-plain" gives game_user_id "gu-openid-plain".
     */
    private static String supportUser(String openid, String token) {
        return "{\"openid\":\"" + openid + "\",\"access_token\":\"" + token + "\",\"appid\":\"wx00000000000000a1\","
                + "\"game_user_id\":\"gu-" + openid + "\",\"renderer\":\"OpenGLES3\",\"game_version\":\"1.2.0\"}";
    }

    /**
     * Each callback prints the call's label with the code and message it got.
     */
    private static ICheckSupportCallback supportResult(String call) {
        return (code, msg) -> System.out.println(call + " -> " + code + " " + msg);
    }

    /** Lets the request threads answer, running what they post to the main thread. */
    private static void supportAwait() throws InterruptedException {
        // A fixed 20 rounds of 100 ms, 2 s in all, idling the main looper after each, whatever the
        // requests have done by then.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The widget shown, bridge calls played as the page, messages each way, the activity page. */
    private void widgetPagesAndMessages() throws Exception {
        WXGameJetpack jetpack = new WXGameJetpack();
        // Integer.MIN_VALUE marks no answer yet; a one-element array lets the callback lambda
        // write the code.
        int[] support = {Integer.MIN_VALUE};
        // This user adds role_id and role_name to the fields the first section sent.
        jetpack.checkSupport("{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\",\"access_token\":\"token-live\","
                + "\"renderer\":\"OpenGLES3\",\"role_id\":\"r1\",\"role_name\":\"Wilson\"}", activity, false, (code, msg) -> support[0] = code);
        waitFor(() -> support[0] != Integer.MIN_VALUE);
        System.out.println("checkSupport: " + support[0]);
        jetpack.setLiveEventDelegate(widgetDelegate());

        // The widget: loaded, its page finished, then the live SDK's page events.
        jetpack.loadLiveWidget();
        // loadLiveWidget leads to a login request whose task id
        // IlinkLiveCallback.onThirdAppLoginRequest stores in authTaskId, so a nonzero value means
        // the widget's login has begun.
        waitFor(() -> WXLivePush.getInstance().authTaskId != 0);
        WebView widget = WXLivePush.getInstance().getWidgetWebView();
        ShadowWebView page = shadowOf(widget);
        System.out.println("widget there: " + jetpack.isWidgetExisted() + ", its page: " + page.getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so onPageFinished is called by hand with the URL it
        // was told to load, after which the container's visibility is checked.
        page.getWebViewClient().onPageFinished(widget, page.getLastLoadedUrl());
        ShadowLooper.idleMainLooper();
        System.out.println("widget shown: " + (WXLivePush.getInstance().widgetHolder.container.getVisibility() == View.VISIBLE));
        // onPageEnv and onPageBridge only forward to the page listener on LiveContextHolder, and
        // do nothing if none is set.
        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        ilink.onPageEnv(widget);
        ShadowLooper.idleMainLooper();
        System.out.println("environment script: " + page.getLastEvaluatedJavascript());
        ilink.onPageBridge(widget);
        ShadowLooper.idleMainLooper();
        System.out.println("after the bridge script: " + page.getLastEvaluatedJavascript());

        // The page's bridge calls, each answered to its callback.
        GameJsBridge.JsInterface bridge = (GameJsBridge.JsInterface) page.getJavascriptInterface("WxGameJsBridge");
        // Seven calls, including a second setTouchPassthrough that turns it off and a method name
        // the bridge does not know.
        String[][] calls = {{"getSystemInfo", "{}"}, {"isWechatInstalled", "{}"}, {"setSize", "{\"width\":300,\"height\":200}"},
                {"setTouchPassthrough", "{\"enable\":1,\"reservedRect\":{\"left\":0,\"top\":0,\"right\":100,\"bottom\":50}}"},
                {"setTouchPassthrough", "{\"enable\":0}"}, {"setScrollRange", "{\"enable\":true,\"scrollRect\":"
                + "{\"left\":0,\"top\":100,\"right\":400,\"bottom\":300}}"}, {"noSuchMethod", "{}"}};
        for (int i = 0; i < calls.length; i++) {
            // Callback ids run 1 to 7, and each answer is read as the last script evaluated on the
            // page.
            bridge.invokeHandler(calls[i][0], calls[i][1], i + 1);
            ShadowLooper.idleMainLooper();
            System.out.println("page " + calls[i][0] + " -> " + page.getLastEvaluatedJavascript());
        }

        // Messages each way.
        jetpack.postGameMessage("{\"type\":\"gameEvent\",\"score\":3}", 0);
        // The second argument selects the target: 0 here for the widget, 1 later for the activity
        // page.
        ShadowLooper.idleMainLooper();
        System.out.println("game message to the widget: " + page.getLastEvaluatedJavascript());
        jetpack.onMessageFromWeChat("{\"scene\":\"share\"}");
        ShadowLooper.idleMainLooper();
        System.out.println("message from the messenger: " + page.getLastEvaluatedJavascript());
        // Ids 10 to 12 are used; startChannelLive is sent twice, and the count printed after shows
        // how many requests reached WeChatAgentActivity.sent.
        bridge.invokeHandler("callGame", "{\"type\":\"openUrl\",\"url\":\"https://game.example/news\",\"isBrowser\":false}", 10);
        String startLive = "{\"type\":\"startChannelLive\",\"liveJsonInfo\":\"{}\",\"openID\":\"openid-live\"}";
        bridge.invokeHandler("callGame", startLive, 11);
        bridge.invokeHandler("callGame", startLive, 12);
        ShadowLooper.idleMainLooper();
        System.out.println("sent to the messenger: " + WeChatAgentActivity.sent.size() + " request(s)");

        // The messenger's authorisation handed to the live SDK's login.
        jetpack.authorizeFinish(0, "auth-code".getBytes());
        // Waits up to 5 s for the page's last script to contain a callback for handler id 1.
        waitFor(() -> page.getLastEvaluatedJavascript().contains("invokeCallbackHandler(1,"));
        System.out.println("login result to the widget: " + page.getLastEvaluatedJavascript());

        // The activity page: opened, the page's load finished, a message, hidden and closed.
        jetpack.loadLiveActivity(0, 0, 0, 0);
        // The activity page's WebView is read from WXLivePush once the looper has run the load.
        ShadowLooper.idleMainLooper();
        WebView activityPage = WXLivePush.getInstance().getActivityWebView();
        ShadowWebView activityShadow = shadowOf(activityPage);
        System.out.println("activity page there: " + jetpack.isActivityWidgetExisted() + ", its page: " + activityShadow.getLastLoadedUrl());
        GameJsBridge.JsInterface activityBridge = (GameJsBridge.JsInterface) activityShadow.getJavascriptInterface("WxGameJsBridge");
        // The page reports finishLoadActivity before the game message is posted to it.
        activityBridge.invokeHandler("callGame", "{\"type\":\"finishLoadActivity\"}", 0);
        ShadowLooper.idleMainLooper();
        jetpack.postGameMessage("{\"type\":\"taskDone\"}", 1);
        ShadowLooper.idleMainLooper();
        System.out.println("activity page got: " + activityShadow.getLastEvaluatedJavascript());
        jetpack.hideActivity();
        // hideActivity runs first, then closeActivity, and isActivityWidgetExisted is read once
        // the looper has run both.
        jetpack.closeActivity();
        ShadowLooper.idleMainLooper();
        System.out.println("activity page there after closing: " + jetpack.isActivityWidgetExisted());
    }

    /** The game's live event listener: prints what it is told. */
    private static ILiveEventDelegate widgetDelegate() {
        // Every ILiveEventDelegate call is printed; Object's methods are answered directly (equals
        // by identity, hashCode 0, toString "delegate"), so comparing or printing the delegate
        // prints nothing.
        return (ILiveEventDelegate) Proxy.newProxyInstance(ILiveEventDelegate.class.getClassLoader(),
                new Class<?>[] {ILiveEventDelegate.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : "delegate";
                    }
                    System.out.println("game told " + method.getName() + " " + Arrays.toString(args));
                    return null;
                });
    }

    /** A live stream started and stopped. */
    private void liveStream() throws Exception {
        WXGameJetpack jetpack = new WXGameJetpack();
        WXLivePush push = WXLivePush.getInstance();
        int[] code = {Integer.MIN_VALUE};
        jetpack.checkSupport("{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\","
                + "\"access_token\":\"token-live\",\"renderer\":\"OpenGLES3\"}", activity, false,
                (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != Integer.MIN_VALUE);
        System.out.println("checkSupport: " + code[0]);
        // A widget left from the earlier section is reused, and a new one is loaded only when none
        // exists.
        if (!jetpack.isWidgetExisted()) {
            jetpack.loadLiveWidget();
            ShadowLooper.idleMainLooper();
        }
        // Audio recording is granted before the stream starts.
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // This delegate prints only the start, stop, extra-event and toast callbacks and ignores
        // the rest.
        jetpack.setLiveEventDelegate(new ILiveEventDelegate() {
            public void onStartLive(boolean granted, int fps) { System.out.println("onStartLive " + granted + " " + fps); }
            public void onStopLive() { System.out.println("onStopLive"); }
            public void onExtraEvent(String msg) { System.out.println("onExtraEvent " + msg); }
            public void onStartChannelLive(String msg) { }
            public void onOpenUrl(String url, int screenType, boolean fullScreen, boolean browser) { }
            public void onToast(String msg) { System.out.println("onToast " + msg); }
            public void onLiveWidgetLoaded() { }
            public void onLiveWidgetClosed() { }
        });
        // The live room hands over its push URL, then publishes; the pusher connects (1, 2).
        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        // The push URL handed over points at a loopback address.
        ilink.onPusherInit("rtmp://127.0.0.10/live/openid-live");
        ilink.onStartPublish();
        // Waits up to 5 s for LIVE_STATE_LIVING.
        waitFor(() -> push.liveState == WXLivePush.LiveState.LIVE_STATE_LIVING);
        System.out.println("live: " + push.liveState);
        // Both PCM buffers are freshly allocated direct ByteBuffers, so their contents are all
        // zeros, and each is sent once.
        jetpack.sendGamePcm(ByteBuffer.allocateDirect(4096), 48000, 2, 2, 1024);
        jetpack.sendVoicePcm(ByteBuffer.allocateDirect(2048), 16000, 1024, 2);
        push.onVideoFrame(ByteBuffer.allocate(64), 64, 0, true); // a frame as the encoder hands it on
        Thread.sleep(1200); // the pusher's statistics reach the widget as stream_info
        ShadowLooper.idleMainLooper();
        ilink.onCloseLive();
        // Waits up to 5 s for the state to return to LIVE_STATE_IDLE.
        waitFor(() -> push.liveState == WXLivePush.LiveState.LIVE_STATE_IDLE);
        System.out.println("stopped: " + push.liveState);
    }

    /** Lets the app's threads work until done (at most 5 s), running the main thread's posts as time goes on. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of 50 ms, 5 s in all; each round also advances the main looper by 50
        // ms so posts delayed within that time run, and the loop ends early once done holds.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** One recorded round: start, two events, stop. */
    private void highlightRound() throws Exception {
        WXGameJetpack jetpack = new WXGameJetpack();
        highlightSupport(jetpack);
        AwesomeRecordManager manager = AwesomeRecordManager.getInstance(activity);
        // The current time makes the round id new on each run, so rows or server rounds from
        // earlier runs do not match it.
        String roundId = "round-" + System.currentTimeMillis();
        jetpack.startRecording(roundId);
        // Waits until recordDb returns a row for the round before reading its status.
        waitFor(() -> manager.recordDb.selectByRoundId(roundId) != null);
        System.out.println("started: row status " + manager.recordDb.selectByRoundId(roundId).flowStatus
                + ", recording " + jetpack.getRuntimeInfo("isAwesomeRecording"));
        // Pauses of 300 ms put time between the start, the two events and the stop.
        Thread.sleep(300);
        jetpack.recordGameEvent(1, "{\"kill\":1}");
        jetpack.recordGameEvent(2, "{\"kill\":2}");
        Thread.sleep(300);
        jetpack.stopRecording(roundId);
        // last starts at 1, so status 1 is never printed as a change; a missing row counts as
        // status 0, is printed once with its note, and ends the loop.
        int last = 1;
        // Polls every 50 ms for up to 10 s, idling the main looper each round; the sleep sits in
        // the update clause so it runs after each check.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            GameRecordInfo row = manager.recordDb.selectByRoundId(roundId);
            int status = row == null ? 0 : row.flowStatus;
            if (status != last) {
                System.out.println("row status " + status + (row == null ? " (row and files deleted)" : ""));
                last = status;
            }
            if (row == null) {
                break;
            }
        }
        // Only the server's rounds for openid-live carrying this run's round id are printed.
        for (org.json.JSONObject round : CgiServer.rounds("openid-live")) {
            if (round.optString("round_id").equals(roundId)) {
                System.out.println("server kept: status " + round.optInt("round_status") + ", event file "
                        + round.optString("cos_url") + ", video " + round.optString("video_cos_url")
                        + ", events " + round.optJSONArray("events"));
            }
        }
    }

    /** A successful checkAwesomeSupport for the highlight user. */
    private void highlightSupport(WXGameJetpack jetpack) throws Exception {
        // 1 marks no answer yet, so if the check itself answered 1 the wait would run its full 5
        // s.
        int[] code = {1};
        jetpack.checkAwesomeSupport("{\"openid\":\"openid-live\",\"access_token\":\"token-live\",\"appid\":"
                + "\"wx00000000000000a1\",\"game_user_id\":\"uid-1\",\"renderer\":\"gles3\",\"game_version\":\"1.2.0\"}",
                true, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != 1);
        System.out.println("checkAwesomeSupport: " + code[0]);
    }
}
