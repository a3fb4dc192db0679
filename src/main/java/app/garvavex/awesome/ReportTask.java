package app.garvavex.awesome;

/**
 * Posts one status change to handleNextStatus from another thread. It passes false as the final
 * flag, while LocalVideoChecker passes true for updates driven by the server.
 */
public class ReportTask implements Runnable {
    public final AwesomeRecordManager manager;
    public final int status;
    public final int source;
    public final String roundId;
    public final String videoPath;

    public ReportTask(AwesomeRecordManager manager, int status, int source, String roundId, String videoPath) {
        this.manager = manager;
        this.status = status;
        this.source = source;
        this.roundId = roundId;
        this.videoPath = videoPath;
    }

    @Override
    public void run() {
        AwesomeRecordManager.handleNextStatus(manager, status, source, roundId, videoPath, false);
    }
}
