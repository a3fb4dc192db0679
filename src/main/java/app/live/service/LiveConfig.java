package app.live.service;

import app.live.model.AwesomeConfig;
import app.live.model.DeviceInfo;
import app.live.model.WxGameUserInfo;

/**
 * Process-wide holder created lazily by getInstance. Its public fields are filled in by callers.
 */
public class LiveConfig {
    public volatile static LiveConfig instance;
    public WxGameUserInfo config;
    public AwesomeConfig streamState;
    public DeviceInfo streamSettings;
    public int retryCount;
    public String gameVersion;
    public boolean enabled;

    public boolean isStreamReady() {
        // False while streamState is null.
        return null != streamState && streamState.enabled;
    }

    public static LiveConfig getInstance() {
        if (instance == null) {
            synchronized (LiveConfig.class) {
                if (instance == null) {
                    instance = new LiveConfig();
                }
            }
        }
        return instance;
    }

    public String getAppId() {
        // With no user config, a fixed fallback id is returned instead.
        return config != null ? config.appid : "demo1234567";
    }
}
