/*
 * Checks the reply to a data report. Errcode 0 needs no action, so success does nothing. Each
 * failure goes to AwesomeReportUtil.logError: a transport error, a bad or empty body, or a nonzero
 * errcode. logError only writes to the log and casts the listener to ReportOperation. Nothing is
 * retried or passed back to a caller.
 */
package app.live.cgi;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DataReportCallback implements Callback {
    public final AwesomeReportUtil owner;

    public DataReportCallback(AwesomeReportUtil owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Logged together with the operation's opId and errorCode, so the failing report can be
        // identified.
        owner.logError("CgiDataReport onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            String body = response.body().string();
            Log.d("WXGarvaVex.CgiDataReport", "Http callback onResponse body = %s", body);

            if (body == null || body.length() <= 0) {
                owner.logError("CgiDataReport onResponse body response is null ");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);
                // A missing errcode counts as -1 and is logged as an error.
                int errCode = jsonObject.optInt("errcode", -1);
                if (errCode == 0) {
                    if (owner.listener != null) {
                        // 上报成功无需额外处理
                    }
                } else {
                    String errMsg = jsonObject.optString("errmsg", "");
                    owner.logError(String.format(" errCode = %d errMsg = %s", errCode, errMsg));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                owner.logError("CgiDataReport handleResponse exception :" + e.getMessage());
            }
        } else {
            owner.logError("CgiDataReport onResponse body is null");
        }
    }
}
