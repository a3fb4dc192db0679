/*
 * Runs a round's saving step: it holds a manager, a record and a round id given at construction,
 * writes the record back through the manager's recordDb when run, and then sends one report for
 * that round id.
 */
package app.garvavex.awesome;

import app.live.sdk.core.game.record.GameRecordInfo;

/**
 * 写回录制记录并上报
 */
public class RecordSaveTask implements Runnable {
    /**
     * All three are final and set only in the constructor, so run always saves and reports the
     * values given at construction.
     */
    public final AwesomeRecordManager manager;
    public final GameRecordInfo recordInfo;
    public final String roundId;

    public RecordSaveTask(AwesomeRecordManager manager, GameRecordInfo recordInfo, String roundId) {
        this.manager = manager;
        this.recordInfo = recordInfo;
        this.roundId = roundId;
    }

    @Override
    public void run() {
        // The record is written back with insertOrUpdate, and stat type 6 is reported afterwards.
        manager.recordDb.insertOrUpdate(recordInfo);
        LiveUtils.reportData(6, 0, "", roundId, "");
    }
}
