/*
 * Runs WXGameJetpack's support checks, setters and log upload the way the game calls them, on a
 * MainActivity taken through create, start and resume. Results are checked against the SDK's
 * static singletons and against the reports CgiServer has received. startApp clears every
 * singleton, starts the server, notes how many reports it already holds and installs a supported
 * messenger package, so each test begins with a new session. The SDK answers through callbacks and
 * background work, so each call puts its codes into codes, and await turns the main looper until
 * the expected state shows. Reports are matched by openid and OpId, and only among those sent
 * since the test began.
 */
package com.tencent.wx.gamelive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;

import com.tencent.dontstarve.MainActivity;

import java.io.File;
import java.io.FileWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import app.awesome.AwesomeRecorder;
import app.awesome.WXLivePush;
import app.garvavex.awesome.AwesomeRecordManager;
import app.garvavex.awesome.LiveUtils;
import app.live.db.GameDbHelper;
import app.live.model.WxGameUserInfo;
import app.live.sdk.core.game.record.GameRecordDbDao;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.service.LiveConfig;
import app.live.service.NetworkMonitor;
import app.log.db.GameLogDbDao;
import app.log.db.GameLogInfo;
import app.log.upload.UploadLogManager;
import server.CgiServer;

// The live and highlight support checks, session settings, data reports and log upload, through the
// facade as the game's scripts call it once MainActivity runs, against the stand-in CGI server.
@RunWith(RobolectricTestRunner.class)
public class WXGameJetpackSupportTest {
    /**
     * App id put into every user JSON built by user(). Stored log paths and reports are checked
     * against it, and the -9 case replaces it with an id the server does not know.
     */
    static final String APP = "wx00000000000000a1";
    /**
     * 24 × 60 × 60 × 1000 ms, used to date highlight records some days back from now.
     */
    static final long DAY = 86400000L;

    MainActivity activity;
    /**
     * JUnit makes a new test object for each test, so jetpack and codes start empty each time.
     * What the SDK shares lives in the singletons cleared in startApp.
     */
    WXGameJetpack jetpack = new WXGameJetpack();
    List<Integer> codes = new ArrayList<>();
    /**
     * Size of CgiServer's report list when the test starts. reportWith searches only past this
     * index, so reports from earlier tests in the same run never match.
     */
    int reportsBefore;

    @Before
    public void startApp() {
        // The SDK keeps its state in static singletons that outlive a test in the same JVM.
        // Nulling them before the activity is built keeps one test's session, settings and
        // database handles out of the next.
        WXLivePush.instance = null;
        LiveConfig.instance = null;
        UploadLogManager.instance = null;
        GameLogDbDao.instance = null;
        GameRecordDbDao.instance = null;
        GameDbHelper.instance = null;
        AwesomeRecordManager.instance = null;
        LiveUtils.currentActivity = null;
        CgiServer.start();
        reportsBefore = CgiServer.reports().size();
        // Built only after the reset, so MainActivity starts against the cleared singletons.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        // Without the package the checks answer -3, and with version 7.0.15 they answer -4, so
        // every test starts from a version both checks accept.
        installMessenger("8.0.40");
    }

    // ---- the game's calls ----

    @Test
    public void liveCheckAppliesTheServerSettingsAndStartsTheSession() throws Exception {
        // The form without a Context; with MainActivity running it completes with 0.
        jetpack.checkSupport(user("openid-live", "token-live"), false, (code, msg) -> codes.add(code));
        await(() -> !codes.isEmpty());
        assertEquals(0, (int) codes.get(0));
        // The values below come from the server's answer for this user and are copied into the
        // WXLivePush singleton. is_whitelist is also kept in the raw config that
        // getServerConfigInfo returns.
        WXLivePush push = WXLivePush.getInstance();
        assertEquals("https://live-widget.example/web/index.html", push.liveUrl);
        assertTrue(push.activityUrl.endsWith("/gamelivetask/livetask.html"));
        assertEquals(1280, push.activityWidth);
        assertEquals(720, push.activityHeight);
        assertEquals("Demo Game", push.gameName);
        assertEquals("ilink-demo-0001", push.ilinkAppId);
        assertEquals(APP, push.gameAppId);
        assertTrue(push.ilinkLogInited);
        assertTrue(push.whitelistChecked);
        assertTrue(new JSONObject(jetpack.getServerConfigInfo()).getJSONObject("data").getBoolean("is_whitelist"));
    }

    @Test
    public void highlightCheckStoresTheConfigAndWatchesTheNetwork() throws Exception {
        assertEquals(0, awesomeCheck(user("openid-live", "token-live")));
        // On success LiveConfig holds the server's highlight settings (720p, 2000 KB/s upload on
        // Wi-Fi, a 1000 MB storage limit) and the game_version from the user JSON.
        LiveConfig config = LiveConfig.getInstance();
        assertTrue(config.isAwesomeEnabled());
        assertEquals(720, config.awesomeConfig.resolution);
        assertEquals(2000, config.awesomeConfig.wifiUploadSpeedKb);
        assertEquals(1000, config.awesomeConfig.totalStorageLimit);
        assertEquals("1.2.0", config.gameVersion);
        // The network watcher is registered after the callback is posted.
        await(() -> shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == NetworkMonitor.netReceiver));
        // OpId 10 reports the highlight check's outcome: ErrorCode 0 here, and 1 for a user
        // without highlights (see highlightCheckCodes).
        JSONObject report = report("openid-live", 10);
        assertEquals(0, report.getInt("ErrorCode"));
        assertEquals(APP, report.getString("GameAppId"));
        assertEquals("1.2.0", report.getString("AppVersion"));
    }

    @Test
    public void sessionSettingsAndRuntimeValues() throws Exception {
        // The check's callback must have run before init. Its -5 for this user does not stop init
        // and the setters below from taking effect.
        assertEquals(-5, liveCheck(activity, user("openid-plain", "token-plain"), false));
        jetpack.init("Demo Game", APP, "ilink-demo-0001");
        WXLivePush push = WXLivePush.getInstance();
        assertEquals("ilink-demo-0001", push.ilinkAppId);
        // After init the defaults are a height of 720 and a bitrate of 3000 kbps.
        assertEquals(720, push.videoHeight);
        assertEquals(3000, push.bitrateKbps);
        jetpack.enableStartChannelLive(false);
        // The flag is kept as an int, 0 for false.
        assertEquals(0, push.supportStartChannelLive);
        // Arguments in order are video height, bitrate in kbps, frame rate, keyframe interval,
        // audio sample rate and game mix factor, as mediaFormatIsCappedAtItsLimits maps them.
        jetpack.setMediaFormat(480, 800, 24, 1, 44100, 0.5f);
        assertEquals(480, push.videoHeight);
        assertEquals(800, push.bitrateKbps);
        assertEquals(24, push.frameRate);
        // setRuntimeValue takes the value first and the key second.
        jetpack.setRuntimeValue("https://live-widget.example/web/index.html?from=game", "setLiveUrl");
        assertEquals("https://live-widget.example/web/index.html?from=game", push.liveUrl);
        jetpack.setRuntimeValue("1", "enableAwesomeAutoTest");
        assertTrue(AwesomeRecorder.awesomeEnabled);
        // Only "1" turned highlights on; "true" turns them off again.
        jetpack.setRuntimeValue("true", "enableAwesomeAutoTest");
        assertFalse(AwesomeRecorder.awesomeEnabled);
        // Runtime info comes back as strings: "0" while nothing is recorded, and "" for a key the
        // SDK does not know.
        assertEquals("0", jetpack.getRuntimeInfo("isAwesomeRecording"));
        assertEquals("", jetpack.getRuntimeInfo("unknown"));
        assertEquals("1.3.4.f1.202401221517", jetpack.getVersion());
    }

    @Test
    public void pendingLogIsUploadedAfterTheUserCheckAndReported() throws Exception {
        // Today's log is prepared before any user is known. The check then uploads it, which shows
        // in the row as uploadStatus 2 with one try counted.
        UploadLogManager logs = UploadLogManager.getInstance(activity);
        logs.markToday();
        logs.nativeLog.write(logs.logPath);
        jetpack.checkSupport(user("openid-live", "token-live"), activity, false, (code, msg) -> codes.add(code));
        await(() -> state(logs.currentDate) == 2);
        GameLogInfo row = logs.dao.selectByLogTime(logs.currentDate);
        assertEquals(1, row.retryTimes);
        // The upload client stores objects in a local folder and returns a file: URI, so the
        // stored path can be checked on disk. The key joins the app id, the openid and the log's
        // day.
        assertTrue(row.logCosPath.endsWith("/" + APP + "/openid-live_Logs_" + logs.currentDate + ".xlog"));
        assertTrue(new File(URI.create(row.logCosPath)).isFile());
        assertNotNull(report("openid-live", 100001));
        // The OpId 100 report carries, in its ExtInfo JSON string, the stored path and the
        // game_user_id from the user JSON ("gu-" + openid).
        JSONObject ext = new JSONObject(report("openid-live", 100).getString("ExtInfo"));
        assertEquals(row.logCosPath, ext.getString("CosPath"));
        assertEquals("gu-openid-live", ext.getString("GameUserId"));
    }

    // ---- the branches ----

    @Test
    public void liveCheckCodes() throws Exception {
        // Codes by case: -5 for a user without live, 2 for openid-activity, -9 for an app id the
        // server does not know, -6 for JSON without openid and access_token, and -8 for an empty
        // string.
        assertEquals(-5, liveCheck(activity, user("openid-plain", "token-plain"), false));
        assertEquals(2, liveCheck(activity, user("openid-activity", "token-activity"), false));
        assertEquals(-9, liveCheck(activity, user("openid-live", "token-live").replace(APP, "wx-unknown"), false));
        assertEquals(-6, liveCheck(activity, "{\"appid\":\"" + APP + "\",\"renderer\":\"gl\"}", false));
        assertEquals(-8, liveCheck(activity, "", false));
        // The form with the engine's activity index; the test service answers with the preview pages.
        codes.clear();
        jetpack.checkSupport(user("openid-widget", "token-widget"), 0, true, (code, msg) -> codes.add(code));
        await(() -> !codes.isEmpty());
        // The int form with testEnv true answers 1 for openid-widget and swaps in the preview
        // pages.
        assertEquals(1, (int) codes.get(0));
        assertEquals("https://live-widget-preview.example/web/index.html", WXLivePush.getInstance().liveUrl);
        assertTrue(WXLivePush.getInstance().activityUrl.endsWith("?test=1"));
        // Built without create. Its getExternalFilesDir returns null, and the check answers -10.
        Activity noStorage = Robolectric.buildActivity(NoStorageActivity.class).get();
        assertEquals(-10, liveCheck(noStorage, user("openid-live", "token-live"), false));
        // 7.0.15 is refused with -4 and 7.0.16 is accepted, so 7.0.16 is the lowest version the
        // live check takes.
        installMessenger("7.0.15");
        assertEquals(-4, liveCheck(activity, user("openid-live", "token-live"), false));
        installMessenger("7.0.16");
        assertEquals(0, liveCheck(activity, user("openid-live", "token-live"), false));
        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        assertEquals(-3, liveCheck(activity, user("openid-live", "token-live"), false));
    }

    @Test
    public void highlightCheckCodes() throws Exception {
        // For bad input the highlight check uses other codes than the live check: -7 for an empty
        // string and -8 for a wrong token.
        assertEquals(-7, awesomeCheck(""));
        assertEquals(-5, awesomeCheck(user("openid-plain", "token-plain")));
        assertEquals(1, report("openid-plain", 10).getInt("ErrorCode"));
        assertEquals(-8, awesomeCheck(user("openid-live", "token-wrong")));
        // 10 MB free on the device, under the 1000 MB the records may take.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 2560, 2560);
        // Too little storage fails with -5 and leaves highlights off. It is reported with OpId 18,
        // whose ErrorCode is 0.
        assertEquals(-5, awesomeCheck(user("openid-live", "token-live")));
        assertFalse(LiveConfig.getInstance().isAwesomeEnabled());
        assertEquals(0, report("openid-live", 18).getInt("ErrorCode"));
        shadowOf(activity.getPackageManager()).removePackage("com.tencent.mm");
        assertEquals(-3, awesomeCheck(user("openid-live", "token-live")));
    }

    @Test
    public void highlightCheckDeletesExpiredRecords() throws Exception {
        // The four records bracket the age limits: at flowStatus 4 a 6-day record stays and at 8
        // an 8-day one goes, while at 1 a 2-day record stays and at 2 a 4-day one goes. A 4-day
        // record going while a 6-day one stays shows that age alone does not decide.
        long now = System.currentTimeMillis();
        File kept4 = record("analysed-young", 4, now - 6 * DAY);
        File gone8 = record("uploadable-old", 8, now - 8 * DAY);
        File kept1 = record("waiting-young", 1, now - 2 * DAY);
        File gone2 = record("waiting-old", 2, now - 4 * DAY);
        // The cleanup runs even though this user has no highlights (-5).
        assertEquals(-5, awesomeCheck(user("openid-plain", "token-plain")));
        GameRecordDbDao records = AwesomeRecordManager.getInstance(activity).recordDb;
        List<String> left = new ArrayList<>();
        for (GameRecordInfo info : records.queryAll()) {
            left.add(info.roundId);
        }
        assertEquals(2, left.size());
        assertTrue(left.contains("analysed-young") && left.contains("waiting-young"));
        assertTrue(kept4.exists() && kept1.exists());
        assertFalse(gone8.exists() || gone2.exists());
        // Only the deleted record with flowStatus 8 is reported, under OpId 14 with its round id
        // as GameId. The deleted waiting record appears in no report at all.
        assertEquals("uploadable-old", report("openid-plain", 14).getString("GameId"));
        assertFalse(CgiServer.reports().toString().contains("waiting-old"));
    }

    @Test
    public void mediaFormatIsCappedAtItsLimits() {
        // Each value above its limit is cut down: height 1440 → 1080, bitrate 30000 → 20000, frame
        // rate 90 → 60, keyframe interval 30 → 20 and mix factor 2 → 1. 48000 Hz passes unchanged,
        // and no check is needed first.
        jetpack.setMediaFormat(1440, 30000, 90, 30, 48000, 2f);
        WXLivePush push = WXLivePush.getInstance();
        assertEquals(1080, push.videoHeight);
        assertEquals(20000, push.bitrateKbps);
        assertEquals(60, push.frameRate);
        assertEquals(20, push.keyframeInterval);
        assertEquals(1f, push.gameMixFactor, 0f);
        assertEquals(48000, push.audioSampleRate);
    }

    @Test
    public void logTableRetriesAndCleansUpAfterTheUserCheck() throws Exception {
        UploadLogManager logs = UploadLogManager.getInstance(activity);
        logRow("20260101", 3, 2); // failed before: sent again
        logRow("20260102", 1, 4); // retried too often: dropped
        logRow("20260103", 2, 0); // sent: dropped
        logRow("20260104", 4, 4); // pending, retried too often: dropped
        logRow("20260105", 4, 0); // pending: sent
        // The table is worked through once the check has a user. Rows with 4 retries are removed
        // whatever their status, sent rows are removed, and failed or pending rows under the limit
        // are uploaded.
        jetpack.checkSupport(user("openid-live", "token-live"), activity, false, (code, msg) -> codes.add(code));
        await(() -> state("20260101") == 2 && state("20260105") == 2);
        // The resend counts one more try: 2 before, 3 after.
        assertEquals(3, logs.dao.selectByLogTime("20260101").retryTimes);
        assertNull(logs.dao.selectByLogTime("20260102"));
        assertNull(logs.dao.selectByLogTime("20260103"));
        assertNull(logs.dao.selectByLogTime("20260104"));

        // A user whose log the server asks for (its day) and whose automatic upload it disables:
        // that day is sent, pending logs are only cleaned up.
        WXLivePush.instance = null;
        logRow("20260106", 4, 0);
        // This day has a log file but no row, so it is found by its file name alone.
        logFile("20260108");
        assertEquals(1, liveCheck(activity, user("openid-widget", "token-widget"), false));
        await(() -> logs.dao.selectByLogTime("20260106") == null && state("20260108") == 2);
        // Filed under openid-live, the user of the first check, not under openid-widget.
        assertNotNull(report("openid-live", 100002));

        // No file for the day: reported, nothing kept.
        logs.uploadLog("20250101");
        // OpId 100 with ErrorCode -100 reports the missing file.
        await(() -> reportWith("openid-live", 100, -100) != null);
        assertNull(logs.dao.selectByLogTime("20250101"));

        // The storage parameters refused (no app id): the row waits as failed for a retry.
        LiveConfig.getInstance().userInfo = new WxGameUserInfo("{\"openid\":\"openid-live\",\"access_token\":\"token-live\"}");
        logRow("20260107", 4, 0);
        logs.uploadLog("20260107");
        await(() -> state("20260107") == 3);
        // The refused attempt counts as one retry and is reported under OpId 100 with ErrorCode 1.
        assertEquals(1, logs.dao.selectByLogTime("20260107").retryTimes);
        await(() -> reportWith("openid-live", 100, 1) != null);
    }

    // ---- helpers ----

    void installMessenger(String version) {
        // Installing again under the same package name replaces the version the next check reads.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.tencent.mm";
        info.versionName = version;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    static String user(String openid, String token) {
        // game_user_id is "gu-" + openid and game_version is 1.2.0, and the reports and LiveConfig
        // are checked against both. The openid is put in unescaped, so it must hold no quote.
        return "{\"openid\":\"" + openid + "\",\"access_token\":\"" + token + "\",\"appid\":\"" + APP
                + "\",\"game_user_id\":\"gu-" + openid + "\",\"renderer\":\"OpenGLES3\",\"game_version\":\"1.2.0\"}";
    }

    /** An activity whose external storage is not available. */
    public static class NoStorageActivity extends Activity {
        @Override
        public File getExternalFilesDir(String type) {
            // Android returns null here when external storage is not available.
            return null;
        }
    }

    int liveCheck(Context context, String userInfo, boolean testEnv) throws Exception {
        // Cleared first so that codes.get(0) is this call's code.
        codes.clear();
        jetpack.checkSupport(userInfo, context, testEnv, (code, msg) -> codes.add(code));
        await(() -> !codes.isEmpty());
        return codes.get(0);
    }

    /** A highlight check of a newly signed-in user (the SDK keeps the first user of a run). */
    int awesomeCheck(String userInfo) throws Exception {
        codes.clear();
        // Cleared so each call is judged on the userInfo passed in rather than on a user kept from
        // an earlier call.
        LiveConfig.getInstance().userInfo = null;
        jetpack.checkAwesomeSupport(userInfo, true, (code, msg) -> codes.add(code));
        await(() -> !codes.isEmpty());
        return codes.get(0);
    }

    File record(String roundId, int flowStatus, long startMs) throws Exception {
        // Each record is a folder under the app's external files, holding one empty 0.mp4, plus a
        // database row pointing at it. The folder is returned so its deletion can be checked.
        File dir = new File(activity.getExternalFilesDir(null), "rounds/" + roundId);
        dir.mkdirs();
        new File(dir, "0.mp4").createNewFile();
        GameRecordInfo info = new GameRecordInfo();
        info.roundId = roundId;
        info.pathDir = dir.getAbsolutePath();
        info.flowStatus = flowStatus;
        info.startRecordTimeMs = startMs;
        AwesomeRecordManager.getInstance(activity).recordDb.insertOrUpdate(info);
        return dir;
    }

    File logFile(String day) throws Exception {
        // The upload finds a day's log by this place and name, as the server-requested day with no
        // row shows.
        File file = new File(activity.getExternalFilesDir(null), "wxgamelive/ilink/logs/Logs_" + day + ".xlog");
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("log of " + day + "\n");
        }
        return file;
    }

    void logRow(String day, int status, int retries) throws Exception {
        GameLogInfo row = new GameLogInfo();
        row.logTime = day;
        row.pathDir = logFile(day).getAbsolutePath();
        // Status values as the table test reads them: 2 sent, 3 failed, 4 pending.
        row.uploadStatus = status;
        row.retryTimes = retries;
        UploadLogManager.getInstance(activity).dao.insertOrUpdate(row);
    }

    int state(String day) {
        GameLogInfo row = UploadLogManager.getInstance(activity).dao.selectByLogTime(day);
        // -1 stands for no row, a value no status uses.
        return row == null ? -1 : row.uploadStatus;
    }

    /** The custom data of the first report of this kind sent since the test began, waiting for it. */
    JSONObject report(String openid, int opId) throws Exception {
        // The lookup is repeated because await keeps only whether the condition held.
        await(() -> reportWith(openid, opId, null) != null);
        return reportWith(openid, opId, null);
    }

    JSONObject reportWith(String openid, int opId, Integer errorCode) {
        List<JSONObject> all = CgiServer.reports();
        for (JSONObject entry : all.subList(reportsBefore, all.size())) {
            // Each server entry holds the openid at top level and the report's own fields under
            // custom_data.
            JSONObject data = entry.optJSONObject("custom_data");
            // A null errorCode matches any report. optInt gives 0 for a missing key, so filters of
            // 0 also match entries that lack the key.
            if (openid.equals(entry.optString("openid")) && data != null && data.optInt("OpId") == opId
                    && (errorCode == null || data.optInt("ErrorCode") == errorCode)) {
                return data;
            }
        }
        return null;
    }

    /** Runs the main thread's tasks until the condition holds, for at most five seconds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give the five seconds. idleMainLooper runs tasks posted to the main
        // thread, such as the SDK's callbacks, while the sleep gives its background threads time.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The condition is tested once more so that a timeout fails with this message.
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
