package app.garvavex.awesome;

/**
 * 上报并删除当前待定轮次的记录
 */
public class RoundClearTask implements Runnable{
    public final AwesomeRecordManager manager;
    public final String roundId;

    public RoundClearTask(AwesomeRecordManager manager, String roundId) {
        this.manager = manager;
        this.roundId = roundId;
    }

    @Override
    public void run() {
        // The passed roundId goes in the message position, while the deleted round is
        // manager.pendingRoundId; the two may differ.
        LiveUtils.reportData(7, 0, roundId, manager.pendingRoundId, "");
        manager.deleteRecordById(manager.pendingRoundId);
    }
}
