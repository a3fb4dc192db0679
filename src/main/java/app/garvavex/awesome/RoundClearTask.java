package app.garvavex.awesome;

/**
 * 上报并删除当前待定轮次的记录
 */
public class RoundClearTask implements Runnable{
    public final AwesomeRecordManager manager;
    public final String roundId;
    public final String pendingRoundId;

    public RoundClearTask(AwesomeRecordManager manager, String roundId) {
        this.manager = manager;
        this.roundId = roundId;
        pendingRoundId = manager.pendingRoundId;
    }

    @Override
    public void run() {
        // The passed roundId goes in the message position, while the deleted round is the one
        // pending when the task was made (the caller clears manager.pendingRoundId right after).
        LiveUtils.reportData(7, 0, roundId, pendingRoundId, "");
        manager.deleteRecordById(pendingRoundId);
    }
}
