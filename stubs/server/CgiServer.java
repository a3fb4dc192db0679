// Stand-in for the live and highlight SDK's servers (game.weixin.qq.com, api.example,
// api.live-service.example, game.example): one HTTPS server on 127.0.0.1:443 that answers their CGI
// paths from its config (stubs/server/cgi-server.json: games, users, live and highlight settings)
// and keeps the rounds and data reports it is sent. The build makes the key it presents and the hosts
// file that points those names here (pom: cgi-server-keys, surefire argLine).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CgiServer {
    static final String ROUNDS = "/cgi-bin/gamewonderfulvideoaccesswap/";
    static final SecureRandom RANDOM = new SecureRandom();

    // Each Robolectric sandbox loads its own copy of this class, so the running server and what it
    // keeps live in JDK types under a system property that every copy finds.
    @SuppressWarnings("unchecked")
    static final Map<String, Object> SHARED = (Map<String, Object>) System.getProperties()
            .computeIfAbsent("cgiserver.state", k -> new ConcurrentHashMap<String, Object>());
    // "<openid>/<round_id>" -> the round as JSON text, in the order the rounds came in.
    @SuppressWarnings("unchecked")
    static final Map<String, String> rounds = (Map<String, String>) SHARED
            .computeIfAbsent("rounds", k -> Collections.synchronizedMap(new LinkedHashMap<String, String>()));
    @SuppressWarnings("unchecked")
    static final List<String> reports = (List<String>) SHARED
            .computeIfAbsent("reports", k -> Collections.synchronizedList(new ArrayList<String>()));

    static JSONObject config;

    /** Starts the server once per process; later calls return at once. */
    public static void start() {
        synchronized (SHARED) {
            if (SHARED.containsKey("server")) {
                return;
            }
            try {
                config = new JSONObject(new String(Files.readAllBytes(Paths.get(
                        System.getProperty("cgiserver.config", "stubs/server/cgi-server.json"))), StandardCharsets.UTF_8));
                char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(
                        System.getProperty("javax.net.ssl.trustStore", "target/cgi-server/keystore.p12"))) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keys.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keys.getKeyManagers(), null, null);
                HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("cgiserver.ip", "127.0.0.1"), 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(ssl));
                server.createContext("/", CgiServer::handle);
                server.start();
                SHARED.put("server", server);
            } catch (IOException | GeneralSecurityException | JSONException e) {
                throw new IllegalStateException("CGI server did not start", e);
            }
        }
    }

    /** The rounds the server keeps for a user, oldest first. */
    public static List<JSONObject> rounds(String openid) {
        List<JSONObject> list = new ArrayList<>();
        synchronized (rounds) {
            for (Map.Entry<String, String> e : rounds.entrySet()) {
                if (e.getKey().startsWith(openid + "/")) {
                    list.add(parse(e.getValue()));
                }
            }
        }
        return list;
    }

    /** Every data report entry received so far, each with the reporting "openid" added. */
    public static List<JSONObject> reports() {
        List<JSONObject> list = new ArrayList<>();
        synchronized (reports) {
            for (String report : reports) {
                list.add(parse(report));
            }
        }
        return list;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("CGI server listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    static void handle(HttpExchange exchange) throws IOException {
        JSONObject reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    new JSONObject(body.isEmpty() ? "{}" : body));
        } catch (JSONException e) {
            reply = error(-1, "invalid request: " + e.getMessage());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static JSONObject answer(String path, Map<String, String> query, JSONObject request) throws JSONException {
        JSONObject users = config.getJSONObject("users");
        switch (path) {
            case "/cgi-bin/gameliveapi/checkcommgameuserstatus":
                return liveStatus(users, request);
            case "/cgi-bin/gamewonderfulvideowap/getuploadvideoparam":
                return uploadParam(request);
            case "/cgi-bin/comm/datareport":
                return dataReport(users, query, request);
            default:
                break;
        }
        if (!path.startsWith(ROUNDS)) {
            return null;
        }
        JSONObject user = request.optJSONObject("user");
        String openid = user == null ? "" : user.optString("openid");
        JSONObject entry = users.optJSONObject(openid);
        if (!signedIn(entry, query)) {
            return error(40001, "invalid access_token");
        }
        switch (path.substring(ROUNDS.length())) {
            case "checkcommgameuserstatus":
                JSONObject highlight = config.getJSONObject("highlight");
                return ok(new JSONObject().put("is_enable", entry.optBoolean("highlight"))
                        .put("media_format", highlight.getJSONObject("media_format"))
                        .put("media_upload_limit_v2", highlight.getJSONObject("media_upload_limit_v2")));
            case "reporteventupload":
                return reportEvent(openid, request);
            case "getroundstatus":
                return roundStatus(openid, request);
            case "notifyeventanalyzeresult":
                return analyzeResult(openid, request);
            case "reportvideoupload":
                return reportVideo(openid, request, false);
            case "videoautotestupload":
                return reportVideo(openid, request, true);
            case "autotestapilist":
                return testCommand(openid, request);
            default:
                return null;
        }
    }

    /** Whitelist and live settings of a user, with the ilink app of the game the user plays. */
    static JSONObject liveStatus(JSONObject users, JSONObject request) throws JSONException {
        JSONObject user = request.optJSONObject("user");
        if (user == null || user.optString("openid").isEmpty()) {
            return error(-1, "user.openid missing");
        }
        JSONObject game = config.getJSONObject("games").optJSONObject(user.optString("appid"));
        if (game == null || game.optString("ilink_appid").isEmpty()) {
            return error(-10125010, "get ilink appid failed for appid " + user.optString("appid"));
        }
        JSONObject entry = users.optJSONObject(user.optString("openid"));
        JSONObject data = new JSONObject(config.getJSONObject("live").toString());
        data.put("is_whitelist", entry != null && entry.optBoolean("is_whitelist"));
        data.put("is_activity_whitelist", entry != null && entry.optBoolean("is_activity_whitelist"));
        data.put("game_app_info", game);
        data.put("comm_extra_info", entry == null ? new JSONObject() : entry.optJSONObject("comm_extra_info"));
        return ok(data);
    }

    /** Temporary storage credentials and the object path for one file. */
    static JSONObject uploadParam(JSONObject request) throws JSONException {
        JSONObject upload = config.getJSONObject("upload");
        String appId = request.optString("appid");
        String uniqueId = request.optString("uniqueid");
        String extension = upload.getJSONObject("extensions").optString(request.optString("extension_type"));
        if (appId.isEmpty() || uniqueId.isEmpty() || extension.isEmpty()) {
            return error(-1, "appid, uniqueid and a known extension_type are needed");
        }
        return ok(new JSONObject().put("fullpath", appId + "/" + uniqueId + "." + extension)
                .put("tmp_secret_id", secret()).put("tmp_secret_key", secret()).put("token", secret())
                .put("expired_time", System.currentTimeMillis() / 1000 + upload.optLong("credential_seconds", 1800)));
    }

    /**
     * Records a round's event report. The first reports of a new round answer 5 (analysis pending);
     * then the analysis decides 3 (upload it) while the user's rounds accepted today are under the
     * daily number, else 4 (keep it on the device), unless a result was already notified.
     */
    static JSONObject reportEvent(String openid, JSONObject request) throws JSONException {
        JSONObject info = request.optJSONObject("round_info");
        String roundId = info == null ? "" : info.optString("round_id");
        if (roundId.isEmpty()) {
            return error(-1, "round_info.round_id missing");
        }
        JSONObject highlight = config.getJSONObject("highlight");
        JSONObject round = round(openid, roundId);
        JSONObject cosInfo = request.optJSONObject("cos_info");
        if (cosInfo != null && !cosInfo.optString("cos_url").isEmpty()) {
            round.put("cos_url", cosInfo.optString("cos_url"));
        }
        if (info.has("round_start_time")) {
            round.put("round_start_time", info.optLong("round_start_time"));
        }
        round.put("reports", round.optInt("reports") + 1);
        if (!round.optBoolean("analyzed") && round.optInt("reports") > highlight.optInt("analysis_pending_reports")) {
            String today = LocalDate.now().toString();
            int accepted = 0;
            for (JSONObject other : rounds(openid)) {
                if (today.equals(other.optString("accepted_day"))) {
                    accepted++;
                }
            }
            if (accepted < highlight.optInt("daily_upload_rounds")) {
                round.put("round_status", 3).put("accepted_day", today);
            } else {
                round.put("round_status", 4);
            }
            round.put("analyzed", true);
        }
        save(openid, round);
        JSONArray toUpload = new JSONArray();
        for (JSONObject other : rounds(openid)) {
            if (other.optInt("round_status") == 3 && !roundId.equals(other.optString("round_id"))) {
                toUpload.put(new JSONObject().put("round_id", other.optString("round_id")));
            }
        }
        return ok(new JSONObject().put("round_info", roundInfo(round)).put("upload_round_info", toUpload));
    }

    /** The server's status of each round asked for; a round it does not hold answers 2 (drop it). */
    static JSONObject roundStatus(String openid, JSONObject request) throws JSONException {
        JSONArray asked = request.optJSONArray("round_info");
        if (asked == null) {
            return error(-1, "round_info missing");
        }
        JSONArray answer = new JSONArray();
        for (int i = 0; i < asked.length(); i++) {
            String roundId = asked.getJSONObject(i).optString("round_id");
            String held = rounds.get(openid + "/" + roundId);
            answer.put(held == null ? new JSONObject().put("round_id", roundId).put("round_status", 2).put("event_score", 0)
                    : roundInfo(parse(held)));
        }
        return ok(new JSONObject().put("round_info", answer));
    }

    /** The analysis result of a round (status and score), which its next event report answers. */
    static JSONObject analyzeResult(String openid, JSONObject request) throws JSONException {
        JSONObject info = request.optJSONObject("round_info");
        String roundId = info == null ? "" : info.optString("round_id");
        if (roundId.isEmpty() || !info.has("round_status")) {
            return error(-1, "round_info.round_id and round_status are needed");
        }
        JSONObject round = round(openid, roundId).put("round_status", info.optInt("round_status"))
                .put("event_score", info.optInt("event_score")).put("analyzed", true);
        save(openid, round);
        return ok(new JSONObject());
    }

    /**
     * Keeps the uploaded video of a round; the round is then done (status 2). A normal round must
     * have been reported; an auto-test round comes straight from the recorder, with no event report.
     */
    static JSONObject reportVideo(String openid, JSONObject request, boolean autoTest) throws JSONException {
        JSONObject info = request.optJSONObject("round_info");
        String roundId = info == null ? "" : info.optString("round_id");
        if (roundId.isEmpty() || !autoTest && !rounds.containsKey(openid + "/" + roundId)) {
            return error(-2, "round not found: " + roundId);
        }
        JSONObject video = request.optJSONObject("video_info");
        JSONObject cosInfo = request.optJSONObject("cos_info");
        String videoUrl = video != null ? video.optString("cos_url") : cosInfo != null ? cosInfo.optString("cos_url") : "";
        if (videoUrl.isEmpty()) {
            return error(-1, "cos_url missing");
        }
        JSONObject round = round(openid, roundId).put("video_cos_url", videoUrl).put("round_status", 2)
                .put("auto_test", autoTest);
        if (video != null && video.has("events")) {
            round.put("events", video.getJSONArray("events"));
        }
        save(openid, round);
        return ok(new JSONObject());
    }

    /** Test commands; cmd 1 clears the user's rounds. */
    static JSONObject testCommand(String openid, JSONObject request) throws JSONException {
        if (request.optInt("cmd") != 1) {
            return error(-1, "unknown cmd " + request.optInt("cmd"));
        }
        synchronized (rounds) {
            rounds.keySet().removeIf(key -> key.startsWith(openid + "/"));
        }
        return ok(new JSONObject());
    }

    /** Keeps every entry of report_list, for the user the query names. */
    static JSONObject dataReport(JSONObject users, Map<String, String> query, JSONObject request) throws JSONException {
        String openid = query.getOrDefault("openid", "");
        if (!signedIn(users.optJSONObject(openid), query)) {
            return error(40001, "invalid access_token");
        }
        JSONArray list = request.optJSONArray("report_list");
        if (list == null || list.length() == 0) {
            return error(-1, "report_list missing");
        }
        for (int i = 0; i < list.length(); i++) {
            reports.add(list.getJSONObject(i).put("openid", openid).toString());
        }
        return ok(new JSONObject());
    }

    /** Whether the query's access_token is the one the config gives the user (null: no such user). */
    static boolean signedIn(JSONObject user, Map<String, String> query) {
        return user != null && user.optString("access_token").equals(query.get("access_token"));
    }

    static JSONObject round(String openid, String roundId) throws JSONException {
        String held = rounds.get(openid + "/" + roundId);
        return held != null ? new JSONObject(held)
                : new JSONObject().put("round_id", roundId).put("round_status", 5).put("event_score", 0);
    }

    static void save(String openid, JSONObject round) {
        rounds.put(openid + "/" + round.optString("round_id"), round.toString());
    }

    static JSONObject roundInfo(JSONObject round) throws JSONException {
        return new JSONObject().put("round_id", round.optString("round_id"))
                .put("round_status", round.optInt("round_status")).put("event_score", round.optInt("event_score"));
    }

    static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("errcode", 0).put("errmsg", "ok").put("data", data);
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("errcode", code).put("errmsg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static String secret() {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }
}
