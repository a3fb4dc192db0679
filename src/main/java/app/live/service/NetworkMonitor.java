/*
 * Re-queues failed game-record uploads when the device moves onto Wi-Fi. Each connectivity
 * broadcast hands its work to the record manager's executor, and comparing the type against
 * lastNetType makes repeat broadcasts for the same type do nothing. On Wi-Fi, game_record rows
 * with flowStatus 4 are read oldest first while the DAO's monitor is held, and their roundIds are
 * handed to the upload manager.
 */
package app.live.service;

import app.garvavex.awesome.AwesomeRecordManager;
import app.garvavex.awesome.LiveUtils;
import app.garvavex.awesome.VideoUploadManager;
import app.live.sdk.core.game.record.GameRecordDbDao;
import app.live.sdk.core.game.record.GameRecordInfo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.tencent.mars.ilink.comm.NetStatusUtil;
import com.tencent.mars.ilink.xlog.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class NetworkMonitor {
    // 网络监听
    public static BroadcastReceiver netReceiver;
    /**
     * Static and starting at 0, so the first broadcast with any other type goes through; it is
     * read and written only inside the executor tasks.
     */
    public static int lastNetType;

    public static class NetChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The check and the database query run on the manager's executor instead of inside
            // onReceive.
            Executor executorService = AwesomeRecordManager.getInstance(context).executor;
            executorService.execute(() -> {
                int netState = NetStatusUtil.getNetType(context);
                if (netState == lastNetType) {
                    return;
                }
                // Recorded before the connectivity check, so a disconnected state still becomes
                // the last type, and a later reconnect of a different type is handled.
                lastNetType = netState;
                Log.i("WXGarvaVex.NetWorkManager", "onNetStateChange, netState = " + netState);
                if (!NetStatusUtil.isConnected(context)) {
                    Log.w("WXGarvaVex.NetWorkManager", "network is not connected");
                    return;
                }
                if (NetStatusUtil.isWifi(netState)) {
                    // 切换到了wifi环境
                    Log.d("WXGarvaVex.NetWorkManager", "onNetStateChange, 流量切换到wifi ");
                    AwesomeRecordManager manager = AwesomeRecordManager.getInstance(context);
                    GameRecordDbDao gameRecordDbDao = manager.recordDb;
                    // 检测一下是否有需要重新上传的任务
                    List<GameRecordInfo> errorTaskList;
                    // Holds the DAO's monitor for the whole query, so it does not interleave with
                    // other blocks synchronized on the same object.
                    synchronized (gameRecordDbDao) {
                        errorTaskList = new ArrayList<>();
                        String[] columns = {"roundId", "pathDir", "flowStatus", "score", "startRecordTimeUs",
                                "eventCosPath", "gameVideoModels", "allVideoSize", "autoTest"};
                        // Query arguments are strings, so the status 4 is passed as "4".
                        String[] selectionArgs = {4 + ""};
                        Cursor cursor = null;
                        try {
                            // openDatabase raises the shared reference count; the finally block's
                            // release lowers it again even when the query throws.
                            cursor = gameRecordDbDao.dbHelper.openDatabase()
                                    .query("game_record", columns, "flowStatus = ?", selectionArgs, null, null,
                                            "startRecordTimeUs ASC");
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    GameRecordInfo recordInfo = new GameRecordInfo();
                                    recordInfo.readFromCursor(cursor);
                                    errorTaskList.add(recordInfo);
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            // A failed query is only logged, and the list keeps whatever rows were
                            // read before the error, possibly none.
                            Log.e("WXGarvaVex.GameRecordDbDao", "queryByStatus %s", e.getMessage());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            gameRecordDbDao.dbHelper.release();
                        }
                        Log.d("WXGarvaVex.GameRecordDbDao", "queryByStatus gameRecordInfoList size = %d",
                                errorTaskList.size());
                    }
                    if (LiveUtils.isListEmpty(errorTaskList)) {
                        Log.i("WXGarvaVex.AwesomeRecordManager", "retryUploadInWifi dont have video to upload");
                    } else {
                        ArrayList<String> errorRoundIdList = new ArrayList<>();
                        for (GameRecordInfo recordInfo : errorTaskList) {
                            Log.i("WXGarvaVex.AwesomeRecordManager", "retryUploadInWifi video to upload, roundId = %s", recordInfo.roundId);
                            errorRoundIdList.add(recordInfo.roundId);
                        }
                        // All roundIds go to the upload manager in one call, in the order they
                        // were queried.
                        VideoUploadManager.getInstance(manager.context).addTasks(errorRoundIdList);
                    }
                }
            });
        }
    }
}
