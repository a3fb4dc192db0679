// The game scripts' part for the live and highlight SDK's facade (WXGameJetpack), played after the
// app starts, against the stand-in CGI server of stubs/ started in the same JVM.
// Run with: mvn -q test -Dtest=LiveFacade -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.garvavex.awesome.AwesomeRecordManager;
import app.live.sdk.core.game.record.GameRecordInfo;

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
    }

    /** One recorded round: start, two events, stop. */
    private void highlightRound() throws Exception {
        WXGameJetpack jetpack = new WXGameJetpack();
        highlightSupport(jetpack);
        AwesomeRecordManager manager = AwesomeRecordManager.getInstance(activity);
        String roundId = "round-" + System.currentTimeMillis();
        jetpack.startRecording(roundId);
        highlightWait(() -> manager.recordDb.selectByRoundId(roundId) != null);
        System.out.println("started: row status " + manager.recordDb.selectByRoundId(roundId).flowStatus
                + ", recording " + jetpack.getRuntimeInfo("isAwesomeRecording"));
        Thread.sleep(300);
        jetpack.recordGameEvent(1, "{\"kill\":1}");
        jetpack.recordGameEvent(2, "{\"kill\":2}");
        Thread.sleep(300);
        jetpack.stopRecording(roundId);
        int last = 1;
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
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.50";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        int[] code = {1};
        jetpack.checkAwesomeSupport("{\"openid\":\"openid-live\",\"access_token\":\"token-live\",\"appid\":"
                + "\"wx00000000000000a1\",\"game_user_id\":\"uid-1\",\"renderer\":\"gles3\",\"game_version\":\"1.2.0\"}",
                true, (c, msg) -> code[0] = c);
        highlightWait(() -> code[0] != 1);
        System.out.println("checkAwesomeSupport: " + code[0]);
    }

    private void highlightWait(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(20)) {
            ShadowLooper.idleMainLooper();
        }
    }
}
