/*
 * A plain record of one game_log row, filled from a cursor or by callers and written back by
 * GameLogDbDao.insertOrUpdate.
 */
package app.log.db;

import android.database.Cursor;

public class GameLogInfo {
    public String logTime;
    public String pathDir;
    public int retryTimes;
    public int uploadStatus;
    public String logCosPath;
    public long logSize;

    /**
     * Reads the cursor's current row by column name. getColumnIndexOrThrow throws
     * IllegalArgumentException if any of the six columns is missing, so the query must select all
     * of them, as selectByLogTime does.
     */
    public void loadFromCursor(Cursor cursor) {
        if (cursor.getColumnNames() == null) {
            return;
        }
        logTime = cursor.getString(cursor.getColumnIndexOrThrow("logTime"));
        pathDir = cursor.getString(cursor.getColumnIndexOrThrow("pathDir"));
        retryTimes = cursor.getInt(cursor.getColumnIndexOrThrow("retryTimes"));
        uploadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("uploadStatus"));
        logCosPath = cursor.getString(cursor.getColumnIndexOrThrow("logCosPath"));
        logSize = cursor.getLong(cursor.getColumnIndexOrThrow("logSize"));
    }

    @Override
    public String toString() {
        // Builds the text used in the DAO's log messages.
        return "GameLogInfo{" +
                "logTime='" + logTime + '\'' +
                ", pathDir='" + pathDir + '\'' +
                ", retryTimes=" + retryTimes + '\'' +
                ", uploadStatus=" + uploadStatus + '\'' +
                ", logCosPath=" + logCosPath + '\'' +
                ", logSize='" + logSize + '\'' +
                '}';
    }
}
