/*
 * Keeps one SQLite helper for the "wx_game" database at schema version 3 and shares a single
 * writable connection among callers by reference counting. Each openDatabase call must be paired
 * with a release: the first open obtains the writable database, later opens reuse it, and the
 * release that brings the count back to zero closes it. onCreate builds the game_record and
 * game_log tables on a fresh install, and onUpgrade adds whatever an older schema lacks.
 */
package app.live.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.mars.ilink.xlog.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class GameDbHelper extends SQLiteOpenHelper {
    // 对象的引用计数
    public final AtomicInteger refCount = new AtomicInteger();

    /**
     * Connection handed out by openDatabase; it is reassigned only when the count goes from 0 to
     * 1, so every caller holding a reference between those points shares the same object.
     */
    public SQLiteDatabase database = null;
    /**
     * Volatile so the double-checked lock in getInstance never lets another thread see a
     * half-built helper.
     */
    public volatile static GameDbHelper instance;

    public GameDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
    }

    /**
     * Only the context passed on the very first call is kept; contexts passed on later calls are
     * ignored once the instance exists.
     */
    public static GameDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (GameDbHelper.class) {
                if (instance == null) {
                    instance = new GameDbHelper(context, "wx_game", null, 3);
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized with openDatabase, so a decrement and the close it may trigger cannot
     * interleave with an open. For example, two opens followed by two releases move the count 2→1,
     * which keeps the database open, and then 1→0, which closes it.
     */
    public synchronized void release() {
        // 引用计数减1
        if (refCount.decrementAndGet() == 0) {
            // 最后一次，关闭数据库
            database.close();
        }
    }

    /**
     * The count goes 0→1 only on the first open after a full release, and only then is
     * getWritableDatabase called; every other open just returns the current connection.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (refCount.incrementAndGet() == 1) {
            // 第一次创建
            database = getWritableDatabase();
        }
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) { // 创建对应的数据表
        // "%1s" through "%10s" are minimum-width specifiers, not positional ones, so the arguments
        // fill in order. Only "%10s" pads: "autoTest" has 8 characters and becomes "  autoTest",
        // which SQL tolerates. roundId is the text primary key.
        String createGameRecordSql = String.format("create table %1s("
                        + "%2s text primary key not null,"
                        + "%3s text,"
                        + "%4s integer,"
                        + "%5s integer,"
                        + "%6s integer,"
                        + "%7s text,"
                        + "%8s text,"
                        + "%9s integer,"
                        + "%10s integer)",
                "game_record", "roundId",
                "pathDir", "flowStatus",
                "score", "startRecordTimeUs",
                "eventCosPath", "gameVideoModels",
                "allVideoSize", "autoTest");
        Log.i("WXGarvaVex.WxGameDBHelper", "create Database-------createGameRecordSql------>" + createGameRecordSql);
        sqLiteDatabase.execSQL(createGameRecordSql);
        // game_log is keyed by the text column logTime, and each insert needs a distinct value.
        String createGameLogSql = String.format("create table %1s("
                        + "%2s text primary key not null,"
                        + "%3s text,"
                        + "%4s integer,"
                        + "%5s integer,"
                        + "%6s text,"
                        + "%7s integer)",
                "game_log", "logTime",
                "pathDir", "retryTimes",
                "uploadStatus", "logCosPath",
                "logSize");
        Log.i("WXGarvaVex.WxGameDBHelper", "create Database------createGameLogSql------->" + createGameLogSql);
        sqLiteDatabase.execSQL(createGameLogSql);
    }

    /**
     * Steps are chosen by oldVersion. From 1, both run: autoTest is added to game_record and then
     * game_log is created. From 2, only autoTest is added. Fresh installs go through onCreate,
     * which already has both.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // 升级情况
        if (oldVersion < 3) {
            String gameRecord = String.format("alter table %1s add %2s integer", "game_record", "autoTest");
            sqLiteDatabase.execSQL(gameRecord);
            Log.i("WXGarvaVex.WxGameDBHelper", "update Database------------->" + gameRecord);
        }
        if (oldVersion < 2) {
            String createGameLogSql = String.format("create table %1s("
                            + "%2s text primary key not null,"
                            + "%3s text,"
                            + "%4s integer,"
                            + "%5s integer,"
                            + "%6s text,"
                            + "%7s integer)",
                    "game_log", "logTime",
                    "pathDir", "retryTimes",
                    "uploadStatus", "logCosPath",
                    "logSize");
            Log.i("WXGarvaVex.WxGameDBHelper", "update Database------------->" + createGameLogSql);
            sqLiteDatabase.execSQL(createGameLogSql);
        }
        Log.i("WXGarvaVex.WxGameDBHelper", "update Database------------->oldVersion = " + oldVersion);
    }
}
