/*
 * Holds the recording and upload settings built by AwesomeConfigCallback. The media fields have no
 * initializers, so they stay 0 or false unless the server sends media_format. The upload fields
 * start from the initializers below and keep them when media_upload_limit_v2 is absent.
 */
package app.live.model;

public class AwesomeConfig {
    /** 是否启用 */
    public boolean enabled;
    /** 画面分辨率 */
    public int resolution;
    /** 码率 */
    public int bitrate;
    /** 帧率 */
    public int fps;
    /** 关键帧间隔 */
    public int gop;
    /** 打开SRGB 编码*/
    public boolean sRGB;
    /** 音频采样率*/
    public int audioSampleRate;
    /** 音频码率*/
    public int audioBitrate;
    /** Wi-Fi网络下每秒上传kb数*/
    public int wifiUploadSpeedKb = 1000;
    /** 每日存储上限*/
    public int dailyStorageLimit = 100;
    /** 总存储上限*/
    public int totalStorageLimit = 500;
    /**用户wifi环境每天最多上传多少个视频*/
    public int wifiDailyUploadLimit = -1;
    /**Wi-Fi环境下单个视频上传上限*/
    public int wifiSingleVideoUploadLimit = -1;
    /**非Wi-Fi网络下用户每天最多上传多少个视频*/
    public int nonWifiDailyUploadLimit = 100;
    /**非Wi-Fi网络下单个视频上传上限*/
    public int nonWifiSingleVideoUploadLimit = 15;
    /** 非Wi-Fi网络下每秒上传kb数*/
    public int nonWifiUploadSpeedKb = 300;

    /**
     * Prints every field for logging, labelled AwesomeConfigModel, with enabled printed as enable.
     */
    @Override
    public String toString() {
        return "AwesomeConfigModel{" +
                "enable=" + enabled +
                ", resolution=" + resolution +
                ", bitrate=" + bitrate +
                ", fps=" + fps +
                ", gop=" + gop +
                ", sRGB=" + sRGB +
                ", audioSampleRate=" + audioSampleRate +
                ", audioBitrate=" + audioBitrate +
                ", dailyStorageLimit=" + dailyStorageLimit +
                ", totalStorageLimit=" + totalStorageLimit +
                ", wifiDailyUploadLimit=" + wifiDailyUploadLimit +
                ", wifiSingleVideoUploadLimit=" + wifiSingleVideoUploadLimit +
                ", nonWifiDailyUploadLimit=" + nonWifiDailyUploadLimit +
                ", nonWifiSingleVideoUploadLimit=" + nonWifiSingleVideoUploadLimit +
                ", nonWifiUploadSpeedKb=" + nonWifiUploadSpeedKb +
                ", wifiUploadSpeedKb=" + wifiUploadSpeedKb +
                '}';
    }
}
