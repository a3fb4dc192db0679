package app.live.cgi;

import app.garvavex.awesome.AwesomeRecordManager;
import app.garvavex.awesome.AwesomeRecordManager.ReportEventListener;
import app.garvavex.awesome.LiveUtils;
import app.garvavex.awesome.ReportTask;

import com.tencent.mars.ilink.xlog.Log;

public class CgiReportEventUpload {

    public ReportEventUploadListener listener;

    public interface ReportEventUploadListener {
    }

    /**
     * Each error queues ReportTask(manager, 5, 0, roundId, cosUrl) on manager.executor, logs, and
     * calls LiveUtils.reportData. The listener must be a ReportEventListener; without a listener
     * nothing is queued or logged.
     */
    public final void notifyError(String error) {
        if (listener != null) {
            ReportEventListener cgiListener = (ReportEventListener) listener;
            AwesomeRecordManager manager = cgiListener.manager;
            String roundId = cgiListener.roundId;
            String cosUrl = cgiListener.cosUrl;
            manager.executor.execute(new ReportTask(manager, 5, 0, roundId, cosUrl));
            Log.e("WXGarvaVex.AwesomeRecordManager", error);
            LiveUtils.reportData(3, 1, error, cgiListener.roundId, "");
        }
    }
}
