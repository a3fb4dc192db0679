/*
 * In-memory form of one game_record row, plus conversion between that row and its list of
 * per-video upload models. readFromCursor needs a cursor holding all nine columns that
 * GameRecordDbDao projects, and parses the gameVideoModels JSON text into GameVideoInfoModel
 * objects. serializeGameVideoModels writes the same JSON keys back, so the two methods must change
 * together. toString includes the serialized list.
 */
package app.live.sdk.core.game.record;

import app.garvavex.awesome.LiveUtils;

import android.database.Cursor;
import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRecordInfo {
    private static final String TAG = "WXgamelive.GameRecordInfo";

    public String roundId;
    public String pathDir;
    public int flowStatus;
    public int score;
    public long startRecordTimeMs;
    public long allVideoSize;

    public String eventCosPath;

    public boolean autoTest;
    /**
     * Stays null when the row's JSON column is empty. It is set to a new list only when there is
     * text to parse.
     */
    public List<GameVideoInfoModel> gameVideoModels;


    public void readFromCursor(Cursor c) {
        // Each column lookup below throws IllegalArgumentException if the cursor's projection
        // lacks that column.
        if (c.getColumnNames() == null) {
            return;
        }

        roundId = c.getString(c.getColumnIndexOrThrow("roundId"));
        pathDir = c.getString(c.getColumnIndexOrThrow("pathDir"));
        flowStatus = c.getInt(c.getColumnIndexOrThrow("flowStatus"));
        score = c.getInt(c.getColumnIndexOrThrow("score"));
        startRecordTimeMs = c.getLong(c.getColumnIndexOrThrow("startRecordTimeUs"));
        eventCosPath = c.getString(c.getColumnIndexOrThrow("eventCosPath"));
        allVideoSize = c.getLong(c.getColumnIndexOrThrow("allVideoSize"));
        // Any stored value other than exactly 1, including 0 or NULL read as 0, gives false.
        autoTest = c.getInt(c.getColumnIndexOrThrow("autoTest")) == 1;

        String videoInfo = c.getString(c.getColumnIndexOrThrow("gameVideoModels"));
        // An empty or null column returns early and leaves gameVideoModels as it was, which is
        // null on a fresh object.
        if (TextUtils.isEmpty(videoInfo)) {
            return;
        }
        // The list is created before parsing, so malformed JSON leaves it holding the entries
        // parsed before the error.
        gameVideoModels = new ArrayList<>();

        try {
            JSONArray videoArray = new JSONArray(videoInfo);
            if (videoArray.length() > 0) {
                for (int i = 0; i < videoArray.length(); i++) {
                    JSONObject vJson = videoArray.getJSONObject(i);
                    GameVideoInfoModel gameVideoModel = new GameVideoInfoModel();
                    if (vJson != null) {
                        gameVideoModel.roundId = vJson.optString("roundId");
                        // The JSON key is "filepath" while the field is localFilePath. Missing
                        // keys give "" for strings and 0 for numbers.
                        gameVideoModel.localFilePath = vJson.optString("filepath");
                        gameVideoModel.cosPath = vJson.optString("cosPath");
                        gameVideoModel.retryCnt = vJson.optInt("retryCnt");
                        gameVideoModel.uploadState = vJson.optInt("uploadState");
                        gameVideoModel.resumeData = vJson.optLong("resumeData");
                    }
                    gameVideoModels.add(gameVideoModel);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "convertFromCursor error " + e.getMessage());
        }

    }

    public String serializeGameVideoModels() {
        // A null or empty list serializes to "", not "[]", matching the empty check in
        // readFromCursor.
        if (LiveUtils.isListEmpty(gameVideoModels)) {
            return "";
        }
        JSONArray jsonArray = new JSONArray();
        for (GameVideoInfoModel gameVideoInfoModel : gameVideoModels) {
            JSONObject videoJson = new JSONObject();
            try {
                videoJson.put("roundId", gameVideoInfoModel.roundId);
                videoJson.put("filepath", gameVideoInfoModel.localFilePath);
                videoJson.put("cosPath", gameVideoInfoModel.cosPath);
                videoJson.put("retryCnt", gameVideoInfoModel.retryCnt);
                videoJson.put("uploadState", gameVideoInfoModel.uploadState);
                videoJson.put("resumeData", gameVideoInfoModel.resumeData);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("WXGarvaVex.GameVideoInfoModel", e.getMessage());
            }
            jsonArray.put(videoJson);
        }

        return jsonArray.toString();

    }

    @Override
    public String toString() {
        // flowStatus is printed under the label eventStatus.
        return "GameRecordInfo{" +
                "roundId='" + roundId + '\'' +
                ", pathDir='" + pathDir + '\'' +
                ", eventStatus=" + flowStatus +
                ", score=" + score +
                ", startRecordTimeMs=" + startRecordTimeMs +
                ", eventCosPath='" + eventCosPath + '\'' +
                ", gameVideoInfoList='" + serializeGameVideoModels() + '\'' +
                ", allVideoSize='" + allVideoSize + '\'' +
                ", isAutoTest='" + autoTest + '\'' +
                '}';
    }
}
