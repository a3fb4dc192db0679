/*
 * Holds the listener that RoundStatusCallback gives the parsed round list to. Its interface has
 * only onSuccess, so errors are written to the log by logError instead.
 */
package app.live.cgi;

import app.live.model.RoundInfo;

import com.tencent.mars.ilink.xlog.Log;

import java.util.List;

public class CgiGetRoundStatus {

    public RoundStatusListener listener;

    public interface RoundStatusListener {
        void onSuccess(List<RoundInfo> roundInfoList);
    }

    /**
     * Logs only when a listener is set.
     */
    public final void logError(String err) {
        if (listener != null) {
            Log.e("WXGarvaVex.AwesomeRecordManager", "CgiGetRoundStatus " + err);
        }

    }
}
