/*
 * On success the round's row is read again. Only if it still exists is reportEventUpload called
 * with the stored start time, and the retry count for the round is then set to 1. A missing row or
 * an error does nothing.
 */
package app.garvavex.awesome;

import app.live.cgi.CgiChangeStatus;
import app.live.sdk.core.game.record.GameRecordInfo;

/**
 * 状态变更成功后重新上报事件, 并记录重试次数
 */
public class RoundCheckCallback implements CgiChangeStatus.ChangeStatusListener {
    public final AwesomeRecordManager manager;
    public final String roundId;
    public final String cosUrl;

    public RoundCheckCallback(AwesomeRecordManager manager,String roundId, String cosUrl) {
        this.manager = manager;
        this.roundId = roundId;
        this.cosUrl = cosUrl;
    }

    @Override
    public void onSuccess() {
        GameRecordInfo recordInfo = manager.recordDb.selectByRoundId(roundId);
        if (recordInfo != null) {
            manager.reportEventUpload(roundId, cosUrl, recordInfo.startRecordTimeMs);
            manager.retryCounts.put(roundId, 1);
        }
    }

    @Override
    public void onError(String msg) {
    }
}
