/*
 * Process-wide singleton for reading and writing the game_record table, keyed by roundId. Every
 * method is synchronized on the instance and opens the database through the shared GameDbHelper,
 * then calls release() when done. Reads turn rows into GameRecordInfo through readFromCursor.
 * Writes build ContentValues from its fields, with the video list stored as a JSON string column.
 * insertOrUpdate acts as an upsert: it counts the rows for the roundId first, then updates or
 * inserts.
 */
package app.live.sdk.core.game.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.live.db.GameDbHelper;

import com.tencent.mars.ilink.xlog.Log;

import java.util.ArrayList;
import java.util.List;

public class GameRecordDbDao {

    private static final String TAG = "WXGarvaVex.GameRecordDbDao";

    /**
     * volatile lets the unsynchronized first check in getInstance see a fully constructed
     * instance.
     */
    public static volatile GameRecordDbDao instance;
    public final GameDbHelper dbHelper;

    public GameRecordDbDao(Context context) {
        dbHelper = GameDbHelper.getInstance(context);
    }

    public static GameRecordDbDao getInstance(Context context) {
        if (instance == null) {
            synchronized (GameRecordDbDao.class) {
                if (instance == null) {
                    // The application context is used so the singleton does not retain a
                    // short-lived caller context.
                    instance = new GameRecordDbDao(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns all rows oldest first by start time. A database error is logged and gives an empty
     * or partial list, never null.
     */
    public synchronized List<GameRecordInfo> queryAll() {
        List<GameRecordInfo> gameRecordInfoList = new ArrayList<>();
        Cursor cursor = null;
        try {
            String[] projections = new String[]
                    {"roundId", "pathDir", "flowStatus", "score", "startRecordTimeUs", "eventCosPath", "gameVideoModels", "allVideoSize", "autoTest"};
            cursor = dbHelper.openDatabase().query("game_record", projections, null, null, null, null, "startRecordTimeUs ASC");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    GameRecordInfo gameRecordInfo = new GameRecordInfo();
                    gameRecordInfo.readFromCursor(cursor);

                    gameRecordInfoList.add(gameRecordInfo);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e(TAG, "queryAll %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            // Done in finally so the helper is released even when the query throws.
            dbHelper.release();
        }

        Log.d(TAG, "queryAll gameRecordInfoList size = %d", gameRecordInfoList.size());
        return gameRecordInfoList;
    }

    /**
     * Returns true when at least one row was removed. There is no try block, so a database
     * exception reaches the caller.
     */
    public synchronized boolean deleteByRoundId(String roundId) {

        String whereClause = "roundId = ?";
        String[] whereArgs = new String[]{roundId};

        int deletedRows = dbHelper.openDatabase().delete("game_record", whereClause, whereArgs);

        dbHelper.release();

        boolean deleteSuccess = deletedRows > 0;
        Log.d(TAG, "deleteByRoundId deletedRowId = %d roundId = %s", deletedRows, roundId);
        return deleteSuccess;
    }

    /**
     * 更新record状态
     *
     * @param roundId：roundID
     * @param flowStatus：状态
     * @return ： 更新是否成功
     */
    public synchronized boolean updateStatus(String roundId, int flowStatus) {

        ContentValues cv = new ContentValues();
        cv.put("flowStatus", flowStatus);

        String whereClause = "roundId = ?";
        String[] whereArgs = new String[]{roundId};

        // update returns the number of affected rows, not a row id, so 0 means no record had this
        // roundId.
        long rowId = dbHelper.openDatabase().update("game_record", cv, whereClause, whereArgs);

        dbHelper.release();
        boolean updateSuccess = rowId > 0;
        Log.i(TAG, "updateStatus roundId = %s  status = %d updateSuccess = %b", roundId, flowStatus, updateSuccess);

        return updateSuccess;
    }

    /**
     * 更新record状态和分数
     *
     * @param roundId：roundID
     * @param flowStatus：状态
     * @param score:分数
     * @return ： 更新是否成功
     */
    public synchronized boolean updateStatusAndScore(String roundId, int flowStatus, int score) {

        ContentValues cv = new ContentValues();
        cv.put("flowStatus", flowStatus);
        cv.put("score", score);

        String whereClause = "roundId = ?";
        String[] whereArgs = new String[]{roundId};

        // As in updateStatus, the result counts matched rows. An unknown roundId gives false and
        // writes nothing.
        long rowId = dbHelper.openDatabase().update("game_record", cv, whereClause, whereArgs);

        dbHelper.release();
        boolean updateSuccess = rowId > 0;
        Log.i(TAG, "updateStatus roundId = %s  FlowStatus = %d , score = %d , updateSuccess = %b", roundId, flowStatus, score, updateSuccess);

        return updateSuccess;
    }

    /**
     * Returns the first row matching roundId, or null when none matches or the query fails.
     */
    public synchronized GameRecordInfo selectByRoundId(String roundId) {
        Cursor cursor = null;
        GameRecordInfo gameRecordInfo = null;
        try {
            String[] projections = new String[]
                    {"roundId", "pathDir", "flowStatus", "score", "startRecordTimeUs", "eventCosPath", "gameVideoModels", "allVideoSize", "autoTest"};

            String selectionClause = "roundId = ?";
            String[] selectionArgs = new String[]{roundId};

            cursor = dbHelper.openDatabase().query("game_record", projections, selectionClause, selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                gameRecordInfo = new GameRecordInfo();
                gameRecordInfo.readFromCursor(cursor);
            }
        } catch (Exception e) {
            Log.e(TAG, "selectByRoundId %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            dbHelper.release();
        }

        Log.d(TAG, "selectByRoundId roundId = %s  GameRecordInfo = %s", roundId, gameRecordInfo == null ? "null" : gameRecordInfo.toString());
        return gameRecordInfo;

    }

    /**
     * rowId holds the affected-row count after an update or the new row id after an insert (-1 on
     * failure), so rowId > 0 means success in both branches.
     */
    public synchronized boolean insertOrUpdate(GameRecordInfo gameRecordInfo) {
        long rowId = 0;
        ContentValues cv = new ContentValues();
        cv.put("roundId", gameRecordInfo.roundId);
        cv.put("pathDir", gameRecordInfo.pathDir);
        cv.put("flowStatus", gameRecordInfo.flowStatus);
        cv.put("score", gameRecordInfo.score);
        // The millisecond field goes into the column named startRecordTimeUs. readFromCursor reads
        // it back into the same field, so the value round-trips unchanged.
        cv.put("startRecordTimeUs", gameRecordInfo.startRecordTimeMs);
        cv.put("allVideoSize", gameRecordInfo.allVideoSize);
        cv.put("eventCosPath", gameRecordInfo.eventCosPath);
        // A null or empty list is stored as "", which readFromCursor treats as having no video
        // models.
        cv.put("gameVideoModels", gameRecordInfo.serializeGameVideoModels());
        // Stored as 1 or 0 because the column holds an integer. On reading, only 1 maps back to
        // true.
        cv.put("autoTest", gameRecordInfo.autoTest ? 1 : 0);

        long count = 0;
        Cursor cursor = null;
        try {
            String sqlStr = "select count(*) from %s where %s=?";
            String sql = String.format(sqlStr, "game_record", "roundId");
            cursor = dbHelper.openDatabase().rawQuery(sql, new String[]{gameRecordInfo.roundId});
            if (null != cursor && cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "count %s", e.getMessage());
            // If the count query fails, the record is treated as absent and the code falls through
            // to an insert.
            count = 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(TAG, "all db count = %d", count);
        boolean recordExist = count > 0;
        // The update is keyed by the same roundId that was counted, so it replaces every column of
        // that record, including the serialized video list.
        if (recordExist) {
            String whereClause = "roundId = ?";
            String[] whereArgs = new String[]{gameRecordInfo.roundId};
            rowId = dbHelper.openDatabase().update("game_record", cv, whereClause, whereArgs);
            Log.d(TAG, "update");
        } else {
            rowId = dbHelper.openDatabase().insert("game_record", null, cv);
            Log.d(TAG, "insert");
        }
        dbHelper.release();

        boolean result = rowId > 0;
        if (result) {
            Log.d(TAG, "insertOrUpdate rowId = %d gameRecordInfo = %s", rowId, gameRecordInfo.toString());
        } else {
            Log.e(TAG, "insertOrUpdate failed", rowId, gameRecordInfo.toString());
        }
        return result;
    }

}
