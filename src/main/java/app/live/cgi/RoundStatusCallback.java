/*
 * Parses the round-status reply into RoundInfo objects for the CgiGetRoundStatus listener. The
 * reply must hold a data object with a non-empty round_info array. Entries without a round id or a
 * status are skipped, and every failure, an empty array included, is only logged.
 */
package app.live.cgi;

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

/**
 * Results go only to the RoundStatusListener, and every failure is only logged through owner.logError.
 */
public class RoundStatusCallback implements Callback {
    public final CgiGetRoundStatus owner;

    public RoundStatusCallback(CgiGetRoundStatus owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.logError("onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            // string() consumes the body, so the text is read once and reused.
            String body = response.body().string();
            Log.d("WXGarvaVex.CgiGetRoundStatus", "Http callback onResponse body = %s", body);

            if (body == null || body.length() <= 0) {
                owner.logError("onResponse body response is null ");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);
                int errCode = jsonObject.optInt("errcode", -1);
                if (errCode == 0) {
                    // data may arrive nested or as a string; its text is parsed again, and a
                    // missing data makes the parser throw into the catch.
                    String dataStr = jsonObject.optString("data", "");
                    JSONObject roundListJson = new JSONObject(dataStr);
                    String roundInfos = roundListJson.optString("round_info");
                    // A missing round_info gives "", which JSONArray rejects, so the reply is
                    // logged as an error.
                    JSONArray roundInfoArray = new JSONArray(roundInfos);
                    // An empty array is logged and the listener is not called. A non-empty array
                    // whose entries are all filtered out still delivers an empty list.
                    if (roundInfoArray.length() > 0) {
                        ArrayList<RoundInfo> roundInfoList = new ArrayList<>();
                        for (int i = 0; i < roundInfoArray.length(); i++) {
                            // getJSONObject throws for a non-object entry, which discards every
                            // round in the reply.
                            JSONObject roundInfo = roundInfoArray.getJSONObject(i);
                            String roundId = roundInfo.optString("round_id");
                            int roundStatus = roundInfo.optInt("round_status", -1);
                            int eventScore = roundInfo.optInt("event_score", -1);
                            // Example: {"round_id":"r1","round_status":2} is kept with score -1;
                            // {"round_id":"r2"} is dropped because its status defaults to -1.
                            if (!TextUtils.isEmpty(roundId) && roundStatus != -1) {
                                RoundInfo model = new RoundInfo(roundId, roundStatus, eventScore);
                                roundInfoList.add(model);
                            }
                        }
                        if (owner.listener != null) {
                            owner.listener.onSuccess(roundInfoList);
                        }
                    } else {
                        owner.logError("round_info_list is empty");
                    }
                } else {
                    String errMsg = jsonObject.optString("errmsg", "");
                    owner.logError(String.format(" errCode = %d errMsg = %s", errCode, errMsg));
                }

            } catch (JSONException e) {
                e.printStackTrace();
                owner.logError("handleResponse exception :" + e.getMessage());
            }
        } else {
            owner.logError("onResponse body is null");
        }
    }
}
