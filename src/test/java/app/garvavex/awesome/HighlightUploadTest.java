/*
 * Tests manager.uploadVideo and VideoUploadManager. A shared listener appends 0 for each success
 * and the error code for each failure to codes, so a test can compare the whole outcome sequence
 * in call order. Rows come from addRow, and network() switches Wi-Fi and cellular between calls to
 * reach the different size limits. Queue tests drive VideoUploadManager's static queue, running
 * flag and timer, which forgetApp resets after each test.
 */
package app.garvavex.awesome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import app.live.sdk.core.game.record.GameRecordInfo;
import garvavex.upload.CosUploader.UploadListener;

// The video upload: its error codes and size limits, the test variant, the upload queue and
// the retry when Wi-Fi comes back.
public class HighlightUploadTest extends HighlightRig {
    /**
     * The asserts read this list straight after uploadVideo returns, so refusals must reach the
     * listener before the call returns.
     */
    final List<Integer> codes = new ArrayList<>();
    final UploadListener listener = new UploadListener() {
        @Override
        public void onSuccess(String url) {
            codes.add(0);
        }

        @Override
        public void onError(int code, String msg) {
            codes.add(code);
        }
    };

    @Test
    public void uploadRefusesMissingBareLostBusyAndDoneRounds() throws Exception {
        String bare = id("bare");
        String lost = id("lost");
        String busy = id("busy");
        String done = id("done");
        addRow(bare, 4, 0, 10, false);
        GameRecordInfo lostRow = addRow(lost, 4, 0, 10, true);
        assertTrue(new File(lostRow.gameVideoModels.get(0).localFilePath).delete());
        addRow(busy, 8, 0, 10, true);
        addRow(done, 9, 0, 10, true);
        // The expected codes, in order, are: no row -2, no video -3, video file deleted -5, status
        // 8 -6, status 9 -7. Afterwards the bare and lost rows are deleted, and the busy and done
        // rows keep their status.
        for (String roundId : new String[]{id("missing"), bare, lost, busy, done}) {
            manager.uploadVideo(roundId, listener);
        }
        assertEquals(Arrays.asList(-2, -3, -5, -6, -7), codes);
        assertNull(row(bare));
        assertNull(row(lost));
        assertEquals(8, status(busy));
        assertEquals(9, status(done));
    }

    @Test
    public void sizeLimitsOnWifiAndMobileAndForTheDay() throws Exception {
        long mb = 1048576L;
        String big = id("big");
        String mobile = id("mobile");
        String daily = id("daily");
        // A 60 MB file on Wi-Fi gives -4, the row is deleted, and an OpId 16 report carries
        // ErrorCode 5.
        addRow(big, 4, 0, 60 * mb, true);
        addRow(mobile, 4, 0, 30 * mb, true);
        addRow(daily, 4, 0, 10, true);
        manager.uploadVideo(big, listener);
        network(false);
        // A 30 MB file on cellular gives -4, the row stays at status 4, and an OpId 13 report
        // carries ErrorCode 5.
        manager.uploadVideo(mobile, listener);
        network(true);
        // This call first makes the store exist, so the static prefs can be written directly.
        UploadSizeStore.getInstance(activity).getTodayUploadSize();
        // Today's total is set to 301 MB, so even a 10-byte file gives -4. The row stays at status
        // 4, and an OpId 12 report carries ErrorCode 6.
        UploadSizeStore.prefs.edit().putLong("TODAY_UPLOAD_SIZE", 301 * mb).commit();
        manager.uploadVideo(daily, listener);
        assertEquals(Arrays.asList(-4, -4, -4), codes);
        assertNull(row(big));
        assertEquals(4, status(mobile));
        assertEquals(4, status(daily));
        waitFor(() -> reports(big, 16).size() == 1 && reports(mobile, 13).size() == 1 && reports(daily, 12).size() == 1);
        assertEquals(5, reports(big, 16).get(0).optInt("ErrorCode"));
        assertEquals(5, reports(mobile, 13).get(0).optInt("ErrorCode"));
        assertEquals(6, reports(daily, 12).get(0).optInt("ErrorCode"));
    }

    @Test
    public void autoTestRoundGoesToTheTestReport() throws Exception {
        String roundId = id("autotest");
        GameRecordInfo row = addRow(roundId, 4, 0, 64, true);
        // The autoTest flag is set on the object and then saved again. The upload must mark the
        // server round auto_test and send the 64-byte file. The null listener is accepted.
        row.autoTest = true;
        manager.recordDb.insertOrUpdate(row);
        manager.uploadVideo(roundId, null);
        waitFor(() -> row(roundId) == null);
        JSONObject round = serverRound(roundId);
        assertTrue(round.getBoolean("auto_test"));
        assertEquals(64, new File(round.getString("video_cos_url").substring(5)).length());
    }

    @Test
    public void queueTakesRoundsAddedAfterAnEarlierChainDrained() throws Exception {
        String first = id("first");
        String second = id("second");
        String third = id("third");
        for (String roundId : new String[]{first, second, third}) {
            addRow(roundId, 4, 0, 10, true);
        }
        VideoUploadManager queue = VideoUploadManager.getInstance(activity);
        // The first chain must finish and clear running before the next tasks are added, so these
        // adds cover a queue that restarts after it has drained.
        queue.addTasks(new ArrayList<>(Collections.singletonList(first)));
        waitFor(() -> status(first) == 9 && !VideoUploadManager.running.get());
        queue.addTasks(new ArrayList<>(Collections.singletonList(second)));
        queue.addTasks(new ArrayList<>(Collections.singletonList(third)));
        // the third leaves the queue to wait its two minutes on an upload timer
        waitFor(() -> status(second) == 9 && VideoUploadManager.uploadQueue.isEmpty()
                && VideoUploadManager.uploadTimer != null);
        // running stays true while the third round waits on the timer, and the third round is
        // still at status 4.
        assertTrue(VideoUploadManager.running.get());
        assertEquals(4, status(third));
    }

    @Test
    public void wifiComingBackUploadsWaitingRounds() throws Exception {
        String roundId = id("waiting");
        addRow(roundId, 4, 0, 32, true);
        // The server has the round at status 3. A connectivity broadcast while on Wi-Fi must
        // upload it, remove the row and leave running false.
        serverStatus(roundId, 3, 0);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> row(roundId) == null);
        assertTrue(new File(serverRound(roundId).getString("video_cos_url").substring(5)).isFile());
        assertFalse(VideoUploadManager.running.get());
    }
}
