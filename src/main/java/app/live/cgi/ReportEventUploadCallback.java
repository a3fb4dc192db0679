/*
 * Parses the reply to an event upload. It passes the current round and the ids of rounds waiting
 * for upload to the ReportEventListener of AwesomeRecordManager. Errors go through
 * CgiReportEventUpload.notifyError. When a listener is set, that method queues a ReportTask and
 * reports the message, so a failed or malformed reply also triggers that follow-up. The owner's
 * listener must be a ReportEventListener, since both the success path and the error path cast it.
 */
package app.live.cgi;

import app.garvavex.awesome.AwesomeRecordManager.ReportEventListener;
import app.live.model.RoundInfo;

import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportEventUploadCallback implements Callback {
    public final CgiReportEventUpload owner;

    public ReportEventUploadCallback(CgiReportEventUpload owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // A transport failure takes the same path as a server error, so the follow-up ReportTask
        // for the round is still queued.
        owner.notifyError("CgiReportEventUpload onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            String body = response.body().string();
            Log.d("WXGarvaVex.CgiReportEventUpload", "Http callback onResponse body = %s", body);

            if (body == null || body.length() <= 0) {
                owner.notifyError("CgiReportEventUpload onResponse body response is null ");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);
                // Without errcode the value is -1 and the error path runs.
                int errCode = jsonObject.optInt("errcode", -1);
                if (errCode == 0) {
                    //将返回的参数解析出来 传值给AwesomeRecordManager
                    JSONObject dataJson = new JSONObject(jsonObject.optString("data", ""));
                    // round_info is required. If it is missing, optString gives "" and the
                    // JSONObject constructor throws, so the whole reply is handled as an error.
                    RoundInfo curRoundInfo = null;
                    String roundInfo = dataJson.optString("round_info", "");
                    JSONObject roundInfoJson = new JSONObject(roundInfo);
                    // A missing status becomes -1, a missing score becomes 0 and a missing
                    // round_id becomes "", and the RoundInfo is built anyway.
                    int roundStatus = roundInfoJson.optInt("round_status", -1);
                    int eventScore = roundInfoJson.optInt("event_score", 0);
                    String roundId = roundInfoJson.optString("round_id");
                    curRoundInfo = new RoundInfo(roundId, roundStatus, eventScore);
                    ArrayList<String> uploadRoundInfoList = new ArrayList<>();
                    // A missing or null list means no round waits for upload.
                    String uploadRoundInfo = dataJson.isNull("upload_round_info") ? "[]" : dataJson.optString("upload_round_info");
                    // Example: [{"round_id":"a"},{"round_id":""},{}] yields the list [a].
                    JSONArray uploadRoundInfoArray = new JSONArray(uploadRoundInfo);
                    if (uploadRoundInfoArray.length() > 0) {
                        for (int i = 0; i < uploadRoundInfoArray.length(); i++) {
                            // Each element is turned back into text and parsed again, so a
                            // non-object entry throws and discards the whole reply, not just that
                            // entry.
                            JSONObject uploadJson = new JSONObject(uploadRoundInfoArray.get(i).toString());
                            String uploadRoundId = uploadJson.optString("round_id", "");
                            if (!TextUtils.isEmpty(uploadRoundId)) {
                                uploadRoundInfoList.add(uploadRoundId);
                            }
                        }
                    }
                    if (owner.listener != null) {
                        // The id list may be empty; the listener is still called with the current
                        // round.
                        ReportEventListener listener = (ReportEventListener) owner.listener;
                        listener.onReportEvent(curRoundInfo, uploadRoundInfoList);
                    }
                } else {
                    String errMsg = jsonObject.optString("errmsg", "");
                    owner.notifyError(String.format(" errCode = %d errMsg = %s", errCode, errMsg));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                owner.notifyError("CgiReportEventUpload handleResponse exception :" + e.getMessage());
            }


        } else {
            owner.notifyError("CgiReportEventUpload onResponse body is null");
        }
    }
}
