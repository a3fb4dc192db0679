/*
 * Logs report failures. logError casts the listener to ReportOperation and writes the error with
 * that operation's opId, errorCode and reportErrMsg. Without a listener, nothing is logged.
 */
package app.live.cgi;

import app.garvavex.awesome.LiveUtils.ReportOperation;

import com.tencent.mars.ilink.xlog.Log;

public class AwesomeReportUtil {

    public ReportListener listener;

    public interface ReportListener {
    }

    public final void logError(String err) {
        if (listener != null) {
            ReportOperation op = (ReportOperation) listener;
            Log.e(
                    "WXGarvaVex.AwesomeReportUtil", "errMsg : %s, opId: %d , errorCode %d , reportErrMsg: %s", err, op.opId, op.errorCode,
                    op.reportErrMsg);
        }
    }
}
