// The engine scripts' calls into Java once the app runs (GameHelper, MainActivity, ClipboardTools),
// each with a few values, printing what comes back and what reaches UnityPlayer.UnitySendMessage.
// Run with: mvn -q test -Dtest=EngineCalls -Dsurefire.failIfNoSpecifiedTests=false
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.dontstarve.GameHelper;
import com.tencent.dontstarve.MainActivity;
import com.tencent.dontstarvenewhome.overseas.externaltools.ClipboardTools;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EngineCalls {
    /**
     * Prints one result as "label -> value" through string concatenation, so null prints as "null"
     * and arrays as their default toString, which is why callers wrap arrays in Arrays.toString.
     */
    static void print(String what, Object value) {
        System.out.println(what + " -> " + value);
    }

    /**
     * Only the id, the first int and the first string vary; the other three ints are always 0 and
     * the other three strings empty.
     */
    static void sendToPlatform(int id, int param1, String str1) {
        GameHelper.SendUnityMessageToPlatform(id, param1, 0, 0, 0, str1, "", "", "");
    }

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // Runs what the activity posted to the main looper while starting, before any engine call
        // is made.
        ShadowLooper.idleMainLooper();
        // Cleared after start-up so the later dump lists only messages the calls below cause.
        UnityPlayer.messages.clear();

        // Messages from the engine.
        sendToPlatform(18, 0, "local_version.dat");
        // The same id 18 as the call before it, with an asset name that is not in the app, to show
        // what it does with an absent asset.
        sendToPlatform(18, 0, "no_such_asset.txt");
        sendToPlatform(15, 120, "");
        // Each setting call is followed by a read-back through GetIntFromPlatform, the print label
        // naming what that id is expected to show.
        print("brightness after 15(120)", GameHelper.GetIntFromPlatform(8));
        sendToPlatform(16, 0, "");
        print("auto brightness after 16 (0 = on)", GameHelper.GetIntFromPlatform(11));
        sendToPlatform(17, 0, "");
        print("auto brightness after 17 (1 = off)", GameHelper.GetIntFromPlatform(11));
        // The path is in the app's external files directory; the print after the call lists the
        // broadcasts the shadow application recorded.
        File shot = new File(activity.getExternalFilesDir(null), "shot.png");
        sendToPlatform(33, 0, shot.getPath());
        print("broadcast after 33", shadowOf(activity.getApplication()).getBroadcastIntents());
        sendToPlatform(35, 1, "");
        sendToPlatform(20, 7, "");
        sendToPlatform(99, 0, "");
        sendToPlatform(21, 0, "");
        // Waits at most 100 × 20 ms, 2 s in all, and stops as soon as three messages are queued.
        for (int i = 0; i < 100 && UnityPlayer.messages.size() < 3; i++) {
            Thread.sleep(20); // the task measures off the main thread, then replies on it
            ShadowLooper.idleMainLooper();
        }
        // Sent after the wait, so its message is listed after the ones the earlier calls produced.
        GameHelper.SendPlatformMessageToUnity(1, 2, 3, 4, "a", "b", "c");
        for (String[] m : UnityPlayer.messages) {
            print("UnitySendMessage", Arrays.toString(m));
        }
        // The sixth argument is null, to show how GetJsonStr treats a missing string.
        print("GetJsonStr", GameHelper.GetJsonStr(1, 2, 3, 4, "a", null, "c"));

        // Device queries.
        for (int id : new int[] {10, 6, 8, 11, 12, 13, 23, 99}) {
            print("GetIntFromPlatform(" + id + ")", GameHelper.GetIntFromPlatform(id));
        }
        // Every string id from 1 to 9 and every long id from 1 to 6 is queried in turn, whatever
        // each returns.
        for (int id = 1; id <= 9; id++) {
            print("GetStringFromPlatform(" + id + ")", GameHelper.GetStringFromPlatform(id));
        }
        for (int id = 1; id <= 6; id++) {
            print("GetLongFromPlatform(" + id + ")", GameHelper.GetLongFromPlatform(id));
        }
        print("GetCpu", GameHelper.GetCpu());
        print("GetNetWorkType", GameHelper.GetNetWorkType());
        print("getNumberOfCPUCores", GameHelper.getNumberOfCPUCores());
        print("getCPUFreqKHz max", GameHelper.getCPUFreqKHz("cpuinfo_max_freq", false));
        print("getScreenPhysicalSize", GameHelper.getScreenPhysicalSize());

        // An asset's offset in the APK: an APK with one asset stands in for the installed one.
        File apk = new File(activity.getCacheDir(), "game.apk");
        // Writes a zip whose only entry is assets/data.bin holding the 7 bytes of "payload";
        // try-with-resources closes the stream so the zip is complete before anything reads it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/data.bin"));
            zip.write("payload".getBytes());
        }
        // Queried once before sourceDir changes, so this offset comes from the APK the activity
        // reports by default.
        print("offset of local_version.dat in " + activity.getApplicationInfo().sourceDir,
                GameHelper.GetLongFromPlatform2(1, 0, 0, 0, 0, "local_version.dat", "", "", ""));
        // Pointing sourceDir at the new zip makes the following lookups read it instead; id 34 is
        // sent just after this change and again once the lookups are done.
        activity.getApplicationInfo().sourceDir = apk.getPath();
        sendToPlatform(34, 0, "");
        print("offset of data.bin", GameHelper.GetLongFromPlatform2(1, 0, 0, 0, 0, "data.bin", "", "", ""));
        print("offset of local_version.dat", GameHelper.GetLongFromPlatform2(1, 0, 0, 0, 0, "local_version.dat", "", "", ""));
        // missing.bin is not in the zip, so this shows the result for an absent entry.
        print("offset of missing.bin", GameHelper.GetLongFromPlatform2(1, 0, 0, 0, 0, "missing.bin", "", "", ""));
        sendToPlatform(34, 0, "");

        // File helpers.
        File saved = new File(activity.getFilesDir(), "save.txt");
        // Writes into the app's internal files directory, and FileExist is then asked about the
        // same path.
        print("SaveStringToFile", GameHelper.SaveStringToFile(saved.getPath(), "hello"));
        print("FileExist", GameHelper.FileExist(saved.getPath()));
        print("readFile", GameHelper.readFile("local_version.dat"));
        print("GetSdCardPath", GameHelper.GetSdCardPath());
        print("EnableDeltaUpdate", GameHelper.EnableDeltaUpdate());
        // Volume (int id 10) and battery (int id 13) are read back after their setters, through
        // the same ids queried in the loop above.
        GameHelper.setStreamVolume();
        print("volume after setStreamVolume", GameHelper.GetIntFromPlatform(10));
        GameHelper.SetCurrentBatteryPersent(80);
        print("battery after SetCurrentBatteryPersent(80)", GameHelper.GetIntFromPlatform(13));

        // Permissions, restart and settings.
        activity.AddPermissionCallBack((permissions, grantResults) ->
                print("permission callback", Arrays.toString(permissions) + " " + Arrays.toString(grantResults)));
        // Called after the callback is registered, so the callback is in place for the result
        // delivered by hand below.
        activity.RequestPermission(Manifest.permission.CAMERA);
        // Robolectric records the request instead of showing a dialog, and the permissions asked
        // for are read from the shadow.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        print("asked", Arrays.toString(asked));
        // The result is delivered by hand with request code 100 and a single PERMISSION_GRANTED,
        // matching the one permission asked.
        activity.onRequestPermissionsResult(100, asked, new int[] {PackageManager.PERMISSION_GRANTED});
        print("OnCheckPermissionStatus(CAMERA)", activity.OnCheckPermissionStatus(Manifest.permission.CAMERA));
        print("ShowRequestPermissionRationale(CAMERA)", activity.ShowRequestPermissionRationale(Manifest.permission.CAMERA));
        activity.OnReStartApp();
        Intent rebirth = shadowOf(activity).getNextStartedActivity();
        print("OnReStartApp", rebirth + " " + rebirth.getExtras());
        activity.JumpSetting();
        // The next started intent after OnReStartApp's is the one JumpSetting started, printed as
        // its action and data.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        print("JumpSetting", settings.getAction() + " " + settings.getData());

        // Clipboard.
        print("clipboard before copy", ClipboardTools.getTextFromClipboard());
        // The print before the copy shows the clipboard as it was, and the one after shows the
        // copied text.
        ClipboardTools.copyTextToClipboard(activity, "invite-code-42");
        print("clipboard", ClipboardTools.getTextFromClipboard());
    }
}
