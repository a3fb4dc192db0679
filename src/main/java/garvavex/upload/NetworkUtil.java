/*
 * Network helpers for the upload and live-push code: getNetworkType reduces the active connection
 * to 0 for Wi-Fi, 5 for any other transport and 1 for none, which CosUploader uses to pick an
 * upload speed limit. UserStatusThread performs a blocking HTTPS POST of a user-status check on
 * its own thread and hands the raw response body, or a failure, to a WXLivePush status listener.
 * Failures are posted to the main thread through the listener's owner, while a successful result
 * is delivered directly on the worker thread.
 */
package garvavex.upload;

import app.awesome.NetworkErrorTask;
import app.awesome.WXLivePush;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class NetworkUtil {

    /**
     * On API 23 and later the active network's capabilities decide the result; older versions use
     * the deprecated NetworkInfo type. In both paths a missing network returns 1 and anything
     * other than Wi-Fi returns 5, so a cellular link and an Ethernet link look the same.
     */
    public static int getNetworkType(Context context) {
        int netType = 1;
        ConnectivityManager connectivityManager =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            NetworkCapabilities networkCapabilities =
                    connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (networkCapabilities == null) {
                return 1;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return 0;
            }

            return 5;
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return netType;
        } else {
            int nType = networkInfo.getType();
            if (ConnectivityManager.TYPE_WIFI == nType) {
                netType = 0;
            } else {
                netType = 5;
            }
        }
        return netType;
    }

    /**
     * Must be started, not run, on the caller's thread because it performs blocking network I/O;
     * the listener must be a WXLivePush.StatusListenerImpl, since every path casts it to that
     * type.
     */
    public static class UserStatusThread extends Thread {
        public UserStatusListener listener;
        public String body;
        public String deviceInfo;
        public boolean testEnv;
        public int source;

        public UserStatusThread(UserStatusListener listener, String body, String deviceInfo, boolean testEnv, int source) {
            this.listener = listener;
            this.body = body;
            this.deviceInfo = deviceInfo;
            this.testEnv = testEnv;
            this.source = source;
        }

        @Override
        public void run() {
            BufferedReader reader = null;
            try {
                // Parsing validates that body is a JSON object, and re-serialising it below
                // replaces the field with the normalised text.
                JSONObject bizParam = new JSONObject(this.body);
                String httpsUrl = "https://api.example/cgi-bin/gameliveapi/checkcommgameuserstatus";
                Log.i("WXGarvaVex", "httpsUrl: " + httpsUrl);
                URL url = new URL(httpsUrl);
                HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();
                connection.setAllowUserInteraction(false);
                connection.setInstanceFollowRedirects(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; utf-8");
                connection.setRequestProperty("Accept", "application/json");
                connection.setDoOutput(true);
                connection.connect();
                body = bizParam.toString();
                // Only body is serialised here; deviceInfo is inserted verbatim, so it must
                // already be valid JSON text. With testEnv false and source 2 the tail reads
                // "is_game_test_env":false,"source":2.
                String httpBody = String.format("{\"user\":%s, \"type\":4,\"device_info\":%s,\"is_game_test_env\":%b,\"source\":%d}",
                        body, deviceInfo, testEnv, source);
                Log.d("WXGarvaVex", "httpBody: " + httpBody);
                OutputStream os = connection.getOutputStream();
                byte[] input = httpBody.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
                // Reading the status code also completes sending the request; the output stream
                // itself is never explicitly closed.
                int responseCode = connection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = connection.getInputStream();
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder response = new StringBuilder();

                    String line;
                    while((line = reader.readLine()) != null) {
                        response.append(line);
                    }
                    ((WXLivePush.StatusListenerImpl) listener).onResult(response.toString());
                    // Only the input stream is closed here; the reader wrapping it is closed again
                    // in the finally block.
                    inputStream.close();
                } else {
                    // report the failure through the owning push instance
                    WXLivePush.StatusListenerImpl statusListener = (WXLivePush.StatusListenerImpl) listener;
                    Log.i("WXGarvaVex.WXLivePush", "onFailure");
                    // Failure is delivered as a NetworkErrorTask on the main thread, unlike the
                    // success path.
                    WXLivePush.postToMainThread(statusListener.owner, new NetworkErrorTask(statusListener));
                }
            } catch (Exception e) {
                WXLivePush.StatusListenerImpl statusListener = (WXLivePush.StatusListenerImpl) listener;
                Log.i("WXGarvaVex.WXLivePush", "onFailure");
                WXLivePush.postToMainThread(statusListener.owner, new NetworkErrorTask(statusListener));
                Log.e("WXGarvaVex", "Exception: " + e.getMessage());
            } finally {
                // The reader is only created on a 200 response, hence the null check.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    public interface UserStatusListener {
    }
}
