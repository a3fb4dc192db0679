// The game scripts' part for the live and highlight SDK's facade (WXGameJetpack), played after the
// app starts, against the stand-in CGI server of stubs/ started in the same JVM.
// Run with: mvn -q test -Dtest=LiveFacade -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.awesome.WXLivePush;
import app.live.service.LiveConfig;
import app.log.upload.UploadLogManager;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;
import com.tencent.wx.gamelive.event.ICheckSupportCallback;

import org.json.JSONObject;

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
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.40";
        messenger.applicationInfo = new ApplicationInfo();
        messenger.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        WXGameJetpack jetpack = new WXGameJetpack();
        System.out.println("version " + jetpack.getVersion());

        jetpack.checkSupport(supportUser("openid-plain", "token-plain"), false, supportResult("checkSupport plain"));
        supportAwait();
        jetpack.checkAwesomeSupport(supportUser("openid-plain", "token-plain"), true, supportResult("checkAwesomeSupport plain"));
        supportAwait();
        // The SDK keeps the first user of a run; the next sign-in starts from a clean user config.
        LiveConfig.getInstance().config = null;
        jetpack.checkSupport(supportUser("openid-live", "token-live"), activity, false, supportResult("checkSupport live"));
        supportAwait();
        jetpack.checkAwesomeSupport(supportUser("openid-live", "token-live"), true, supportResult("checkAwesomeSupport live"));
        supportAwait();
        System.out.println("server config " + jetpack.getServerConfigInfo());
        // Today's log (written by the SDK's logging since the check) sent as the server's
        // is_upload_log asks.
        UploadLogManager logs = UploadLogManager.getInstance(activity);
        logs.markToday();
        logs.uploadLog(logs.currentDate);
        supportAwait();

        // init hands its three values to the live session as game name, game app id and ilink app id.
        jetpack.init("Demo Game", "wx00000000000000a1", "ilink-demo-0001");
        jetpack.enableStartChannelLive(true);
        jetpack.setMediaFormat(1440, 4000, 30, 2, 44100, 0.5f);
        jetpack.enableVulkan(false);
        jetpack.setInnerAudioFlag(0);
        jetpack.enableInnerAudioCapture(false);
        jetpack.enableDebugLiveWidget(false);
        jetpack.setRuntimeValue("https://live-widget.example/web/index.html?from=game", "setLiveUrl");
        jetpack.setRuntimeValue("0", "enableAwesomeAutoTest");
        WXLivePush push = WXLivePush.getInstance();
        System.out.println("media " + push.videoHeight + "p " + push.bitrateKbps + " kbps " + push.frameRate
                + " fps gop " + push.keyframeInterval + " mix " + push.gameMixFactor + " widget " + push.liveUrl);
        System.out.println("isAwesomeRecording " + jetpack.getRuntimeInfo("isAwesomeRecording")
                + ", unknown key '" + jetpack.getRuntimeInfo("nope") + "'");
        jetpack.unInit();
        for (JSONObject report : CgiServer.reports()) {
            System.out.println("server report " + report);
        }
    }

    private static String supportUser(String openid, String token) {
        return "{\"openid\":\"" + openid + "\",\"access_token\":\"" + token + "\",\"appid\":\"wx00000000000000a1\","
                + "\"game_user_id\":\"gu-" + openid + "\",\"renderer\":\"OpenGLES3\",\"game_version\":\"1.2.0\"}";
    }

    private static ICheckSupportCallback supportResult(String call) {
        return (code, msg) -> System.out.println(call + " -> " + code + " " + msg);
    }

    /** Lets the request threads answer, running what they post to the main thread. */
    private static void supportAwait() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The widget shown, bridge calls played as the page, messages each way, the activity page. */
    private void widgetPagesAndMessages() throws Exception {
    }

    /** A live stream started and stopped. */
    private void liveStream() throws Exception {
    }

    /** One recorded round: start, two events, stop. */
    private void highlightRound() throws Exception {
    }
}
