// The game scripts' part for the live and highlight SDK's facade (WXGameJetpack), played after the
// app starts, against the stand-in CGI server of stubs/ started in the same JVM.
// Run with: mvn -q test -Dtest=LiveFacade -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import app.awesome.WXLivePush;
import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import server.CgiServer;

@RunWith(RobolectricTestRunner.class)
public class LiveFacade {
    private MainActivity activity;

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        CgiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        supportChecksAndSettings();
        widgetPagesAndMessages();
        liveStream();
        highlightRound();
    }

    /** Both support checks for a supported and an unsupported user, settings and runtime values. */
    private void supportChecksAndSettings() throws Exception {
    }

    /** The widget shown, bridge calls played as the page, messages each way, the activity page. */
    private void widgetPagesAndMessages() throws Exception {
    }

    /** A live stream started and stopped. */
    private void liveStream() throws Exception {
        WXGameJetpack jetpack = new WXGameJetpack();
        WXLivePush push = WXLivePush.getInstance();
        shadowOf(activity.getPackageManager()).installPackage(liveMessenger());
        int[] code = {Integer.MIN_VALUE};
        jetpack.checkSupport("{\"openid\":\"openid-live\",\"appid\":\"wx00000000000000a1\","
                + "\"access_token\":\"token-live\",\"renderer\":\"OpenGLES3\"}", activity, false,
                (c, msg) -> code[0] = c);
        liveWaitFor(() -> code[0] != Integer.MIN_VALUE);
        System.out.println("checkSupport: " + code[0]);
        if (!jetpack.isWidgetExisted()) {
            jetpack.loadLiveWidget();
            ShadowLooper.idleMainLooper();
        }
        shadowOf(activity).grantPermissions(Manifest.permission.RECORD_AUDIO);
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
        ilink.onPusherInit("rtmp://127.0.0.10/live/openid-live");
        ilink.onStartPublish();
        liveWaitFor(() -> push.liveState == WXLivePush.LiveState.LIVE_STATE_LIVING);
        System.out.println("live: " + push.liveState);
        jetpack.sendGamePcm(ByteBuffer.allocateDirect(4096), 48000, 2, 2, 1024);
        jetpack.sendVoicePcm(ByteBuffer.allocateDirect(2048), 16000, 1024, 2);
        push.onVideoFrame(ByteBuffer.allocate(64), 64, 0, true); // a frame as the encoder hands it on
        Thread.sleep(1200); // the pusher's statistics reach the widget as stream_info
        ShadowLooper.idleMainLooper();
        ilink.onCloseLive();
        liveWaitFor(() -> push.liveState == WXLivePush.LiveState.LIVE_STATE_IDLE);
        System.out.println("stopped: " + push.liveState);
    }

    private static PackageInfo liveMessenger() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionName = "8.0.40";
        return info;
    }

    private static void liveWaitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    /** One recorded round: start, two events, stop. */
    private void highlightRound() throws Exception {
    }
}
