/*
 * Receives the result of the auto-test video report that VideoUploadCallback sends. Success sends
 * stat type 8 and deletes the round. Failure sends stat type 5 with code 1 and the message, and
 * leaves the record in the database.
 */
package app.garvavex.awesome;

import com.tencent.mars.ilink.xlog.Log;

import app.live.cgi.VideoUploadReporter;

public class TestVideoReportCallback implements VideoUploadReporter.ResultListener {
    public final AwesomeRecordManager manager;
    public final String roundId;

    public TestVideoReportCallback(AwesomeRecordManager manager, String roundId) {
        this.manager = manager;
        this.roundId = roundId;
    }

    @Override
    public void onSuccess() {
        Log.i("WXGarvaVex.AwesomeRecordManager", "CgiReportTestVideoUpload Success delete local file and db ");
        LiveUtils.reportData(8, 0, "", roundId, "");
        // 测试视频上报成功, 删除本地文件和数据库记录
        manager.deleteRecordById(roundId);
    }

    @Override
    public void onError(String msg) {
        Log.e("WXGarvaVex.AwesomeRecordManager", "CgiReportTestVideoUpload onFailed " + msg);
        LiveUtils.reportData(5, 1, msg, roundId, "");
    }
}
