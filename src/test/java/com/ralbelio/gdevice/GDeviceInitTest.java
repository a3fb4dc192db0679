/*
 * Exercises GDeviceInterface init against a local GDeviceServer, which serves config files from a
 * temporary folder and records the reports it receives. The tests cover asynchronous init with a
 * completion callback, syncInit's boolean result, a fallback to local files, the init4Ue path, and
 * report redirection through updateSubmit. setUp writes a settings file whose two URLs point at
 * the server. It then serves a level table that grades this model "ultra" and a GPU frequency
 * table. Only after that does it set preInit, project, grade priority, GPU name and report URL,
 * and finally the settings path. tearDown clears the report URL before stopping the server.
 */
package com.ralbelio.gdevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;

import com.tencent.dontstarve.MainActivity;

import gdeviceserver.GDeviceServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Init in its three modes against the loopback config host, and the report. */
@RunWith(RobolectricTestRunner.class)
public class GDeviceInitTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;
    private File served;
    private GDeviceServer server;

    /**
     * Package-private and static so GDeviceFactsTest can reuse it; the text overwrites any file
     * already there.
     */
    static void write(File dir, String name, String text) throws Exception {
        Files.writeString(new File(dir, name).toPath(), text);
    }

    /** A device_level.json whose project table grades this model. */
    static String levels(String level) {
        // The table lists the project as "PROJ" while the tests set "proj", yet they still get the
        // graded level, so the project match here does not depend on case.
        return "{\"model_comparative_table_proj_custom\": [{\"project_id\": [\"PROJ\"], \"level\": {\""
                + Build.MODEL + "\": \"" + level + "\"}}]}";
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        served = tmp.newFolder("served");
        server = new GDeviceServer(served);
        File settings = tmp.newFolder("settings");
        write(settings, "device_url_info_config.json", "{\"device_level\": \"" + server.configUrl("device_level.json")
                + "\", \"device_hardware_info\": \"" + server.configUrl("device_hardware_info.json") + "\"}");
        // The served tables grade this model "ultra" and give the GPU a clock.
        write(served, "device_level.json", levels("ultra"));
        write(served, "device_hardware_info.json", "{\"android_gpu_freq\": [{\"Adreno (TM) 740\": \"719\"}]}");
        // Resets the static gpuFreq, so a clock cached by an earlier test cannot satisfy the clock
        // assertion.
        FileUtil.gpuFreq = "";
        // This test class uses 0 here. The no-network test calls preInit again with 400, and its
        // init then finishes before returning.
        GDeviceInterface.preInit(0);
        GDeviceInterface.setProjectID("proj");
        GDeviceInterface.setGradePriority("cpu");
        GDeviceInterface.setDeviceGpuInfo("Adreno (TM) 740");
        GDeviceInterface.updateSubmit(server.reportUrl());
        GDeviceInterface.setNewFilePath(settings.getPath());
    }

    @After
    public void tearDown() {
        GDeviceInterface.updateSubmit("");
        server.stop();
    }

    /**
     * Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each pass so
     * callbacks posted to the main thread run. On timeout it returns quietly and leaves the
     * failure to the assertion that follows.
     */
    private static void idleUntil(boolean[] done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void asyncInitFetchesSavesGradesAndReports() throws Exception {
        boolean[] done = {false};
        GDeviceInterface.init(activity, () -> done[0] = true);
        // The callback has not run when init returns, which shows the fetch and grading happen off
        // the calling thread.
        assertFalse(done[0]);
        idleUntil(done);

        assertTrue(done[0]);
        assertEquals("ultra", GDeviceInterface.getDeviceLevelResult(activity));
        assertEquals("719", GDeviceInterface.getGpuClockSpeed());
        // The fetched hardware table is saved under the external files dir, which needs the
        // mounted storage state set in setUp.
        assertTrue(new File(activity.getExternalFilesDir(""), "device_hardware_info.json").exists());
        assertTrue(server.awaitReports(1, 5000));
        String report = server.reports.get(0);
        // The report is form-encoded: an eventid plus a JSON msg that carries the project ID. The
        // report is also the assertion message, so it prints on failure.
        assertTrue(report, report.startsWith("eventid=16000001&msg={") && report.contains("\"projectid\":\"proj\""));
    }

    @Test
    public void syncInitIsTrueOnlyWhenBothFilesWereFetched() throws Exception {
        assertTrue(GDeviceInterface.syncInit(activity));
        assertEquals("ultra", GDeviceInterface.getDeviceLevelResult(activity));

        // With one served file removed, syncInit returns false even though device_level.json is
        // still fetched.
        new File(served, "device_hardware_info.json").delete();
        assertFalse(GDeviceInterface.syncInit(activity));
    }

    @Test
    public void noNetworkUsesLocalFilesAndSendsNothing() throws Exception {
        // The local folder holds only device_level.json graded "low". Init finishes before
        // returning, syncInit is true, and no report reaches the server within 300 ms.
        GDeviceInterface.preInit(400);
        File local = tmp.newFolder("local");
        write(local, "device_level.json", levels("low"));
        GDeviceInterface.setNewFilePath(local.getPath());
        boolean[] done = {false};
        GDeviceInterface.init(activity, () -> done[0] = true);

        assertTrue(done[0]);
        assertTrue(GDeviceInterface.syncInit(activity));
        assertEquals("low", GDeviceInterface.getDeviceLevelResult(activity));
        assertFalse(server.awaitReports(1, 300));
    }

    @Test
    public void unrealInitCompletesThroughTheEngineLibrary() throws Exception {
        GDeviceInterface.init4Ue(activity);
        // The native callback is posted before the report is sent; running it needs its JNI function.
        assertTrue(server.awaitReports(1, 5000));
        // Idling the looper runs the posted callback, after which the level is "ultra".
        ShadowLooper.idleMainLooper();
        assertEquals("ultra", GDeviceInterface.getDeviceLevelResult(activity));
    }

    @Test
    public void updateSubmitTurnsReportsOffAndMovesThem() throws Exception {
        // An empty URL turns reporting off, so this first syncInit sends nothing.
        GDeviceInterface.updateSubmit("");
        GDeviceInterface.syncInit(activity);

        GDeviceServer other = new GDeviceServer(served);
        try {
            GDeviceInterface.updateSubmit(other.reportUrl());
            GDeviceInterface.syncInit(activity);
            assertTrue(other.awaitReports(1, 5000));
            // The original server got nothing, either from the run with reporting off or from the
            // run redirected to the other server.
            assertTrue(server.reports.isEmpty());
        } finally {
            other.stop();
        }
        // A string that does not parse as a URL leaves EventSubmit.serverUrl at the fixed default
        // asserted below.
        GDeviceInterface.updateSubmit("not a url");
        assertEquals("http://203.0.113.15:8080", EventSubmit.serverUrl);
    }
}
