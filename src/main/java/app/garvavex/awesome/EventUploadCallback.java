/*
 * Handles the result of uploading a round's event list. On success it reads the round's row again,
 * sets flowStatus 3 and the returned remote path, saves it and reports the event upload. On error
 * it deletes the record. Both paths end by sending stat type 2 with the error code, which is 0 on
 * success.
 */
package app.garvavex.awesome;

import com.tencent.mars.ilink.xlog.Log;

import app.live.sdk.core.game.record.GameRecordInfo;
import garvavex.upload.CosUploader;

/**
 * 事件信息上传结果回调
 */
public class EventUploadCallback implements CosUploader.UploadListener {
    public final AwesomeRecordManager manager;
    public final String roundId;
    public final GameRecordInfo recordInfo;

    public EventUploadCallback(AwesomeRecordManager manager,String roundId, GameRecordInfo recordInfo) {
        this.manager = manager;
        this.roundId = roundId;
        this.recordInfo = recordInfo;
    }

    @Override
    public void onSuccess(String remotePath) {
        // The row is read again instead of using the recordInfo field, so the update applies to
        // the currently stored state; if the row is gone, the round is deleted by id.
        GameRecordInfo gameRecordInfo = manager.recordDb.selectByRoundId(roundId);
        if (gameRecordInfo == null) {
            manager.deleteRecordById(roundId);
            Log.e("WXGarvaVex.AwesomeRecordManager", "handleEventUploaded gameRecordInfo IS NULL");
        } else {
            gameRecordInfo.flowStatus = 3;
            gameRecordInfo.eventCosPath = remotePath;
            manager.recordDb.insertOrUpdate(gameRecordInfo);
            manager.reportEventUpload(roundId, remotePath, gameRecordInfo.startRecordTimeMs);
        }
        LiveUtils.reportData(2, 0, "", roundId, "");
    }

    @Override
    public void onError(int errorCode, String msg) {
        Log.e("WXGarvaVex.AwesomeRecordManager", "Upload event onFailed" + msg);
        // Deletion uses the recordInfo captured at construction, not a fresh database read.
        manager.deleteRecord(recordInfo);
        LiveUtils.reportData(2, errorCode, msg, roundId, "");
    }
}
