/* Stand-in for the sign-in SDK's messenger agent: holds the messenger API (mWXApi) once
 * initialWXEnv has set it up. Its API sends a request to the messenger app when that app is
 * installed, and keeps what it sent in sent. */
package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.List;

public class WeChatAgentActivity {
    public static IWXAPI mWXApi;

    /** Requests sent to the messenger app, oldest first. */
    public static final List<BaseReq> sent = new ArrayList<>();

    public static void initialWXEnv(Activity activity) {
        mWXApi = req -> {
            try {
                ActivityThread.currentApplication().getPackageManager().getPackageInfo("com.tencent.mm", 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            sent.add(req);
            return true;
        };
    }
}
