/*
 * Wraps an outer listener for a round's video upload. For a non-empty URL and a stored record with
 * video models, it sets flowStatus 9, records upload state 3 and the URL on the first video model,
 * and adds the record's size to today's upload total. It then reports the video: auto-test records
 * go to the videoautotestupload endpoint with TestVideoReportCallback, and other records go to
 * reportVideoUpload. Missing data deletes the round. Both outcomes send stat type 4 and are then
 * forwarded to the outer listener, if one was given.
 */
package app.garvavex.awesome;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

import app.live.cgi.TestVideoUploadCallback;
import app.live.cgi.TestVideoUploadReporter;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.sdk.core.game.record.GameVideoInfoModel;
import app.live.model.WxGameUserInfo;
import app.live.service.HttpService;
import app.live.service.LiveConfig;
import garvavex.upload.CosUploader;

/**
 * 视频上传结果回调: 处理上传结果, 上报后再通知外部回调
 */
public class VideoUploadCallback implements CosUploader.UploadListener {
    public final AwesomeRecordManager manager;
    public final String roundId;
    /**
     * Outer listener, notified after this class has done its own handling; it may be null.
     */
    public final CosUploader.UploadListener callback;

    public VideoUploadCallback(AwesomeRecordManager manager,String roundId, CosUploader.UploadListener callback) {
        this.manager = manager;
        this.roundId = roundId;
        this.callback = callback;
    }

    @Override
    public void onSuccess(String videoCosUrl) {
        // An empty URL is handled as a failure and the record is deleted. The stat at the end
        // still reports code 0, and the outer callback still receives onSuccess.
        if (TextUtils.isEmpty(videoCosUrl)) {
            manager.deleteRecordById(roundId);
            Log.e("WXGarvaVex.AwesomeRecordManager", "handleVideoUploaded videoCosUrl IS NULL");
        } else {
            // The record is read from the database rather than passed in, so a round deleted while
            // the upload ran ends in the null branch below.
            GameRecordInfo recordInfo = manager.recordDb.selectByRoundId(roundId);
            if (recordInfo != null) {
                if (LiveUtils.isListEmpty(recordInfo.gameVideoModels)) {
                    manager.deleteRecordById(roundId);
                    Log.e("WXGarvaVex.AwesomeRecordManager",
                            "handleVideoUploaded getGameVideoInfoList isNullOrEmpty roundId = %s", roundId);
                } else {
                    // Only the first video model is updated. LocalVideoChecker later reads this
                    // same cosPath to report records at status 9 again.
                    recordInfo.flowStatus = 9;
                    GameVideoInfoModel videoModel = recordInfo.gameVideoModels.get(0);
                    videoModel.uploadState = 3;
                    videoModel.cosPath = videoCosUrl;
                    // Saved before any report is sent, so the remote path stays stored even if the
                    // report fails.
                    manager.recordDb.insertOrUpdate(recordInfo);
                    // 累加今日已上传大小
                    long todayUploadSize = UploadSizeStore.getInstance(manager.context).getTodayUploadSize()
                            + recordInfo.allVideoSize;
                    SharedPreferences.Editor editor = UploadSizeStore.prefs.edit();
                    editor.putLong("TODAY_UPLOAD_SIZE", todayUploadSize);
                    // apply updates the in-memory preferences at once and writes to disk in the
                    // background.
                    editor.apply();
                    if (recordInfo.autoTest) {
                        TestVideoUploadReporter reporter = new TestVideoUploadReporter();
                        WxGameUserInfo userInfo = LiveConfig.getInstance().userInfo;
                        reporter.listener = new TestVideoReportCallback(manager, roundId);
                        String url = "https://api.live-service.example/cgi-bin/gamewonderfulvideoaccesswap/videoautotestupload?access_token="
                                + userInfo.accessToken;
                        JSONObject request = new JSONObject();
                        try {
                            JSONObject cosInfo = new JSONObject();
                            cosInfo.put("cos_url", videoCosUrl);
                            request.put("user", userInfo.toJson());
                            JSONObject roundInfo = new JSONObject();
                            try {
                                roundInfo.put("round_id", roundId);
                                // The test report always sends round_status 3 and event_score 0,
                                // whatever the record holds.
                                roundInfo.put("round_status", 3);
                                roundInfo.put("event_score", 0);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            request.put("round_info", roundInfo);
                            request.put("cos_info", cosInfo);
                            request.put("device_info", LiveConfig.getInstance().deviceInfo.toJson());
                            request.put("game_version", "1.0.0");
                            request.put("sdk_version", "1.3.1");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("WXGarvaVex.CgiReportTestVideoUpload", "requestJson = %s ", request.toString());
                        HttpService.getInstance().buildPostCall(url, request.toString())
                                .enqueue(new TestVideoUploadCallback(reporter));
                    } else {
                        manager.reportVideoUpload(roundId, videoCosUrl, recordInfo.pathDir);
                    }
                }
            } else {
                manager.deleteRecordById(roundId);
                Log.e("WXGarvaVex.AwesomeRecordManager", "handleVideoUploaded gameRecordInfo IS NULL");
            }
        }
        // Reached on every path through onSuccess, including the deletions for a missing row or
        // missing video models.
        LiveUtils.reportData(4, 0, "", roundId, "");
        if (callback != null) {
            // The outer listener gets the URL as received, even after the round was deleted for a
            // missing row or missing video models.
            callback.onSuccess(videoCosUrl);
        }
    }

    @Override
    public void onError(int errorCode, String msg) {
        // An upload failure leaves the record and its flowStatus unchanged; only the stat is sent
        // and the outer listener is told.
        Log.e("WXGarvaVex.AwesomeRecordManager", "Upload video onFailed " + msg);
        LiveUtils.reportData(4, errorCode, msg, roundId, "");
        if (callback != null) {
            callback.onError(errorCode, msg);
        }
    }
}
