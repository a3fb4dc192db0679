/*
 * Tests a highlight round's life on HighlightRig's fresh app. Some tests play a round through the
 * jetpack facade and follow it to the server and the data reports. Others put rows in place with
 * addRow, set the server's answer with serverStatus, then call manager.reportEventUpload or
 * checkSupport directly and poll the row's flowStatus. Waits use HighlightRig.waitFor, and the
 * looper clock is advanced by hand to cover the interrupt window and the 10-minute guard.
 */
package app.garvavex.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.service.HttpService;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

// A round recorded through the facade, its event report and the server's round statuses,
// the start rules, the interrupt and the 10-minute guard, the storage limits and the next check.
public class HighlightRoundTest extends HighlightRig {

    @Test
    public void roundIsRecordedReportedAndUploaded() throws Exception {
        String roundId = id("round");
        // After the stop, the row's deletion marks the end of the whole chain: event report,
        // upload and cleanup.
        record(roundId);
        waitFor(() -> row(roundId) == null);
        JSONObject round = serverRound(roundId);
        assertEquals(2, round.getInt("round_status"));
        // Server URLs are "file:" URLs, so substring(5) strips those five characters and leaves a
        // local path.
        assertTrue(new File(round.getString("cos_url").substring(5)).isFile());
        File video = new File(round.getString("video_cos_url").substring(5));
        assertTrue(video.length() > 1000);
        assertEquals(2, round.getJSONArray("events").length());
        // Today's upload total must equal exactly this one video's size, since forgetApp cleared
        // UploadSizeStore.
        assertEquals(video.length(), UploadSizeStore.getInstance(activity).getTodayUploadSize());
        waitFor(() -> reports(roundId, 8).size() == 1);
        assertFalse(new File(activity.getExternalFilesDir(null), "awesomeMoment/" + roundId).exists());
    }

    @Test
    public void startIsRefusedWhileRecordingAndRightAfterAnInterrupt() {
        // With nothing recording, interrupt, event and stop must leave no state behind, or the
        // starts below would be refused for the wrong reason.
        jetpack.interruptRecording("nothing recorded yet");
        jetpack.recordGameEvent(1, "{}");
        jetpack.stopRecording("none");
        String first = id("first");
        String second = id("second");
        jetpack.startRecording(first);
        // The second start comes while the first round is recording. The test expects one OpId 1
        // report for it with ErrorCode 1004, and no row.
        jetpack.startRecording(second);
        waitFor(() -> reports(second, 1).size() == 1);
        assertEquals(1004, reports(second, 1).get(0).optInt("ErrorCode"));
        sleep(350);
        // The 350 ms before this lets the first round run. The interrupt must give one OpId 7
        // report carrying this message and remove the first round's row.
        jetpack.interruptRecording("player quit");
        waitFor(() -> reports(first, 7).size() == 1);
        waitFor(() -> row(first) == null);
        assertEquals("player quit", reports(first, 7).get(0).optString("ErrorMsg"));
        String third = id("third");
        // Only 20 ms of looper time pass after the interrupt, so the third start must be refused:
        // the recording flag stays "0" and no row appears.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        jetpack.startRecording(third);
        assertEquals("0", jetpack.getRuntimeInfo("isAwesomeRecording"));
        assertNull(row(third));
        assertNull(row(second));
    }

    @Test
    public void roundWithoutEventsIsDropped() {
        String roundId = id("quiet");
        jetpack.startRecording(roundId);
        waitFor(() -> row(roundId) != null);
        sleep(250);
        jetpack.stopRecording(roundId);
        // A round stopped without any events is dropped. Its row goes away, and one OpId 1 report
        // carries ErrorCode -1.
        waitFor(() -> row(roundId) == null && reports(roundId, 1).size() == 1);
        assertEquals(-1, reports(roundId, 1).get(0).optInt("ErrorCode"));
    }

    @Test
    public void tenMinuteGuardInterruptsAForgottenRound() {
        String roundId = id("forgotten");
        jetpack.startRecording(roundId);
        waitFor(() -> row(roundId) != null);
        sleep(350);
        // The round is left running while the main looper's clock is moved on 10 minutes. The
        // guard must then interrupt it, with an OpId 7 report and the recording flag back to "0".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        waitFor(() -> row(roundId) == null);
        waitFor(() -> reports(roundId, 7).size() == 1);
        assertEquals("0", jetpack.getRuntimeInfo("isAwesomeRecording"));
    }

    @Test
    public void eachServerStatusAndTheRetryLimit() throws Exception {
        String dropped = id("dropped");
        String kept = id("kept");
        String retried = id("retried");
        // All three rows start at status 3. The server answers status 2 for dropped, so its row is
        // deleted. It answers status 4 with score 80 for kept, which moves the row to status 5
        // with score 80.
        addRow(dropped, 3, 0, 10, true);
        addRow(kept, 3, 0, 10, true);
        addRow(retried, 3, 0, 10, true);
        serverStatus(dropped, 2, 0);
        serverStatus(kept, 4, 80);
        manager.reportEventUpload(dropped, "cos-dropped", 1L);
        manager.reportEventUpload(kept, "cos-kept", 1L);
        // retried has no server answer, and its retry count is preset to 5. One more report then
        // ends it at status 5 with score 0, sends an OpId 3 report with ErrorCode 4, and removes
        // its retry entry.
        manager.retryCounts.put(retried, 5);
        manager.reportEventUpload(retried, "cos-retried", 1L);
        waitFor(() -> row(dropped) == null && status(kept) == 5 && status(retried) == 5);
        assertEquals(80, row(kept).score);
        assertEquals(0, row(retried).score);
        waitFor(() -> reports(retried, 3).size() == 1);
        assertEquals(4, reports(retried, 3).get(0).optInt("ErrorCode"));
        assertFalse(manager.retryCounts.containsKey(retried));
    }

    @Test
    public void eventReportAnsweredWithoutAnUploadListStillGivesTheRoundStatus() throws Exception {
        String kept = id("kept");
        addRow(kept, 3, 0, 10, true);
        serverStatus(kept, 4, 80);
        HttpService http = HttpService.getInstance();
        OkHttpClient client = http.client;
        // Every response loses data.upload_round_info. The round status must still be applied:
        // status 5 with score 80.
        http.client = client.newBuilder().addInterceptor(chain -> {
            Response answer = chain.proceed(chain.request());
            try {
                JSONObject body = new JSONObject(answer.body().string());
                body.getJSONObject("data").remove("upload_round_info");
                // An OkHttp response body can be read only once, so the edited JSON goes into a
                // new body with the same content type.
                return answer.newBuilder().body(ResponseBody.create(answer.body().contentType(), body.toString())).build();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }).build();
        try {
            manager.reportEventUpload(kept, "cos-kept", 1L);
            waitFor(() -> status(kept) == 5);
        } finally {
            // HttpService is not among the singletons forgetApp clears, so the original client has
            // to be restored here, or later tests would keep the interceptor.
            http.client = client;
        }
        assertEquals(80, row(kept).score);
    }

    @Test
    public void dailyStorageLimitDropsTheLowestScoredKeptRoundsFirst() throws Exception {
        // Three kept rows at status 5 hold 80 MB each, 240 MB in all. Recording one more round
        // must evict the lowest score (10) and keep 90 and 50.
        long mb80 = 80L * 1048576L;
        String low = id("low");
        String high = id("high");
        String middle = id("middle");
        addRow(low, 5, 10, mb80, false);
        addRow(high, 5, 90, mb80, false);
        addRow(middle, 5, 50, mb80, false);
        String roundId = id("round");
        record(roundId);
        // A status of 3 or more means the new round has finished recording, which is when the
        // limit has been applied.
        waitFor(() -> status(roundId) >= 3);
        assertNull(row(low));
        assertEquals(90, row(high).score);
        assertEquals(50, row(middle).score);
    }

    @Test
    public void nextCheckAsksTheServerAboutKeptRounds() throws Exception {
        String pending = id("pending");
        String uploaded = id("uploaded");
        String lost = id("lost");
        // pending is at status 3, and the server says 4 with score 70, so it must end at status 5
        // with score 70.
        addRow(pending, 3, 0, 10, true);
        serverStatus(pending, 4, 70);
        // uploaded is at status 9 with a cosPath, and the server says 3. The check must send that
        // cosPath as the video URL and then delete the row.
        GameRecordInfo done = addRow(uploaded, 9, 0, 10, true);
        done.gameVideoModels.get(0).cosPath = "file:/tmp/cos/uploaded.mp4";
        manager.recordDb.insertOrUpdate(done);
        serverStatus(uploaded, 3, 0);
        // lost has its folder deleted, so the check must drop its row.
        GameRecordInfo gone = addRow(lost, 4, 0, 10, true);
        LiveUtils.deletePath(gone.pathDir);
        // A second support check is what makes the manager ask the server about the kept rows.
        checkSupport();
        waitFor(() -> status(pending) == 5 && row(uploaded) == null && row(lost) == null);
        assertEquals(70, row(pending).score);
        assertEquals("file:/tmp/cos/uploaded.mp4", serverRound(uploaded).getString("video_cos_url"));
    }
}
