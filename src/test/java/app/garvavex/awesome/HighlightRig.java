/*
 * Base fixture for the highlight tests. Before each test it clears the SDK's static singletons and
 * AwesomeRecorder's timing fields, starts the CGI server and MainActivity, installs the messenger
 * package, switches to Wi-Fi and runs checkAwesomeSupport for the highlight user. Helpers then let
 * subclasses play rounds through the jetpack facade, put rows straight into manager.recordDb, set
 * the server's analysis result for a round, and read back the server's rounds and data reports.
 * The SDK works on its own threads, so every check goes through waitFor, which polls while it runs
 * the main looper.
 */
package app.garvavex.awesome;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.tencent.dontstarve.MainActivity;
import com.tencent.wx.gamelive.WXGameJetpack;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import app.awesome.AwesomeRecorder;
import app.awesome.WXLivePush;
import app.live.db.GameDbHelper;
import app.live.sdk.core.game.record.GameRecordDbDao;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.sdk.core.game.record.GameVideoInfoModel;
import app.live.service.LiveConfig;
import app.live.service.NetworkMonitor;
import server.CgiServer;

/** The app started, the highlight user's checkAwesomeSupport passed, and helpers for the highlight tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class HighlightRig {
    /**
     * checkSupport, serverStatus and serverRound all use this openid, so the server files every
     * round from these tests under one user.
     */
    static final String OPENID = "openid-highlight";
    MainActivity activity;
    final WXGameJetpack jetpack = new WXGameJetpack();
    /**
     * This is fetched again in each startApp, because forgetApp nulls
     * AwesomeRecordManager.instance after every test.
     */
    AwesomeRecordManager manager;

    @Before
    public void startApp() throws Exception {
        // forgetApp also runs here, so a test starts from cleared statics even if state was left
        // over from an earlier run.
        forgetApp();
        // Both private static timing fields of AwesomeRecorder are set back to 0 through
        // reflection, so an earlier test's start or interrupt time cannot affect whether this
        // test's start is accepted.
        for (String last : new String[]{"lastRecordStartTime", "lastInterruptTime"}) {
            Field field = AwesomeRecorder.class.getDeclaredField(last);
            field.setAccessible(true);
            field.setLong(null, 0L);
        }
        CgiServer.start();
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        PackageInfo messenger = new PackageInfo();
        messenger.packageName = "com.tencent.mm";
        messenger.versionName = "8.0.50";
        shadowOf(activity.getPackageManager()).installPackage(messenger);
        // The device is on Wi-Fi before the support check and before any upload. Tests that need
        // mobile data switch it later.
        network(true);
        manager = AwesomeRecordManager.getInstance(activity);
        // This runs last because it needs the manager's executor to tell when the follow-up work
        // has finished.
        checkSupport();
    }

    /** The SDK's singletons outlive a Robolectric test; each test starts from a fresh app. */
    @After
    public void forgetApp() {
        // Every cached static is cleared, so the next getInstance call builds a new object against
        // the next test's activity.
        WXLivePush.instance = null;
        LiveConfig.instance = null;
        LiveUtils.currentActivity = null;
        AwesomeRecordManager.instance = null;
        GameRecordDbDao.instance = null;
        GameDbHelper.instance = null;
        UploadSizeStore.instance = null;
        VideoUploadManager.instance = null;
        VideoUploadManager.running.set(false);
        VideoUploadManager.uploadQueue.clear();
        // The upload timer is cancelled and not only dropped, so a scheduled upload cannot run
        // during a later test.
        if (VideoUploadManager.uploadTimer != null) {
            VideoUploadManager.uploadTimer.cancel();
            VideoUploadManager.uploadTimer = null;
        }
        NetworkMonitor.netReceiver = null;
        NetworkMonitor.lastNetType = 0;
        AwesomeRecorder.awesomeEnabled = false;
        SemiAutoTestManager.INSTANCE.setRunning(false);
        SemiAutoTestManager.INSTANCE.setPendingAutoScore(null);
        SemiAutoTestManager.INSTANCE.getRoundIdMap().clear();
    }

    void checkSupport() {
        // The completed-task count is taken before the call. The wait can then require at least
        // one more finished executor task, which the check of kept rounds produces, not just the
        // callback.
        long tasks = manager.executor.getCompletedTaskCount();
        // The code starts at 1, so only a callback that sets 0 ends the wait.
        int[] code = {1};
        // The access_token here matches the one serverStatus sends, so both talk to the server as
        // the same session.
        jetpack.checkAwesomeSupport("{\"openid\":\"" + OPENID + "\",\"access_token\":\"token-highlight\",\"appid\":"
                + "\"wx00000000000000a1\",\"game_user_id\":\"uid-7\",\"renderer\":\"gles3\",\"game_version\":\"2.0\"}",
                true, (c, msg) -> code[0] = c);
        // and the check of the rounds kept on the device has run
        waitFor(() -> code[0] == 0 && manager.executor.getCompletedTaskCount() > tasks);
    }

    void network(boolean wifi) {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // The new capabilities carry a single transport, Wi-Fi or cellular, and replace those of
        // the active network. This is the network type the upload size rules see.
        shadowOf(caps).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void waitFor(BooleanSupplier done) {
        // The deadline is 8 s of real time. Each pass runs every main-looper task that is due and
        // then sleeps 20 ms, so work posted from background threads gets picked up.
        long end = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The checked InterruptedException is wrapped, so sleep can be called from helpers and
            // lambdas that declare no exceptions.
            throw new IllegalStateException(e);
        }
    }

    static String id(String name) {
        // The nanoTime suffix keeps round ids unique across tests that share one server, e.g.
        // "round-" followed by the current nanoTime value.
        return name + "-" + System.nanoTime();
    }

    GameRecordInfo row(String roundId) {
        return manager.recordDb.selectByRoundId(roundId);
    }

    int status(String roundId) {
        GameRecordInfo row = row(roundId);
        // A missing row reads as 0, so a wait such as status(x) == 5 keeps polling until the row
        // exists and reaches that status.
        return row == null ? 0 : row.flowStatus;
    }

    /** A round played through the facade: start, two events, stop. */
    void record(String roundId) {
        // Events are sent only after the row exists, so they belong to this round. The 250 ms
        // pause gives the recording time to run before the stop.
        jetpack.startRecording(roundId);
        waitFor(() -> row(roundId) != null);
        sleep(250);
        jetpack.recordGameEvent(1, "{\"kill\":1}");
        jetpack.recordGameEvent(2, "{\"kill\":2}");
        jetpack.stopRecording(roundId);
    }

    /** A round row as a finished recording leaves it, with a video file when asked. */
    GameRecordInfo addRow(String roundId, int status, int score, long size, boolean video) throws Exception {
        // The folder follows the awesomeMoment/<roundId> layout, the same path the round test
        // expects to be deleted after upload.
        File dir = new File(activity.getExternalFilesDir(null), "awesomeMoment/" + roundId);
        dir.mkdirs();
        GameRecordInfo row = new GameRecordInfo();
        row.roundId = roundId;
        row.pathDir = dir.getPath();
        row.flowStatus = status;
        row.score = score;
        row.startRecordTimeMs = System.currentTimeMillis();
        row.allVideoSize = size;
        if (video) {
            File mp4 = new File(dir, "awesomeVideo1.mp4");
            // 64 zero bytes are enough for a video file. The auto-test upload later checks that
            // exactly 64 bytes reached the server.
            Files.write(mp4.toPath(), new byte[64]);
            GameVideoInfoModel model = new GameVideoInfoModel();
            model.localFilePath = mp4.getPath();
            row.gameVideoModels = new ArrayList<>(Collections.singletonList(model));
        }
        manager.recordDb.insertOrUpdate(row);
        return row;
    }

    /** The analysis result the server gives the round's next event report. */
    static void serverStatus(String roundId, int status, int score) throws Exception {
        // This POSTs to the server's notify endpoint with the same access token that checkSupport
        // used, and the reply must contain errcode 0.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/cgi-bin/gamewonderfulvideoaccesswap/"
                + "notifyeventanalyzeresult?access_token=token-highlight").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(new JSONObject().put("user", new JSONObject().put("openid", OPENID)).put("round_info",
                    new JSONObject().put("round_id", roundId).put("round_status", status).put("event_score", score))
                    .toString().getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"errcode\":0"));
    }

    static JSONObject serverRound(String roundId) {
        // This is a linear scan of the user's rounds. It returns null when the server has no such
        // round, which tests use to check that a round was cleared.
        for (JSONObject round : CgiServer.rounds(OPENID)) {
            if (round.optString("round_id").equals(roundId)) {
                return round;
            }
        }
        return null;
    }

    /** The data reports sent about a round with the given operation id. */
    static List<JSONObject> reports(String roundId, int opId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject report : CgiServer.reports()) {
            JSONObject data = report.optJSONObject("custom_data");
            // A report matches when its custom_data GameId equals the round id and its OpId
            // matches. Reports without custom_data are skipped.
            if (data != null && roundId.equals(data.optString("GameId")) && data.optInt("OpId") == opId) {
                found.add(data);
            }
        }
        return found;
    }
}
