/*
 * Value object for one round: its id, status and score. Server replies fill it, and toJson writes
 * it back under the same round_id, round_status and event_score keys.
 */
package app.live.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RoundInfo {

    public String roundId;
    public int roundStatus = 1;
    public int eventScore;

    /**
     * This two-argument form leaves eventScore at 0.
     */
    public RoundInfo(String id, int status) {
        roundId = id;
        roundStatus = status;
    }

    public RoundInfo(String id, int status, int score) {
        roundId = id;
        roundStatus = status;
        eventScore = score;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("round_id", roundId);
            o.put("round_status", roundStatus);
            o.put("event_score", eventScore);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o;
    }
}
