/*
 * Receives the server's reply to the credential request made by CosUploader and turns it into
 * either an upload or an error. A transport failure is reported as code 1; an empty body, a
 * non-zero errcode, malformed JSON or missing credential fields are all reported as code 3. On
 * success the credentials, target path and the original file path, type and content go to
 * uploadToCos, so the COS transfer starts on the HTTP callback thread.
 */
package garvavex.upload;

import android.content.Context;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the upload's original inputs so they survive the asynchronous round trip to the server.
 */
public class UploadCallback implements Callback {
    public final String filePath;
    public final Context context;
    public final int fileType;
    public final String content;
    public final CosUploader uploader;

    public UploadCallback(CosUploader uploader, Context context, String filePath, int fileType, String content) {
        this.uploader = uploader;
        this.context = context;
        this.filePath = filePath;
        this.fileType = fileType;
        this.content = content;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(CosUploader.TAG, "Http callback onFailure ");
        CosUploader.reportToListener(uploader, 1, "Http callback onFailure");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            final String body = response.body().string();
            // the body carries temporary credentials, so it is not logged
            Log.d(CosUploader.TAG, "Http callback onResponse");
            if (body == null || body.length() <= 0) {
                uploader.reportError(3, "Http callback onResponse body  response is null ");
                return;
            }
            try {
                JSONObject object = new JSONObject(body);

                // A missing errcode defaults to -1 and is treated as an error; only an explicit 0
                // continues.
                int errCode = object.optInt("errcode", -1);
                if (errCode != 0) {
                    uploader.reportError(3,
                            String.format(" errCode = %d errMsg = %s", errCode, object.optString("errmsg", "")));
                    return;
                }
                // The data value is parsed again as its own JSON object; if it is missing the
                // empty default fails to parse and ends up as a JSONException with code 3.
                final JSONObject jsonObject = new JSONObject(object.optString("data", ""));
                final String fullPath = jsonObject.optString("fullpath");
                final String secretId = jsonObject.optString("tmp_secret_id");
                final String secretKey = jsonObject.optString("tmp_secret_key");
                final String token = jsonObject.optString("token");
                // A missing expired_time defaults to 0, which the check below rejects.
                final long expiredTime = jsonObject.optLong("expired_time", 0);
                if (fullPath == null || secretId == null || secretKey == null || token == null || expiredTime == 0) {
                    uploader.reportError(3, "param is invalidate data =" + jsonObject);
                    return;
                }
                // Hands off to the COS upload; from here every result comes from the COS listeners
                // in CosUploader.
                uploader.uploadToCos(context, fullPath, secretId, secretKey, token,
                        expiredTime, filePath, fileType, content);
            } catch (JSONException e) {
                e.printStackTrace();
                uploader.reportError(3, "handleResponse JSONException :" + e.getMessage());
            }
        } else {
            CosUploader.reportToListener(uploader, 3, "Http callback onResponse body is null ");
        }
    }
}
