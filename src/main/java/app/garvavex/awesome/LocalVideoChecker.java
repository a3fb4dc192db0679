/*
 * Sweeps every stored game record and sorts it by flowStatus. Some states become RoundInfo entries
 * to ask the server about. Records at status 9 that have an uploaded video path have that path
 * reported again. All others are deleted. The collected rounds go out in one JSON POST to the
 * getroundstatus endpoint, and each round in the reply is passed to
 * AwesomeRecordManager.handleNextStatus.
 */
package app.garvavex.awesome;

import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.live.cgi.CgiGetRoundStatus;
import app.live.cgi.RoundStatusCallback;
import app.live.sdk.core.game.record.GameRecordInfo;
import app.live.model.RoundInfo;
import app.live.model.WxGameUserInfo;
import app.live.service.HttpService;
import app.live.service.LiveConfig;

/**
 * 检查本地录制记录的状态, 向服务器查询轮次状态或重新上报视频
 */
public class LocalVideoChecker implements Runnable {
    public final AwesomeRecordManager manager;

    public LocalVideoChecker(AwesomeRecordManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // 首先检查本地视频的状态
        List<GameRecordInfo> localVideoList = manager.recordDb.queryAll();
        if (LiveUtils.isListEmpty(localVideoList)) {
            Log.w("WXGarvaVex.AwesomeRecordManager", "checkLocalVideoStatus db have no record");
            return;
        }

        List<RoundInfo> listForQueryServer = new ArrayList<>();
        List<GameRecordInfo> listNeedReportVideoPath = new ArrayList<>();
        for (GameRecordInfo recordInfo : localVideoList) {
            int flowStatus = recordInfo.flowStatus;

            // 本地视频目录不存在时按状态 6 处理
            if (!LiveUtils.fileExists(recordInfo.pathDir)) {
                // Only the local copy changes; the stored flowStatus stays as it was. Since 6 has
                // no case below, such a record falls to the default branch and is deleted.
                flowStatus = 6;
            }
            RoundInfo roundInfo = null;
            // Mapping from local state to queried round status: 3 and 7 send status 1 with no
            // score, 4 and 8 send status 3 with the stored score, 5 sends status 4 with the score.
            switch (flowStatus) {
                case 3:
                case 7:
                    roundInfo = new RoundInfo(recordInfo.roundId, 1);
                    break;
                case 4:
                case 8:
                    roundInfo = new RoundInfo(recordInfo.roundId, 3, recordInfo.score);
                    break;
                case 5:
                    roundInfo = new RoundInfo(recordInfo.roundId, 4, recordInfo.score);
                    break;
                // Status 9 never queries the server. A record whose first video model has no
                // cosPath is neither queued nor deleted, so it stays in the database as it is.
                case 9:
                    // 视频已上传, 需要重新上报视频地址
                    if (!LiveUtils.isListEmpty(recordInfo.gameVideoModels)
                            && !TextUtils.isEmpty(recordInfo.gameVideoModels.get(0).cosPath)) {
                        listNeedReportVideoPath.add(recordInfo);
                    }
                    break;
                default:
                    // 其他的一律直接删除
                    manager.deleteRecord(recordInfo);
                    break;
            }
            if (roundInfo != null) {
                listForQueryServer.add(roundInfo);
            }
        }

        // 向服务器查询轮次状态
        if (!LiveUtils.isListEmpty(listForQueryServer)) {
            Log.i("WXGarvaVex.AwesomeRecordManager", "checkLocalVideoStatus  listForQueryServer.size = " + listForQueryServer.size());
            // 服务器返回后按返回的状态继续处理
            CgiGetRoundStatus cgiGetRoundStatus = new CgiGetRoundStatus();
            // Read once and used both for the access token in the URL and for the user field of
            // the request body.
            WxGameUserInfo userInfo = LiveConfig.getInstance().userInfo;
            // Each returned round is passed back through handleNextStatus. The event score goes in
            // the score position, the cos URL is empty and the flag is true. An empty reply
            // changes nothing.
            CgiGetRoundStatus.RoundStatusListener result = new CgiGetRoundStatus.RoundStatusListener() {
                @Override
                public void onSuccess(List<RoundInfo> roundInfoList) {
                    if (LiveUtils.isListEmpty(roundInfoList)) {
                        Log.w("WXGarvaVex.AwesomeRecordManager", "CgiGetRoundStatus roundInfoList is empty");
                        return;
                    }
                    Log.i("WXGarvaVex.AwesomeRecordManager", "CgiGetRoundStatus roundInfoList size = %d", roundInfoList.size());
                    for (RoundInfo roundInfo : roundInfoList) {
                        AwesomeRecordManager.handleNextStatus(manager, roundInfo.roundStatus, roundInfo.eventScore, roundInfo.roundId, "", true);
                    }
                }
            };
            if (LiveUtils.isListEmpty(listForQueryServer)) {
                Log.e("WXGarvaVex.AwesomeRecordManager", "CgiGetRoundStatus roundInfoList isNullOrEmpty");
            } else {
                // The listener is attached before the call is enqueued, and the same cgi object is
                // given to RoundStatusCallback, so it is in place before any reply can arrive.
                cgiGetRoundStatus.listener = result;
                String url = "https://api.live-service.example/cgi-bin/gamewonderfulvideoaccesswap/getroundstatus?access_token="
                        + userInfo.accessToken;
                JSONArray roundInfoArray = new JSONArray();
                for (RoundInfo roundInfo : listForQueryServer) {
                    roundInfoArray.put(roundInfo.toJson());
                }
                JSONObject request = new JSONObject();
                // A JSONException while building the body is only printed; the request is still
                // sent with whatever fields were set by then.
                try {
                    request.put("user", userInfo.toJson());
                    request.put("round_info", roundInfoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Log.d("WXGarvaVex.CgiGetRoundStatus", "requestJson = %s ", request.toString());
                HttpService.getInstance().buildPostCall(url, request.toString())
                        .enqueue(new RoundStatusCallback(cgiGetRoundStatus));
            }
        }

        if (!LiveUtils.isListEmpty(listNeedReportVideoPath)) {
            // These checks repeat the ones made when the record was queued. Each passing record is
            // reported again with its round id, remote path and local directory.
            for (GameRecordInfo recordInfo : listNeedReportVideoPath) {
                if (!LiveUtils.isListEmpty(recordInfo.gameVideoModels)) {
                    String remoteVideoPath = recordInfo.gameVideoModels.get(0).cosPath;
                    if (!TextUtils.isEmpty(remoteVideoPath)) {
                        manager.reportVideoUpload(recordInfo.roundId, remoteVideoPath, recordInfo.pathDir);
                    }
                }
            }
        }
    }
}
