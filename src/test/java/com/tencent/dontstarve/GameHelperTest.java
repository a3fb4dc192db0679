/*
 * Drives GameHelper through the entry points the engine calls: SendUnityMessageToPlatform with a
 * message ID, and the GetInt, GetString and GetLong FromPlatform queries. MainActivity's setup has
 * already run GameHelper's init. Replies come back through the test UnityPlayer, which records
 * each one as object, method and JSON text, and lastReply reads the newest of them. setUp fixes
 * ANDROID_ID and the telephony device ID before the activity starts, so init reads those values.
 * It then clears the recorded messages and m_HangUpInBG, both of which are static. The APK tests
 * point sourceDir at a one-entry zip and send the close message, so the next lookup reopens it.
 */
package com.tencent.dontstarve;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTelephonyManager;

/** GameHelper's engine calls, initialised by the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class GameHelperTest {
    private MainActivity activity;

    @Before
    public void startApp() {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        telephony().setDeviceId("861234567890123");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing the static list means lastReply and the isEmpty check see only this test's
        // messages.
        UnityPlayer.messages.clear();
        GameHelper.m_HangUpInBG = 0;
    }

    private static ShadowTelephonyManager telephony() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    /**
     * Fills only the message ID, the first int and the first string; every other argument is 0 or
     * empty.
     */
    private static void send(int id, int param1, String str1) {
        GameHelper.SendUnityMessageToPlatform(id, param1, 0, 0, 0, str1, "", "", "");
    }

    private static JSONObject lastReply() throws Exception {
        // Each message is a three-string array of target object, method and JSON payload. With no
        // message recorded, the index is -1 and get throws.
        String[] message = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
        assertEquals("PlatformObject", message[0]);
        assertEquals("OnMessage", message[1]);
        return new JSONObject(message[2]);
    }

    /**
     * Query 1 of GetLongFromPlatform2 takes the asset name, without the "assets/" prefix, as its
     * first string. It answers with the byte offset of that entry's data in the APK, or -1.
     */
    private static long offsetInApk(String asset) {
        return GameHelper.GetLongFromPlatform2(1, 0, 0, 0, 0, asset, "", "", "");
    }

    /**
     * The entry comes first in the zip, so its data starts after the 30-byte local header and the
     * name. No extra field is written, which is why the offsets below are 30 plus the name length.
     */
    private File apk(String entry) throws IOException {
        File file = File.createTempFile("game", ".apk", activity.getCacheDir());
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
        }
        return file;
    }

    @Test
    public void readAssetMessageRepliesWithItsText() throws Exception {
        send(GameHelper.UNITY_MSG_READ_FILE, 0, "local_version.dat");
        JSONObject reply = lastReply();
        assertEquals(18, reply.getInt("iMsgId"));
        assertEquals("1.0.0.1\n", reply.getString("strParam1"));
    }

    @Test
    public void missingAssetReplyHasNoText() throws Exception {
        send(GameHelper.UNITY_MSG_READ_FILE, 0, "no_such_asset.txt");
        JSONObject reply = lastReply();
        assertEquals(18, reply.getInt("iMsgId"));
        // A missing asset still gets a reply with ID 18, but without a strParam1 key.
        assertFalse(reply.has("strParam1"));
    }

    @Test
    public void usedMemoryIsReportedFromTheBackground() throws Exception {
        send(GameHelper.UNITY_MSG_ASYNC_USEDMEMORY, 0, "");
        // get() blocks until the background task ends. Its result is posted to the main looper, so
        // the looper must be idled before the reply exists.
        int usedKb = GameHelper.m_MemoryAsyncTask.get();
        ShadowLooper.idleMainLooper();
        JSONObject reply = lastReply();
        assertEquals(GameHelper.PLATFORM_MSG_USEDMEMORY, reply.getInt("iMsgId"));
        assertEquals(usedKb, reply.getInt("iParam1"));
    }

    @Test
    public void deviceMessagesChangeSettingsAndScanMedia() {
        send(GameHelper.UNITY_MSG_SET_SCREENBRIGHT, 120, "");
        assertEquals(120, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_SCREENBRIGHT));
        // Start and stop are read back inverted: start gives 0 and stop gives 1.
        send(GameHelper.UNITY_MSG_STARTSCREENBRIGHT, 0, "");
        assertEquals(0, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_OPENSCREENLIGHT));
        send(GameHelper.UNITY_MSG_STOPSCREENBRIGHT, 0, "");
        assertEquals(1, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_OPENSCREENLIGHT));
        send(GameHelper.UNITY_MSG_SET_HANG_UP, 1, "");
        assertEquals(1, GameHelper.m_HangUpInBG);
        // The crash-test message only logs under the tag GameHelper, with the first and second int
        // parameters (7 and 0).
        send(GameHelper.UNITY_MSG_CRASH_TEST, 7, "");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GameHelper");
        assertEquals("Crash Test Start: 7, 0", logs.get(logs.size() - 1).msg);
        File shot = new File(activity.getFilesDir(), "shot.png");
        // The path is wrapped in a file Uri and broadcast as a media-scan intent; the file does
        // not have to exist.
        send(GameHelper.UNITY_MSG_BROADCASR, 0, shot.getPath());
        Intent scan = shadowOf(activity.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(shot), scan.getData());
    }

    @Test
    public void unknownMessageIdIsIgnored() {
        // An unhandled ID does nothing, even with parameters that would be valid for read-file: no
        // reply, no hang-up flag and no broadcast.
        send(99, 5, "local_version.dat");
        assertTrue(UnityPlayer.messages.isEmpty());
        assertEquals(0, GameHelper.m_HangUpInBG);
        assertTrue(shadowOf(activity.getApplication()).getBroadcastIntents().isEmpty());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void deviceQueriesAnswerFromTheDevice() {
        assertEquals(activity.getApplicationInfo().sourceDir, GameHelper.GetStringFromPlatform(1));
        assertEquals("a1b2c3", GameHelper.GetStringFromPlatform(4));
        assertEquals(Build.BRAND + " " + Build.MODEL + " Os:35," + Build.VERSION.RELEASE, GameHelper.GetStringFromPlatform(5));
        assertEquals("861234567890123", GameHelper.GetStringFromPlatform(9));
        // 1080x1920 pixels at 480 dpi: a diagonal of 4.59 inches.
        assertEquals(458, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_CAL_PHYSCREEN));
        assertTrue(GameHelper.GetLongFromPlatform(2) > 0);
        assertTrue(GameHelper.GetLongFromPlatform(4) <= GameHelper.GetLongFromPlatform(5));
        assertTrue(GameHelper.GetCpu().endsWith("&" + Build.HARDWARE));
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        // A connected mobile network of type LTE maps to "4G"; with no active network the answer
        // is "unknown".
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", GameHelper.GetNetWorkType());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("unknown", GameHelper.GetNetWorkType());
    }

    @Test
    public void initReadsTheDeviceWithoutPhoneStatePermission() {
        // Without phone-state permission Init still runs. ANDROID_ID is changed after setup to
        // show that Init reads it again.
        telephony().setReadPhoneStatePermission(false);
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        GameHelper.Init(activity);
        assertEquals("d4e5f6", GameHelper.GetStringFromPlatform(4));
    }

    @Test
    public void carrierGroupsFollowTheSimOperator() {
        // Each row is SIM operator code, expected group number and expected name. Codes 46000 and
        // 46002 share group 2, and an unlisted code gives -1 with an empty name.
        String[][] cases = {{"46000", "2", "中国移动"}, {"46002", "2", "中国移动"}, {"46001", "0", "中国联通"},
                {"46003", "1", "中国电信"}, {"310260", "-1", ""}};
        for (String[] c : cases) {
            telephony().setSimOperator(c[0]);
            assertEquals(c[0], Integer.parseInt(c[1]), GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_NET_SUPPLYER));
            assertEquals(c[0], c[2], GameHelper.GetStringFromPlatform(6));
        }
    }

    @Test
    public void assetOffsetIsReadFromTheApkReopenedAfterClose() throws IOException {
        activity.getApplicationInfo().sourceDir = apk("assets/data.bin").getPath();
        send(GameHelper.UNITY_MSG_CLOSE_APK_ZIP, 0, "");
        // Traced: "assets/data.bin" is 15 characters, so the data starts at byte 45.
        assertEquals(30 + "assets/data.bin".length(), offsetInApk("data.bin"));
        activity.getApplicationInfo().sourceDir = apk("assets/more/data.bin").getPath();
        // Without a close message the first APK stays open, so an entry that exists only in the
        // new file is not found.
        assertEquals(-1, offsetInApk("more/data.bin"));
        send(GameHelper.UNITY_MSG_CLOSE_APK_ZIP, 0, "");
        // After closing, the new file is read: 30 plus 20 gives 50.
        assertEquals(30 + "assets/more/data.bin".length(), offsetInApk("more/data.bin"));
    }

    @Test
    public void assetNotInTheApkHasNoOffset() throws IOException {
        activity.getApplicationInfo().sourceDir = apk("assets/data.bin").getPath();
        send(GameHelper.UNITY_MSG_CLOSE_APK_ZIP, 0, "");
        // An asset absent from the APK gives -1 rather than an exception.
        assertEquals(-1, offsetInApk("missing.bin"));
    }

    @Test
    public void fileHelpersAndCaches() throws IOException {
        File file = new File(activity.getFilesDir(), "save.txt");
        assertFalse(GameHelper.FileExist(file.getPath()));
        // SaveStringToFile returns true and writes the string's bytes unchanged.
        assertTrue(GameHelper.SaveStringToFile(file.getPath(), "hello"));
        assertTrue(GameHelper.FileExist(file.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Once storage reads as mounted, the SD card path is the external storage directory.
        assertEquals(Environment.getExternalStorageDirectory().getPath(), GameHelper.GetSdCardPath());
        assertTrue(GameHelper.EnableDeltaUpdate());
        activity.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The query answers with the value that setStreamVolume captured, so it has to run after
        // the volume changes.
        GameHelper.setStreamVolume();
        assertEquals(5, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_GET_STREAM_VOLUME));
        // The battery percent is stored exactly as passed and returned by the matching query.
        GameHelper.SetCurrentBatteryPersent(80);
        assertEquals(80, GameHelper.GetIntFromPlatform(GameHelper.PLATFORM_MSG_BATTERY_Persent));
    }
}
