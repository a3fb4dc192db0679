/*
 * Checks that MainActivity passes launch messages from new intents and record-audio permission
 * results on to WXLivePush only once that singleton exists, and that these events do not create
 * it. Only request code 1001 counts as the audio permission request.
 */
package com.tencent.wx.garvavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.dontstarve.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.awesome.WXLivePush;

@RunWith(RobolectricTestRunner.class)
public class WxGameLifeCycleTest {

    @After
    public void forgetLivePush() {
        // Cleared after the test so later tests in the same JVM do not find this instance.
        WXLivePush.instance = null;
    }

    @Test
    public void forwardsToTheLiveSdkOnlyOnceItIsSetUp() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create().start().resume();
        MainActivity activity = controller.get();
        String[] mic = {Manifest.permission.RECORD_AUDIO};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        controller.newIntent(new Intent().putExtra(WxGameLifeCycle.EXTRA_LAUNCH_MESSAGE, "early"));
        activity.onRequestPermissionsResult(1001, mic, granted);
        controller.pause().resume();
        assertNull(WXLivePush.instance);

        WXLivePush push = WXLivePush.getInstance();
        // The context is set by hand; forwarding is checked against this instance.
        push.context = activity;
        activity.onRequestPermissionsResult(1002, mic, granted);
        assertFalse(push.recordPermissionGranted);
        activity.onRequestPermissionsResult(1001, mic, granted);
        assertTrue(push.recordPermissionGranted);
        controller.newIntent(new Intent().putExtra(WxGameLifeCycle.EXTRA_LAUNCH_MESSAGE, "from messenger"));
        assertEquals("from messenger", push.launchMessage);
    }
}
