/*
 * Tracks and uploads the per-day xlog files under the app's external files directory, keeping each
 * file's state in game_log through GameLogDbDao, keyed by the day string. markToday records
 * today's date and path and sets status 4. uploadLog sets status 1 and the file size, then uploads
 * on a new thread through CosUploader. It stores status 2 and the remote path on success, or
 * status 3 on error, and reports each outcome through LiveUtils.
 */
package app.log.upload;

import app.log.db.GameLogDbDao;
import app.log.db.GameLogInfo;
import app.live.service.LiveConfig;
import garvavex.upload.CosUploader;
import app.garvavex.awesome.LiveUtils;

import android.content.Context;

import com.tencent.mars.ilink.xlog.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadLogManager {
    public volatile static UploadLogManager instance;
    public final GameLogDbDao dao;
    public final Context appContext;

    public String currentDate;
    public String logPath;  // the log file of currentDate, set by markToday
    public final NativeLog nativeLog = new NativeLog();

    /** Writes the end of a live session into the day's log file, so that file is there to upload. */
    public static class NativeLog {
        /**
         * Appends one timestamped line rather than overwriting, creating missing parent
         * directories first and ignoring a null path. It is synchronized so concurrent writes
         * through the same NativeLog do not interleave lines.
         */
        public synchronized void write(String path) {
            if (path == null) {
                return;
            }
            File file = new File(path);
            file.getParentFile().mkdirs();
            try (java.io.FileWriter writer = new java.io.FileWriter(file, true)) {
                writer.write("live session end " + new Date() + "\n");
            } catch (java.io.IOException e) {
                Log.e("WXGarvaVex.UploadLogManager", "write log failed: " + e.getMessage());
            }
        }
    }

    public UploadLogManager(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        dao = GameLogDbDao.getInstance(appContext);
    }

    public static UploadLogManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UploadLogManager.class) {
                if (instance == null) {
                    instance = new UploadLogManager(context);
                }
            }
        }

        return instance;
    }

    public void uploadLog(String logTime) {
        // The path is built the same way as in markToday, so a logTime in the yyyyMMdd form names
        // that day's file and row.
        final String path = appContext.getExternalFilesDir(null).getAbsolutePath() + "/wxgamelive/ilink/logs/" + "Logs_" + logTime + ".xlog";
        File file = new File(path);
        // A missing file is reported with codes 100 and -100, and nothing is written to the
        // database.
        if (!file.exists()) {
            LiveUtils.reportError(100, -100, "file does not exist!");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                GameLogInfo logInfo = dao.selectByLogTime(logTime);
                // A day with no row starts at retryTimes 0. An existing row, including one made by
                // markToday, gains one per call, so markToday followed by two uploads leaves
                // retryTimes at 2.
                if (logInfo == null) {
                    logInfo = new GameLogInfo();
                    logInfo.logTime = logTime;
                    logInfo.pathDir = path;
                    logInfo.uploadStatus = 1;
                } else {
                    logInfo.uploadStatus = 1;
                    logInfo.retryTimes += 1;
                }

                logInfo.logSize = file.length();
                dao.insertOrUpdate(logInfo);
                // Copied to a final local because logInfo is reassigned above, and the anonymous
                // listener can capture only effectively final variables.
                final GameLogInfo finalLogInfo = logInfo;

                new CosUploader().fetchCosParams(appContext, LiveConfig.getInstance().getAppId(), path, 3, "", new CosUploader.UploadListener() {
                    @Override
                    public void onSuccess(String cosPath) {
                        // The status and remote path are saved before reporting, so the record
                        // shows success even if building the report JSON fails.
                        finalLogInfo.uploadStatus = 2;
                        finalLogInfo.logCosPath = cosPath;
                        dao.insertOrUpdate(finalLogInfo);
                        Log.i("WXGarvaVex.UploadLogManager", "Upload Log onSuccess");

                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("GameUserId", LiveConfig.getInstance().userInfo.gameUserId);
                            jsonObject.put("CosPath", cosPath);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        LiveUtils.reportData(100, 0, "", "", jsonObject.toString());
                    }

                    @Override
                    public void onError(int errCode, String errMsg) {
                        // logCosPath is left unchanged on error, so a value from an earlier
                        // success stays.
                        finalLogInfo.uploadStatus = 3;
                        dao.insertOrUpdate(finalLogInfo);
                        Log.e("WXGarvaVex.UploadLogManager", "Upload Log onFailed" + errMsg);
                        LiveUtils.reportError(100, 1, errMsg);
                    }
                });
            }
        }).start();
    }

    public void markToday() {
        // The date string is both the row key and the file name suffix, which keeps records and
        // files at one per day.
        currentDate = new SimpleDateFormat("yyyyMMdd").format(new Date().getTime());
        logPath = appContext.getExternalFilesDir(null).getAbsolutePath() + "/wxgamelive/ilink/logs/" + "Logs_" + currentDate + ".xlog";
        GameLogInfo logInfo = dao.selectByLogTime(currentDate);
        if (logInfo == null) {
            logInfo = new GameLogInfo();
            logInfo.logTime = currentDate;
        }
        logInfo.uploadStatus = 4;
        dao.insertOrUpdate(logInfo);
    }
}
