/*
 * Stores one game_log row per logTime string through GameDbHelper and offers insert-or-update,
 * delete and lookup by that key. Every public method is synchronized on the single instance, so
 * the count-then-write in insertOrUpdate is never interleaved with other calls through this DAO.
 * Each method calls helper.release() after its database work. Query failures are logged and
 * treated as zero rows or no result, but delete does not catch exceptions.
 */
package app.log.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tencent.mars.ilink.xlog.Log;

import app.live.db.GameDbHelper;

public class GameLogDbDao {
    public final GameDbHelper helper;

    public volatile static GameLogDbDao instance;

    public GameLogDbDao(Context context) {
        this.helper = GameDbHelper.getInstance(context);
    }

    /**
     * Uses double-checked locking on a volatile field; the application context is passed on so the
     * singleton does not hold an activity.
     */
    public static GameLogDbDao getInstance(Context context) {
        if (instance == null) {
            synchronized (GameLogDbDao.class) {
                if (instance == null) {
                    instance = new GameLogDbDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public synchronized boolean insertOrUpdate(GameLogInfo gameLogInfo) {
        ContentValues cv = new ContentValues();
        cv.put("logTime", gameLogInfo.logTime);
        cv.put("pathDir", gameLogInfo.pathDir);
        cv.put("retryTimes", gameLogInfo.retryTimes);
        cv.put("uploadStatus", gameLogInfo.uploadStatus);
        cv.put("logCosPath", gameLogInfo.logCosPath);
        cv.put("logSize", gameLogInfo.logSize);

        long rowId = 0;

        // Counting rows with the same logTime decides between update and insert, which makes
        // logTime act as the row key.
        String countSql = String.format("select count(*) from %s where %s=?",
                "game_log", "logTime");
        String[] selectionArgs = new String[]{gameLogInfo.logTime};
        long count = 0;
        Cursor cursor = null;
        try {
            cursor = helper.openDatabase().rawQuery(
                    countSql, selectionArgs);
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception ex) {
            Log.e("WXGarvaVex.GameLogDbDao", "count %s", ex.getMessage());
            // A failed count falls back to an insert, so the row is still written.
            count = 0;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        Log.d("WXGarvaVex.GameLogDbDao", "all db count = %d", count);
        String operationTag = "update";

        // rowId holds the number of affected rows after an update and the new row id after an
        // insert (-1 on failure). Either way, result > 0 means a row was written.
        if (count > 0) {
            rowId = helper.openDatabase().update("game_log", cv,
                    "logTime = ?",
                    new String[]{gameLogInfo.logTime});
        } else {
            rowId = helper.openDatabase().insert("game_log", null, cv);
            operationTag = "insert";
        }

        Log.d("WXGarvaVex.GameLogDbDao", operationTag);
        helper.release();
        boolean result = rowId > 0;

        if (result) {
            Log.d("WXGarvaVex.GameLogDbDao", "insertOrUpdate rowId = %d gameRecordInfo = %s", rowId, gameLogInfo.toString());
        } else {
            Log.e("WXGarvaVex.GameLogDbDao", "insertOrUpdate failed", rowId, gameLogInfo.toString());

        }

        return result;
    }

    public synchronized boolean deleteByLogTime(String logTime) {
        String whereClause = "logTime = ?";
        String[] whereArgs = {logTime};
        int deletedRows = helper.openDatabase().delete("game_log", whereClause, whereArgs);
        helper.release();
        // Returns true only if a row matched; exceptions from delete propagate to the caller.
        boolean result = deletedRows > 0;
        Log.d("WXGarvaVex.GameLogDbDao", "deleteByLogTime deletedRowId = %d logTime = %s", deletedRows, logTime);
        return result;
    }

    public synchronized GameLogInfo selectByLogTime(String logTime) {
        String[] columns = {"logTime", "pathDir", "retryTimes", "uploadStatus", "logCosPath", "logSize"};
        String selection = "logTime = ?";
        String[] selectionArgs = {logTime};
        Cursor cursor = null;
        GameLogInfo gameLogInfo = null;

        try {
            cursor = helper.openDatabase().query("game_log", columns, selection, selectionArgs,
                    null, null, null);
            // Only the first matching row is read. The result is null when nothing matches or the
            // query throws, and release runs in finally so it happens on both paths.
            if (null != cursor && cursor.moveToFirst()) {
                gameLogInfo = new GameLogInfo();
                gameLogInfo.loadFromCursor(cursor);
            }
        } catch (Exception ex) {
            Log.e("WXGarvaVex.GameLogDbDao", "selectByLogTime %s", ex.getMessage());
        } finally {
            if (null != cursor) {
                cursor.close();
            }
            helper.release();
        }

        Log.d("WXGarvaVex.GameLogDbDao", "selectByLogTime logTime = %s  GameLogInfo = %s", logTime, gameLogInfo == null ? "null" : gameLogInfo.toString());
        return gameLogInfo;
    }
}
