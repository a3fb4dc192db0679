/*
 * Parses a game-user JSON string into fields, and toJson writes a subset of them back out under
 * snake_case keys.
 */
package app.live.model;

import com.tencent.mars.ilink.xlog.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class WxGameUserInfo {

    public String openid;
    public String gameUserId;
    public String appid;
    public String accessToken;
    public String roleId;
    public long partitionId;
    public long areaId;

    public WxGameUserInfo(String res) {
        try {
            JSONObject obj = new JSONObject(res);
            openid = obj.optString("openid");
            gameUserId = obj.optString("game_user_id");
            appid = obj.optString("appid");
            // Both access_token and accessToken are accepted; if both are present, accessToken is
            // read second and wins.
            if (obj.has("access_token")) {
                accessToken = obj.optString("access_token");
            }
            if (obj.has("accessToken")) {
                accessToken = obj.optString("accessToken");
            }
            roleId = obj.optString("role_id");
            obj.optLong("plat_id");
            areaId = obj.optLong("area_id");
            partitionId = obj.optLong("partition_id");
        } catch (JSONException e) {
            // Only the JSONObject constructor can throw here, so invalid JSON is logged rather
            // than thrown and leaves every field null or 0.
            e.printStackTrace();
            Log.e("WXGarvaVex.WxGameUserInfo", "create WxGameUserInfo error = " + e.getMessage());
        }
    }

    /**
     * Writes the ids, area and partition. accessToken is not included, and plat_id is written as 1
     * regardless of the input.
     */
    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("openid", openid);
            o.put("game_user_id", gameUserId);
            o.put("appid", appid);
            o.put("plat_id", 1);
            o.put("area_id", areaId);
            o.put("partition_id", partitionId);
            o.put("role_id", roleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
