/*
 * Turns the reply to the config request into an AwesomeConfig and hands it to the listener of the
 * owning CgiGetAwesomeConfig. OkHttp calls onFailure for transport errors and onResponse
 * otherwise. Each failure path reports a message through the owner: a missing or empty body, a
 * nonzero errcode, or JSON that will not parse. On success the envelope's data object is parsed
 * again. The optional media_format and media_upload_limit_v2 objects then fill the config, and
 * each missing or non-positive value is replaced by a fixed fallback. The owner's listener is read
 * when the reply arrives, so it must be set before the request completes.
 */
package app.live.cgi;

import app.live.model.AwesomeConfig;

import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds an AwesomeConfig from the response and passes it to
 * owner.listener.onSuccess.
 */
public class AwesomeConfigCallback implements Callback {

    /**
     * Shared with the request side: its listener receives the parsed config, and its notifyError
     * carries the error strings.
     */
    public final CgiGetAwesomeConfig owner;

    public AwesomeConfigCallback(CgiGetAwesomeConfig owner) {
        this.owner = owner;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        owner.notifyError("onFailure msg =" + e.getMessage());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (response.body() != null) {
            // string() reads and consumes the body, so it is read once and the same text is used
            // for logging and parsing.
            String body = response.body().string();
            Log.i("WXGarvaVex.CgiGetAwesomeConfig", "Http callback onResponse body = %s", body);

            if (body == null || body.length() <= 0) {
                owner.notifyError("onResponse body response is null ");
                return;
            }
            try {
                JSONObject jsonObject = new JSONObject(body);
                // A reply without errcode gets -1 and takes the error branch, as does any other
                // nonzero code.
                int errCode = jsonObject.optInt("errcode", -1);
                if (errCode == 0) {
                    String dataStr = jsonObject.optString("data", "");
                    // optString gives the text of data whether it is a nested object or a string,
                    // and that text is parsed again. A missing data gives "", which makes
                    // JSONObject throw into the catch below.
                    JSONObject dataJson = new JSONObject(dataStr);
                    // 是否打开
                    boolean isOpen = dataJson.optBoolean("is_enable", false);

                    // The media fields start at 0 and false, and the upload fields start at the
                    // AwesomeConfig initializers; each section below overwrites only its own
                    // group.
                    AwesomeConfig awesomeConfig = new AwesomeConfig();
                    awesomeConfig.enabled = isOpen;

                    String mediaFormat = dataJson.optString("media_format", "");
                    // Without media_format, resolution, bitrate, fps, gop and both audio fields
                    // stay 0 and sRGB stays false, not the fallbacks used here.
                    if (!TextUtils.isEmpty(mediaFormat)) {
                        JSONObject mediaFormatJson = new JSONObject(mediaFormat);
                        int resolution = mediaFormatJson.optInt("resolution", 480);
                        // Each value falls back when it is absent, not numeric or not positive:
                        // resolution 0 or -1 becomes 480, while 720 is kept.
                        if (resolution <= 0) {
                            resolution = 480;
                        }
                        int bitrate = mediaFormatJson.optInt("bitrate", 700);
                        if (bitrate <= 0) {
                            bitrate = 700;
                        }
                        int fps = mediaFormatJson.optInt("fps", 20);
                        if (fps <= 0) {
                            fps = 20;
                        }
                        int gop = mediaFormatJson.optInt("gop", 2);
                        if (gop <= 0) {
                            gop = 2;
                        }
                        int audioBitrate = mediaFormatJson.optInt("audio_bitrate", 128000);
                        if (audioBitrate <= 0) {
                            audioBitrate = 128000;
                        }
                        int audioSampleRate = mediaFormatJson.optInt("audio_sample_rate", 16000);
                        if (audioSampleRate <= 0) {
                            audioSampleRate = 16000;
                        }

                        awesomeConfig.resolution = resolution;
                        awesomeConfig.bitrate = bitrate;
                        awesomeConfig.fps = fps;
                        awesomeConfig.gop = gop;
                        // sRGB defaults to true only when media_format is present.
                        awesomeConfig.sRGB = mediaFormatJson.optBoolean("sRGB", true);
                        awesomeConfig.audioBitrate = audioBitrate;
                        awesomeConfig.audioSampleRate = audioSampleRate;
                    }
                    String mediaUploadV2 = dataJson.optString("media_upload_limit_v2", "");
                    // Without media_upload_limit_v2, every upload field keeps its AwesomeConfig
                    // initializer.
                    if (!TextUtils.isEmpty(mediaUploadV2)) {
                        JSONObject mediaUploadV2Json = new JSONObject(mediaUploadV2);
                        int dailyStorageLimit = mediaUploadV2Json.optInt("daily_storage_limit", 100);
                        if (dailyStorageLimit <= 0) {
                            dailyStorageLimit = 100;
                        }
                        int totalStorageLimit = mediaUploadV2Json.optInt("total_storage_limit", 500);
                        if (totalStorageLimit <= 0) {
                            totalStorageLimit = 500;
                        }
                        int wifiDailyLimit = mediaUploadV2Json.optInt("wifi_daily_upload_limit", -1);
                        // Any value that is not positive becomes -1: 0 gives -1, -1 stays -1, and
                        // 30 stays 30.
                        if (wifiDailyLimit != -1 && wifiDailyLimit <= 0) {
                            wifiDailyLimit = -1;
                        }
                        int wifiSingleUploadLimit = mediaUploadV2Json.optInt("wifi_single_upload_limit", -1);
                        if (wifiSingleUploadLimit != -1 && wifiSingleUploadLimit <= 0) {
                            wifiSingleUploadLimit = 20;
                        }

                        int wifiUploadSpeedLimit = mediaUploadV2Json.optInt("wifi_upload_speed_limit", 1000);
                        if (wifiUploadSpeedLimit <= 0) {
                            wifiUploadSpeedLimit = 1000;
                        }
                        int nonWifiUploadSpeedLimit = mediaUploadV2Json.optInt("non_wifi_upload_speed_limit", 1000);
                        if (nonWifiUploadSpeedLimit <= 0) {
                            nonWifiUploadSpeedLimit = 300;
                        }
                        int nonWifiDailyLimit = mediaUploadV2Json.optInt("non_wifi_daily_upload_limit", 100);
                        if (nonWifiDailyLimit <= 0) {
                            nonWifiDailyLimit = 100;
                        }
                        int nonWifiSingleUploadLimit = mediaUploadV2Json.optInt("non_wifi_single_upload_limit", 15);
                        if (nonWifiSingleUploadLimit <= 0) {
                            nonWifiSingleUploadLimit = 15;
                        }

                        awesomeConfig.dailyStorageLimit = dailyStorageLimit;
                        awesomeConfig.totalStorageLimit = totalStorageLimit;
                        awesomeConfig.wifiDailyUploadLimit = wifiDailyLimit;
                        awesomeConfig.wifiSingleVideoUploadLimit = wifiSingleUploadLimit;
                        if (wifiUploadSpeedLimit != 0) {
                            awesomeConfig.wifiUploadSpeedKb = wifiUploadSpeedLimit;
                        }
                        awesomeConfig.nonWifiUploadSpeedKb = nonWifiUploadSpeedLimit;
                        awesomeConfig.nonWifiDailyUploadLimit = nonWifiDailyLimit;
                        awesomeConfig.nonWifiSingleVideoUploadLimit = nonWifiSingleUploadLimit;
                    }
                    // With no listener the parsed config is dropped. A JSONException thrown by
                    // onSuccess lands in the catch below and is reported as a parse error, while
                    // an IOException propagates out of onResponse.
                    if (owner.listener != null) {
                        owner.listener.onSuccess(awesomeConfig);
                    }


                } else {
                    String errMsg = jsonObject.optString("errmsg", "");
                    // Example: errcode 5 with errmsg "bad" gives " errCode = 5 errMsg = bad".
                    owner.notifyError(String.format(" errCode = %d errMsg = %s", errCode, errMsg));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A parse error at any level aborts the whole config, so no partly filled object
                // reaches onSuccess.
                owner.notifyError("handleResponse exception :" + e.getMessage());
            }
        } else {
            if (owner.listener != null) {
                // Calls the listener directly rather than through notifyError, behind the same
                // null guard.
                owner.listener.onError("onResponse body is null");
            }
        }
    }

}
