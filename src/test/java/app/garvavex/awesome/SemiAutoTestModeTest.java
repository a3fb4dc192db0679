/*
 * Tests the two test modes. playList writes awesomeMoment/semiAutoTest.json with enableTest 1 and
 * one named list of command entries, then runs checkSupport again, after which the tests expect
 * the commands to be in effect. Each entry carries cmd, roundId, duration, roundStatus, score and
 * nextGapTime. A runtime value, enableAwesomeAutoTest, keeps a recorded round on the device.
 */
package app.garvavex.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import server.CgiServer;

// The test modes. semiAutoTest.json plays rounds or sends test scores and clears data;
// enableAwesomeAutoTest keeps recorded rounds on the device.
public class SemiAutoTestModeTest extends HighlightRig {

    void playList(String list, JSONObject... entries) throws Exception {
        File dir = new File(activity.getExternalFilesDir(null), "awesomeMoment");
        dir.mkdirs();
        Files.write(new File(dir, "semiAutoTest.json").toPath(), new JSONObject().put("enableTest", 1)
                .put(list, new JSONArray(entries)).toString(2).getBytes(StandardCharsets.UTF_8));
        checkSupport();
    }

    static JSONObject entry(String cmd, String roundId, int duration, int status, int score, int gap) throws Exception {
        return new JSONObject().put("cmd", cmd).put("roundId", roundId).put("duration", duration)
                .put("roundStatus", status).put("score", score).put("nextGapTime", gap);
    }

    @Test
    public void scoreListSendsTheTestScoreThenDeletesLocalDataAndClearsRounds() throws Exception {
        // autoScore must give the next recorded round status 5 with score 77, locally and on the
        // server. After 1 s of looper time, deleteAllLocalData and clearRounds must remove the row
        // and every server round for the user.
        playList("scoreList", entry("autoScore", "", 0, 4, 77, 1), entry("deleteAllLocalData", "", 0, 0, 0, 0),
                entry("clearRounds", "", 0, 0, 0, 0));
        String roundId = id("scored");
        record(roundId);
        waitFor(() -> status(roundId) == 5);
        assertEquals(77, row(roundId).score);
        assertEquals(77, serverRound(roundId).getInt("event_score"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> row(roundId) == null && serverRound(roundId) == null);
        assertTrue(CgiServer.rounds(OPENID).isEmpty());
    }

    @Test
    public void playListRecordsARoundAndSendsItsScore() throws Exception {
        String roundId = id("played");
        // autoRound makes the SDK record round roundId by itself for duration 1. After 1 s of
        // looper time the round must reach status 5 with score 60, and the round id map must be
        // empty again.
        playList("playList", entry("autoRound", roundId, 1, 4, 60, 0));
        waitFor(() -> row(roundId) != null);
        sleep(250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> status(roundId) == 5);
        assertEquals(60, row(roundId).score);
        assertTrue(SemiAutoTestManager.INSTANCE.getRoundIdMap().isEmpty());
    }

    @Test
    public void autoTestRuntimeValueKeepsTheRecordedRoundLocal() throws Exception {
        jetpack.setRuntimeValue("1", "enableAwesomeAutoTest");
        String roundId = id("local");
        record(roundId);
        File dir = new File(row(roundId).pathDir);
        // The mp4 is written, and 300 ms more pass. The round must still be at status 1 with no
        // server round, so nothing was reported or uploaded.
        waitFor(() -> dir.list((d, name) -> name.endsWith(".mp4")).length == 1);
        sleep(300);
        assertEquals(1, status(roundId));
        assertNull(serverRound(roundId));
    }
}
