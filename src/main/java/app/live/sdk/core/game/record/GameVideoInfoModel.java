/*
 * Upload bookkeeping for one recorded video of a round. GameRecordInfo writes each field to JSON
 * and reads it back under fixed keys, storing localFilePath as "filepath".
 */
package app.live.sdk.core.game.record;

public class GameVideoInfoModel {


    public String roundId;

    public String localFilePath;

    public String cosPath;

    public int retryCnt;

    public long resumeData;

    /**
     * 上传状态，初始为0
     */
    public int uploadState = 0;

    @Override
    public String toString() {
        return "GameVideoInfoModel{" +
                "roundId='" + roundId + '\'' +
                ", localFilePath='" + localFilePath + '\'' +
                ", cosPath='" + cosPath + '\'' +
                ", retryCnt=" + retryCnt +
                ", uploadState=" + uploadState +
                ", resumeData=" + resumeData +
                '}';
    }
}
