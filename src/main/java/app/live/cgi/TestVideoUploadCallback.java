/*
 * Turns the OkHttp result of a test video upload report into a success or error call on the
 * reporter's listener. A network failure, a missing or empty body, unparseable JSON or a nonzero
 * errcode each go to notifyError. Only errcode 0 reaches onSuccess. The reporter's listener must
 * be set before the call completes, or every outcome is dropped.
 */
package app.live.cgi;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TestVideoUploadCallback implements Callback {

    private static final String TAG = "WXGarvaVex.CgiReportTestVideoUpload";

    public final TestVideoUploadReporter reporter;

    public TestVideoUploadCallback(TestVideoUploadReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        reporter.notifyError("CgiReportVideoUpload onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            // The body can be read only once, so it is kept in a local string for both logging and
            // parsing.
            String body = response.body().string();
            Log.i(TAG, "Http callback onResponse body = %s", body);
            if (body != null && body.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // A reply without errcode defaults to -1 and is reported as an error, not as
                    // success.
                    int errCode = jsonObject.optInt("errcode", -1);
                    // errcode 为 0 表示上报成功
                    if (errCode == 0) {
                        // The success path calls the listener directly because the reporter only
                        // offers a helper for errors, so the null check is repeated here.
                        VideoUploadReporter.ResultListener listener = reporter.listener;
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        reporter.notifyError(String.format(" errCode = %d errMsg = %s", errCode,
                                jsonObject.optString("errmsg", "")));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    reporter.notifyError("CgiReportTestVideoUpload handleResponse exception :" + e.getMessage());
                }
            } else {
                reporter.notifyError("CgiReportTestVideoUpload onResponse body response is null ");
            }
        } else {
            reporter.notifyError("CgiReportTestVideoUpload onResponse body is null");
        }
    }
}
