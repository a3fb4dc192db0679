/*
 * Lazily created process-wide holder for session settings that other code fills in and reads:
 * user, feature config, device, activity index, game version and test-environment flag.
 * isAwesomeEnabled gives false until awesomeConfig is set, and getAppId returns a fixed demo id
 * until userInfo is set.
 */
package app.live.service;

import app.live.model.AwesomeConfig;
import app.live.model.DeviceInfo;
import app.live.model.WxGameUserInfo;

public class LiveConfig {
    public volatile static LiveConfig instance;
    public WxGameUserInfo userInfo;
    public AwesomeConfig awesomeConfig;
    public DeviceInfo deviceInfo;
    public int activityIndex;
    public String gameVersion;
    public boolean gameTestEnv;

    public boolean isAwesomeEnabled() {
        // False while awesomeConfig is null.
        return null != awesomeConfig && awesomeConfig.enabled;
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
        return userInfo != null ? userInfo.appid : "demo1234567";
    }
}
