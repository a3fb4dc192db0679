package server;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The build's hosts file and trusted key bring a named host to the stand-in server, unchanged URL.
@RunWith(RobolectricTestRunner.class)
public class CgiServerWiringTest {

    @Test
    public void namedHostReachesTheServerOverTrustedHttps() throws Exception {
        CgiServer.start();
        int before = CgiServer.reports().size();
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://game.weixin.qq.com/cgi-bin/comm/datareport?openid=openid-live&access_token=token-live").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream os = connection.getOutputStream()) {
            os.write("{\"report_list\":[{\"log_id\":29143}]}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        JSONObject reply = new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(0, reply.getInt("errcode"));
        assertEquals(before + 1, CgiServer.reports().size());
        assertEquals("openid-live", CgiServer.reports().get(before).getString("openid"));
    }
}
