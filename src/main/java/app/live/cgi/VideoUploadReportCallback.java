/*
 * Turns the reply to a video-upload report request into exactly one outcome. A network failure, a
 * missing or empty body, a body that is not JSON, or a non-zero errcode each go to
 * reporter.notifyError. errcode 0 calls the reporter's listener if one is set. Success is decided
 * by the body's errcode alone, whatever the HTTP status.
 */
package app.live.cgi;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 事件上报请求回调
 */
public class VideoUploadReportCallback implements Callback {

    /**
     * Same response handling as the test upload callback. Only errcode 0 is success, and
     * everything else reaches reporter.notifyError.
     */
    private static final String TAG = "WXGarvaVex.CgiReportVideoUpload";

    /**
     * Receives every outcome; its listener field is read at the moment of success.
     */
    public final VideoUploadReporter reporter;

    public VideoUploadReportCallback(VideoUploadReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Reached when no HTTP response came back, such as a connection error, timeout or
        // cancellation.
        reporter.notifyError("CgiReportVideoUpload onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            // The body can be read only once, so it is kept in a local for both the log and the
            // parse.
            String body = response.body().string();
            // The body is logged before parsing, so the raw reply is on record even when it fails
            // to parse.
            Log.i(TAG, "Http callback onResponse body = %s", body);

            // An empty body arrives here as an empty string and takes the else branch below.
            if (body != null && body.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(body);
                    // A JSON body without errcode gives -1 and is reported as an error.
                    int errCode = jsonObject.optInt("errcode", -1);
                    // errcode 为 0 表示上报成功
                    if (errCode == 0) {
                        // The listener is read once, so the null check and the call use the same
                        // reference.
                        VideoUploadReporter.ResultListener listener = reporter.listener;
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    } else {
                        // For {"errcode":5,"errmsg":"bad"} this reports " errCode = 5 errMsg =
                        // bad"; a missing errmsg leaves the text after "errMsg =" empty.
                        reporter.notifyError(String.format(" errCode = %d errMsg = %s", errCode,
                                jsonObject.optString("errmsg", "")));
                    }
                } catch (JSONException e) {
                    // A non-empty body that is not a JSON object ends up here, not in the errcode
                    // branch.
                    e.printStackTrace();
                    reporter.notifyError("CgiReportEventUpload handleResponse exception :" + e.getMessage());
                }
            } else {
                reporter.notifyError("CgiReportEventUpload onResponse body response is null ");
            }
        } else {
            reporter.notifyError("CgiReportEventUpload onResponse body is null");
        }

    }
}
