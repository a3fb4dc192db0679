package app.live.cgi;

import app.garvavex.awesome.RoundStatusQuery.RecordListener;

import com.tencent.mars.ilink.xlog.Log;

public class CgiGetRoundStatus {

    public RoundStatusListener listener;

    public interface RoundStatusListener {
    }

    /**
     * Logs only when a listener is set, and that listener must be a RecordListener or the cast
     * throws.
     */
    public final void logError(String err) {
        if (listener != null) {
            RecordListener recordListener = (RecordListener) listener;
            Log.e("WXGarvaVex.AwesomeRecordManager", "CgiGetRoundStatus " + err);
        }

    }
}
