/* Stand-in for the ilink live SDK's entry point: keeps the session set up by InitIlinkLive (a new
 * one signed out) and the app's callback, and holds the SDK object (ilinklive) that the app calls.
 * Once both are set and the user is not signed in, the SDK asks the callback for a third-party app
 * login. */
package com.tencent.ilinklive.interfaces;

import java.io.File;

public class IlinkliveInstance {
    private static final IlinkliveInstance INSTANCE = new IlinkliveInstance();

    public final IlinkLive ilinklive = new IlinkLive();

    public static IlinkliveInstance getInstance() {
        return INSTANCE;
    }

    public void InitIlinkLive(String storagePath, String appId, int appType, int platform, boolean testEnv,
                              String userId, int deviceType, long flags) {
        new File(storagePath).mkdirs();
        synchronized (ilinklive) {
            ilinklive.storagePath = storagePath;
            ilinklive.appId = appId;
            ilinklive.testEnv = testEnv;
            ilinklive.userId = userId;
            ilinklive.inited = true;
            ilinklive.loggedIn = false;
        }
    }

    public void SetIlinkLiveCallback(IIlinkLiveCallback callback) {
        ilinklive.callback = callback;
        ilinklive.requestLogin();
    }
}
