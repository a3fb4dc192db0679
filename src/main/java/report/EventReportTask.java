/*
 * Builds a URL-encoded form body with eventid first and msg second, posts it to the server URL and
 * logs the HTTP status. Any failure, including a malformed URL or a network error, is caught and
 * logged under the same tag, and the connection is disconnected in every case.
 */
package report;

import android.util.Log;

import com.ralbelio.gdevice.EventSubmit;
import com.ralbelio.gdevice.HttpUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts one event to EventSubmit's server as a form (eventid, msg). Reads the switch and the URL
 * when it runs, so updateSubmit applies to reports not yet sent.
 */
public class EventReportTask implements Runnable {
    private final EventSubmit submit;
    private final String eventId;
    private final String msg;

    public EventReportTask(EventSubmit submit, String eventId, String msg) {
        this.submit = submit;
        this.eventId = eventId;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A null submit is treated like a disabled switch, and nothing is sent.
        if (submit == null || !EventSubmit.enabled) {
            return;
        }
        HttpURLConnection connection = null;
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("eventid", eventId);
            params.put("msg", msg);
            // LinkedHashMap keeps insertion order, so the body lists eventid before msg.
            byte[] body = HttpUtils.buildQueryString(params, "UTF-8").getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(EventSubmit.serverUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // getResponseCode waits for the server's reply, so a network error can surface here
            // and goes to the catch below.
            Log.i("GBase-Device-8", "report " + eventId + " sent, status " + connection.getResponseCode());
        } catch (Exception e) {
            Log.w("GBase-Device-8", "report " + eventId + " failed: " + e);
        } finally {
            // The connection is still null when building the body or opening the URL failed before
            // the assignment.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
