/*
 * Checks the MainActivity methods the engine calls for runtime permissions, restarting the app and
 * opening its settings page, plus the clipboard helper. A callback registered with
 * AddPermissionCallBack receives the permissions and results passed to onRequestPermissionsResult.
 * Only the most recent registration receives them. Restart goes through ProcessPhoenix with an
 * intent that relaunches MainActivity.
 */
package com.tencent.dontstarve;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.tencent.dontstarvenewhome.overseas.externaltools.ClipboardTools;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** MainActivity's calls from the engine, and the clipboard. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityEngineCallsTest {
    private MainActivity activity;
    /**
     * Each test instance gets a new list of what the callbacks received.
     */
    private final List<String> delivered = new ArrayList<String>();

    @Before
    public void startApp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void requestedPermissionResultReachesTheEngineCallback() {
        // Records "permission=result", so a grant reads as "=0" because PERMISSION_GRANTED is 0.
        activity.AddPermissionCallBack((permissions, grantResults) -> delivered.add(permissions[0] + "=" + grantResults[0]));
        activity.RequestPermission(CAMERA);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {CAMERA}, request.requestedPermissions);
        // Requesting alone grants nothing; the status stays denied until the shadow grants it.
        assertEquals(PERMISSION_DENIED, activity.OnCheckPermissionStatus(CAMERA));

        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // The shadow does not answer requests, so the result is delivered by hand with the
        // request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertEquals(List.of(CAMERA + "=0"), delivered);
        assertEquals(PERMISSION_GRANTED, activity.OnCheckPermissionStatus(CAMERA));

        // The rationale follows the package manager's flag, which is false until the shadow sets
        // it.
        assertFalse(activity.ShowRequestPermissionRationale(CAMERA));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        assertTrue(activity.ShowRequestPermissionRationale(CAMERA));
    }

    @Test
    public void laterPermissionCallbackReplacesTheEarlierOne() {
        activity.AddPermissionCallBack((permissions, grantResults) -> delivered.add("first"));
        activity.AddPermissionCallBack((permissions, grantResults) -> delivered.add("second"));
        // A request code of 100, from no actual request, still reaches the callback.
        activity.onRequestPermissionsResult(100, new String[] {CAMERA}, new int[] {PERMISSION_DENIED});
        assertEquals(List.of("second"), delivered);
    }

    @Test
    public void restartRelaunchesTheAppAndJumpSettingOpensItsDetails() {
        activity.OnReStartApp();
        Intent phoenix = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), phoenix.getComponent().getClassName());
        // The restart intents travel as a list under "phoenix_restart_intents", and the first one
        // launches MainActivity.
        Intent launch = phoenix.<Intent>getParcelableArrayListExtra("phoenix_restart_intents").get(0);
        assertEquals(new ComponentName(activity, MainActivity.class), launch.getComponent());

        activity.JumpSetting();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page is addressed by a package: Uri built from the package name.
        assertEquals(Uri.parse("package:com.tencent.dontstarve"), settings.getData());
    }

    @Test
    public void clipboardCopyIsReadBack() throws Exception {
        ClipboardTools.copyTextToClipboard(activity, "invite-42");
        ClipboardManager system = activity.getSystemService(ClipboardManager.class);
        assertEquals("invite-42", system.getPrimaryClip().getItemAt(0).getText().toString());
        // getTextFromClipboard takes no context, yet it reads back the text that the system
        // clipboard holds.
        assertEquals("invite-42", ClipboardTools.getTextFromClipboard());
    }
}
