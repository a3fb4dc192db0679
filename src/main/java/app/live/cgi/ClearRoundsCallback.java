/*
 * Handles the reply to the clear-rounds request and uses only the errcode in the envelope. Zero
 * calls the listener's onSuccess. A transport error, an absent or empty body, a nonzero code or
 * JSON that fails to parse each go to the owner's notifyError. Each of these messages starts with
 * CgiClearRounds.
 */
package app.live.cgi;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ClearRoundsCallback implements Callback {
    public final CgiClearRounds owner;

    public ClearRoundsCallback(CgiClearRounds owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.notifyError("CgiClearRounds onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            // The body can be consumed once; the text read here is both logged and parsed.
            String body = response.body().string();
            Log.d("WXGarvaVex.CgiClearRounds", "Http callback onResponse body = %s", body);

            if (body == null || body.length() <= 0) {
                owner.notifyError("CgiClearRounds onResponse body response is null ");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);
                // Without errcode the default -1 sends the reply down the error path.
                int errCode = jsonObject.optInt("errcode", -1);
                if (errCode == 0) {
                    if (owner.listener != null) {
                        owner.listener.onSuccess();
                    }
                } else {
                    String errMsg = jsonObject.optString("errmsg", "");
                    // Example: errcode 7 with errmsg "none" gives " errCode = 7 errMsg = none".
                    owner.notifyError(String.format(" errCode = %d errMsg = %s", errCode, errMsg));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                owner.notifyError("CgiClearRounds handleResponse exception :" + e.getMessage());
            }
        } else {
            owner.notifyError("CgiClearRounds onResponse body is null");
        }
    }
}
