/*
 * Drives the live stream through WXLivePush under Robolectric. Each test starts a whitelisted user
 * with the widget loaded and records the delegate's start, stop and extra events as short strings.
 * It then feeds ilink page events, or calls startLive and stopLive directly, and checks the live
 * state, the delegate events, the page messages and which objects are released.
 */
package app.awesome;

import static app.awesome.WhitelistedStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.awesome.WXLivePush.LiveState;
import app.garvavex.awesome.AwesomeRecordManager;
import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;

// The page's ilink events set up and publish the stream; the pusher's events start it.
@RunWith(RobolectricTestRunner.class)
public class LiveStreamTest {
    /**
     * Login JSON given to WhitelistedStart; its openid reappears in the stream URL that the tests
     * pass to onPusherInit.
     */
    private static final String USER = "{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\","
            + "\"access_token\":\"token-live\",\"renderer\":\"OpenGLES3\"}";

    private final WXGameJetpack jetpack = new WXGameJetpack();
    private final List<String> events = new ArrayList<>();
    private MainActivity activity;
    private WXLivePush push;

    @Before
    public void whitelistedUserWithTheWidgetShown() throws Exception {
        activity = WhitelistedStart.start(jetpack, USER);
        jetpack.loadLiveWidget();
        ShadowLooper.idleMainLooper();
        push = WXLivePush.getInstance();
        assertNotNull(push.widgetHolder);
        // The start event is kept as "start true" or "start false" according to the permission
        // outcome, so tests can compare the whole event list.
        jetpack.setLiveEventDelegate(new ILiveEventDelegate() {
            public void onStartLive(boolean granted, int fps) { events.add("start " + granted); }
            public void onStopLive() { events.add("stop"); }
            public void onExtraEvent(String msg) { events.add(msg); }
            public void onStartChannelLive(String msg) { }
            public void onOpenUrl(String url, int screenType, boolean fullScreen, boolean browser) { }
            public void onToast(String msg) { }
            public void onLiveWidgetLoaded() { }
            public void onLiveWidgetClosed() { }
        });
    }

    @After
    public void forgetLivePush() {
        // A test may end with the pusher still set, so the pusher is released before the singleton
        // is dropped for the next test.
        if (push.rtmpPusher != null) {
            push.rtmpPusher.uninit();
        }
        WXLivePush.instance = null;
    }

    @Test
    public void streamStartsAndStops() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        // onPusherInit hands over the stream URL and onStartPublish starts the stream; the state
        // reaches LIVING asynchronously, hence the wait.
        ilink.onPusherInit("rtmp://127.0.0.10/live/openid-live");
        ilink.onStartPublish();
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_LIVING);
        assertEquals(LiveState.LIVE_STATE_LIVING, push.liveState);
        assertEquals(List.of("start true"), events);
        assertTrue(push.recordPermissionGranted);
        assertNotNull(push.textureRender);

        // Game and voice audio are pushed before one video frame, after which the page's
        // stream_info message counts one frame and shows the stream unmuted.
        jetpack.sendGamePcm(ByteBuffer.allocateDirect(4096), 48000, 2, 2, 1024);
        jetpack.sendVoicePcm(ByteBuffer.allocateDirect(2048), 16000, 1024, 2);
        push.onVideoFrame(ByteBuffer.allocate(64), 64, 0, true);
        waitFor(() -> lastPageMessage().contains("stream_info"));
        JSONObject info = new JSONObject(lastPageMessage());
        assertEquals(1, info.getInt("video_frames"));
        assertFalse(info.getBoolean("mute"));

        // Closing from the page stops the stream and releases the pusher, the audio capture and
        // the texture renderer.
        ilink.onCloseLive();
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_IDLE);
        assertEquals(LiveState.LIVE_STATE_IDLE, push.liveState);
        assertEquals(List.of("start true", "stop"), events);
        assertNull(push.rtmpPusher);
        assertNull(push.audioCapture);
        assertNull(push.textureRender);
    }

    @Test
    public void closeWhileTheStreamIsStartingCleansUp() throws Exception {
        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        ilink.onPusherInit("rtmp://127.0.0.10/live/openid-live");
        ilink.onStartPublish();
        // Right after onStartPublish the state is still STARTING; closing then skips the start
        // event entirely but still releases the pusher.
        assertEquals(LiveState.LIVE_STATE_STARTING, push.liveState);
        ilink.onCloseLive();
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_IDLE);
        assertEquals(List.of("stop"), events);
        assertNull(push.rtmpPusher);
    }

    @Test
    public void secondStartAndStopInTheWrongStateAreRefused() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // startLive returns 0 when it starts a stream and -1 while a stream is already started.
        assertEquals(0, WXLivePush.startLive(push));
        assertEquals(-1, WXLivePush.startLive(push));
        push.stopLive();
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_IDLE);
        // A stop while idle changes nothing and adds no second stop event.
        push.stopLive();
        assertEquals(LiveState.LIVE_STATE_IDLE, push.liveState);
        assertEquals(List.of("start true", "stop"), events);
    }

    @Test
    public void microphonePermissionOutcomes() {
        // denied before: no request, the delegate hears there is no voice
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
        // The outcome is reported during the startLive call itself, so the assertions need no
        // wait.
        WXLivePush.startLive(push);
        assertEquals(List.of("start false"), events);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        restart();

        // never asked: requested with 1001, answered through MainActivity
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, false);
        WXLivePush.startLive(push);
        // Before asking, startLive sends the delegate a micPermission extra event; the start event
        // comes only with the answer.
        assertEquals(List.of("{\"type\":\"micPermission\"}"), events);
        assertEquals(1001, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1001, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("{\"type\":\"micPermission\"}", "start true"), events);
        assertTrue(push.recordPermissionGranted);
        restart();

        // never asked, but the game does not let the SDK ask
        jetpack.authorizeInnerAudio(false);
        // With authorizeInnerAudio(false), the result is start false even though the rationale
        // flag is off.
        WXLivePush.startLive(push);
        assertEquals(List.of("start false"), events);
    }

    @Test
    public void connectEventsAndBitrateReachThePages() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WXLivePush.startLive(push);
        // A pusher is set by hand; connect event 3 later clears it.
        push.rtmpPusher = new com.tencent.wx.gamelive.pusher.RtmpPusher();
        assertEquals(3000, push.bitrateKbps);

        push.onConnectEvent(1);
        assertEquals(1, pushStatus());
        push.onConnectEvent(4);
        assertEquals(4, pushStatus());
        // With bitrateKbps at 3000, a reported 2400 kbps posts status 2, while 2399 kbps posts
        // status 5.
        push.onStreamPushEvent(1, 2400 * 1000);
        assertEquals(2, pushStatus());
        push.onStreamPushEvent(1, 2399 * 1000);
        assertEquals(5, pushStatus());
        // Once status 5 is shown, connect events 4 and 2 leave it in place, and none of these
        // events reach the delegate.
        push.onConnectEvent(4);
        assertEquals(5, pushStatus());
        push.onConnectEvent(2);
        assertEquals(5, pushStatus());
        assertEquals(List.of("start true"), events);
        push.onConnectEvent(3);
        assertEquals(3, pushStatus());
        assertNull(push.rtmpPusher);

        push.stopLive();
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_IDLE);
        push.onConnectEvent(1);
        assertEquals(3, pushStatus());
    }

    @Test
    public void liveStartInterruptsARunningRecording() throws Exception {
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int[] code = {Integer.MIN_VALUE};
        // Waits for the support check's callback, whatever its code, before recording starts.
        jetpack.checkAwesomeSupport(USER, true, (c, msg) -> code[0] = c);
        waitFor(() -> code[0] != Integer.MIN_VALUE);
        jetpack.startRecording("round-live");
        assertEquals("1", jetpack.getRuntimeInfo("isAwesomeRecording"));
        Thread.sleep(300);

        IlinkLiveCallback ilink = LiveContextHolder.Holder.INSTANCE.liveCallback;
        ilink.onPusherInit("rtmp://127.0.0.10/live/openid-live");
        ilink.onStartPublish();
        // The state leaves RECORDING before the delegate hears anything. start true comes only
        // once the stream is living, and by then the recording's pending round id is empty.
        waitFor(() -> push.liveState != LiveState.LIVE_STATE_RECORDING);
        assertEquals(List.of(), events);
        waitFor(() -> push.liveState == LiveState.LIVE_STATE_LIVING);
        assertEquals(List.of("start true"), events);
        assertEquals("", AwesomeRecordManager.getInstance(activity).pendingRoundId);
    }

    /** Back to a stream not yet started, the delegate's events forgotten. */
    private void restart() {
        // Stops whatever startLive began and lets the main looper run 20 ms so the stop completes
        // before the events are cleared.
        push.stopLive();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        events.clear();
    }

    private String lastPageMessage() {
        String js = shadowOf(push.widgetHolder.webView).getLastEvaluatedJavascript();
        // Extracts the argument of the last messageHandler call: the offset skips the 15
        // characters of "messageHandler(", and the final closing parenthesis is dropped. With no
        // script yet, it returns an empty string.
        return js == null ? "" : js.substring(js.indexOf("messageHandler(") + 15, js.length() - 1);
    }

    private int pushStatus() throws Exception {
        JSONObject msg = new JSONObject(lastPageMessage());
        assertEquals("push_status", msg.getString("type"));
        return msg.getInt("status");
    }
}
