/*
 * Carries one status change for a round. When run, it hands status, score, round id and cos URL to
 * AwesomeRecordManager.handleNextStatus with the flag set to false, whereas the server-status
 * reply in LocalVideoChecker passes true.
 */
package app.garvavex.awesome;

public class ReportTask implements Runnable {
    public final AwesomeRecordManager manager;
    public final int status;
    public final int score;
    public final String roundId;
    public final String cosUrl;

    public ReportTask(AwesomeRecordManager manager, int status, int score, String roundId, String cosUrl) {
        this.manager = manager;
        this.status = status;
        this.score = score;
        this.roundId = roundId;
        this.cosUrl = cosUrl;
    }

    @Override
    public void run() {
        AwesomeRecordManager.handleNextStatus(manager, status, score, roundId, cosUrl, false);
    }
}
