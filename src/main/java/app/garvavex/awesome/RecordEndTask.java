/*
 * Runs when a recording ends. It checks the media info and the stored row, takes the round's event
 * ids and event JSON out of the manager's maps, and muxes the encoded media into a timestamped mp4
 * in the record's directory. A failed check deletes the round. After a successful mux, auto-test
 * records go straight to video upload. Other records get an eventInfo.json file, then a daily and
 * a total storage check that may call deleteVideoForCapacity, then an upload of the event id list
 * through CosUploader, whose result goes to EventUploadCallback.
 */
package app.garvavex.awesome;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.codec.EncodeMediaInfo;
import com.tencent.wx.gamelive.muxer.WxMediaMuxer;

import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;

import app.awesome.AwesomeRecorder;
import app.live.sdk.core.game.record.GameRecordDbDao;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.service.LiveConfig;
import garvavex.upload.CosUploader;

/**
 * 录制结束后合成视频, 保存事件信息, 检查存储容量并发起上传
 */
public class RecordEndTask implements Runnable {
    public final AwesomeRecordManager manager;
    public final EncodeMediaInfo mediaInfo;
    public final String roundId;

    public RecordEndTask(AwesomeRecordManager manager, EncodeMediaInfo encodeMediaInfo, String pendingRoundId) {
        this.manager = manager;
        mediaInfo = encodeMediaInfo;
        roundId = pendingRoundId;
    }

    @Override
    public void run() {

        if (mediaInfo == null) {
            Log.e("WXGarvaVex.AwesomeRecordManager", "mediaInfo is null delete current round");
            // With no media info there is nothing to mux, so the round is deleted without a stat
            // report, unlike the missing-row case below.
            manager.deleteRecordById(roundId);
            return;
        }
        GameRecordInfo recordInfo = manager.recordDb.selectByRoundId(roundId);
        if (recordInfo == null) {
            Log.e("WXGarvaVex.AwesomeRecordManager", "onRecordEnd recordInfo in db is null");
            manager.deleteRecordById(roundId);
            LiveUtils.reportData(1, 110, "onRecordEnd recordInfo in db is null", roundId, "");
            return;
        }

        // 取出并移除本轮的事件 id 列表和事件 json
        List<String> eventIds = manager.roundEventIds.remove(roundId);
        JSONArray eventSegmentArray = manager.roundEventsJson.remove(roundId);
        // Both maps lose this round's entries before validation, so a rejected round leaves
        // nothing behind in either map.
        boolean isRecordEndValid = AwesomeRecordManager.isRecordEndValid(manager,roundId, mediaInfo, eventIds, recordInfo);
        if (!isRecordEndValid) {
            manager.deleteRecordById(roundId);
            return;
        }
        // Copies the removed list; the copy is joined into the upload text further down and then
        // cleared.
        List<String> saveEventIds = new ArrayList<>(eventIds);
        String pathDir = recordInfo.pathDir;
        if(TextUtils.isEmpty(pathDir)){
            Log.e("WXGarvaVex.AwesomeRecordManager", "onRecordEnd pathDir in db is null");
            LiveUtils.reportData(1, 111, "onRecordEnd pathDir in db is null", roundId, "");
            manager.deleteRecordById(roundId);
            return;
        }
        // The current time in the file name keeps successive recordings in the same directory from
        // overwriting each other, e.g. pathDir/awesomeVideo<millis>.mp4.
        String localVideoPath = pathDir + "/awesomeVideo" + System.currentTimeMillis() + ".mp4";
        long timeBegin = System.currentTimeMillis();
        // Muxing runs synchronously on this thread; its duration is later passed to
        // onRecordFinished as timeUse.
        int ret = new WxMediaMuxer().start(mediaInfo, localVideoPath);
        long timeUse = System.currentTimeMillis() - timeBegin;
        Log.i("WXGarvaVex.AwesomeRecordManager", "mediaMuxer cost Time = %d, ret = %d ", timeUse, ret);
        // Only ret 0 counts as success. Any other value is logged and reported with code -100, and
        // the record is not deleted.
        if (ret == 0) {
            // When this flag is set, the muxed file stays on disk, the record is left as it is and
            // nothing is uploaded.
            if (AwesomeRecorder.awesomeEnabled) {
                Log.i("WXGarvaVex.AwesomeRecordManager", "WxGameAwesome.isAwesomeAutoTest will not upload event and video");
                return;
            }
            if (recordInfo.autoTest) {
                // 测试视频的走另外一套上传逻辑
                if (manager.onRecordFinished(roundId, localVideoPath, recordInfo, timeUse)) {
                    manager.uploadVideo(roundId, null);
                }
            } else {
                // 将录制事件写进 json
                if (eventSegmentArray != null) {
                    // The JSON file is written only if the directory still exists. A write failure
                    // is logged, and the flow still goes on to the capacity checks and the upload.
                    String outputDirPath = recordInfo.pathDir;
                    if (LiveUtils.fileExists(outputDirPath)) {
                        String eventJsonPath = outputDirPath + "/eventInfo.json";
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(eventJsonPath);
                            fileWriter.write(eventSegmentArray.toString());
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.e("WXGarvaVex.AwesomeRecordManager", e.getMessage());
                        } finally {
                            if (fileWriter != null) {
                                try {
                                    fileWriter.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
                // 判断是否本地存储空间已经超过限制
                long todayRecordMaxSize = LiveConfig.getInstance().awesomeConfig.dailyStorageLimit * 1048576L;
                GameRecordDbDao todayRecordDb = manager.recordDb;
                long todayRecordSize;
                long totalRecordSize = 0L;
                // Both size queries hold the DAO's monitor while the helper is opened and
                // released, so they don't interleave with other code that synchronizes on the same
                // object.
                synchronized (todayRecordDb) {
                    // Sums allVideoSize over rows whose startRecordTimeUs is at or after today's
                    // midnight and whose flowStatus is 4 or 5.
                    String sql = String.format("SELECT SUM(%s) FROM %s WHERE %s >= ? AND (flowStatus = ? OR flowStatus = ?)",
                            "allVideoSize", "game_record", "startRecordTimeUs");
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase database = todayRecordDb.dbHelper.openDatabase();
                        String[] args = new String[3];
                        // 今天零点
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        args[0] = String.valueOf(calendar.getTimeInMillis());
                        args[1] = String.valueOf(4);
                        args[2] = String.valueOf(5);
                        cursor = database.rawQuery(sql, args);
                        // A missing first row or any exception leaves the daily size at 0, and the
                        // daily limit then cannot trigger deletion.
                        todayRecordSize = cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : 0L;
                    } catch (Exception e) {
                        Log.e("WXGarvaVex.GameRecordDbDao", "queryTotalSizeBytes %s", e.getMessage());
                        todayRecordSize = 0L;
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // release sits in finally so that it also runs when the query throws.
                        todayRecordDb.dbHelper.release();
                    }
                    Log.i("WXGarvaVex.GameRecordDbDao", "queryTodayRecordSizeBytes todayRecordSizeBytes = %d", todayRecordSize);
                }
                Log.d("WXGarvaVex.AwesomeRecordManager", "今日录制大小:%d , 今日限制大小:%d ", todayRecordSize, todayRecordMaxSize);
                // The comparison is strict, so a total equal to the limit deletes nothing. The
                // true flag marks the daily check; the total check below passes false.
                if (todayRecordSize > todayRecordMaxSize) {
                    manager.deleteVideoForCapacity(todayRecordMaxSize, todayRecordSize, true);
                }

                GameRecordDbDao totalRecordDb = manager.recordDb;
                synchronized (totalRecordDb) {
                    // No filter here: allVideoSize of every row counts, whatever its status or
                    // start time.
                    String sql = String.format("SELECT SUM(%s) FROM %s", "allVideoSize", "game_record");
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase database = totalRecordDb.dbHelper.openDatabase();
                        cursor = database.rawQuery(sql, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            totalRecordSize = cursor.getLong(0);
                        }
                    } catch (Exception e) {
                        Log.e("WXGarvaVex.GameRecordDbDao", "queryTotalSizeBytes %s", e.getMessage());
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        totalRecordDb.dbHelper.release();
                    }
                    Log.e("WXGarvaVex.GameRecordDbDao", "queryTotalSizeBytes totalSizeBytes = %d", totalRecordSize);
                }
                long localRecordMaxSize = LiveConfig.getInstance().awesomeConfig.totalStorageLimit * 1048576L;
                Log.d("WXGarvaVex.AwesomeRecordManager", "本地录制存储大小:%d , 本地总量限制大小:%d ", totalRecordSize, localRecordMaxSize);
                if (totalRecordSize > localRecordMaxSize) {
                    manager.deleteVideoForCapacity(localRecordMaxSize, totalRecordSize, false);
                }
                // 上传事件信息
                StringBuilder stringBuilder = new StringBuilder();
                for (String eventId : saveEventIds) {
                    stringBuilder.append(eventId).append("\n");
                }
                saveEventIds.clear();
                // As in the auto-test branch, nothing is uploaded unless onRecordFinished returns
                // true. The result goes to EventUploadCallback together with the row read at the
                // start of run().
                if (manager.onRecordFinished(roundId, localVideoPath, recordInfo, timeUse)) {
                    new CosUploader()
                            .fetchCosParams(
                                    manager.context,
                                    LiveConfig.getInstance().getAppId(),
                                    "",
                                    2,
                                    stringBuilder.toString(),
                                    new EventUploadCallback(manager,roundId, recordInfo)
                            );
                }
            }
        } else {
            Log.e("WXGarvaVex.AwesomeRecordManager", "mediaMuxer error ret = %d", ret);
            LiveUtils.reportData(1, -100, "mediaMuxer error ret = " + ret, roundId, "");
        }
    }
}
