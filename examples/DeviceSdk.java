// The engine's part for the device SDK after the app starts: settings, init against the loopback
// config/report stand-in (stubs/gdeviceserver), then the queries, printing what came back.
// Run with: mvn -q test -Dtest=DeviceSdk -Dsurefire.failIfNoSpecifiedTests=false
import android.app.Activity;
import android.os.Environment;

import com.ralbelio.gdevice.GDeviceInterface;
import com.tencent.dontstarve.MainActivity;

import gdeviceserver.GDeviceServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceSdk {
    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including whatever the SDK logs during init and the
        // queries, to standard output so it interleaves with the printed results.
        ShadowLog.stream = System.out;
        // Set before the activity is built, so any check of Environment.getExternalStorageState
        // during start-up or in the disk queries sees MEDIA_MOUNTED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The activity goes through create, start, resume and visible; it is the context handed to
        // init and to every query below that takes one.
        Activity a = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // The server is given src/main/assets; configUrl turns a file name there into the URL
        // written into the settings, and reportUrl gives the address passed to updateSubmit.
        GDeviceServer server = new GDeviceServer(new File("src/main/assets"));
        File settings = Files.createTempDirectory("gdevice").toFile();
        // The file must be named device_url_info_config.json inside the directory later passed to
        // setNewFilePath; its two keys, device_level and device_hardware_info, each point at one
        // of the server's config URLs.
        Files.writeString(new File(settings, "device_url_info_config.json").toPath(),
                "{\"device_level\": \"" + server.configUrl("device_level.json")
                + "\", \"device_hardware_info\": \"" + server.configUrl("device_hardware_info.json") + "\"}");

        // Project id, grade priority, report URL and settings path are all set before init, the
        // call that reads them.
        GDeviceInterface.setProjectID("demo");
        GDeviceInterface.setGradePriority("cpu");
        GDeviceInterface.updateSubmit(server.reportUrl());
        GDeviceInterface.setNewFilePath(settings.getPath());
        // An AtomicBoolean lets the init callback, which may run on another thread, publish
        // completion to this polling thread.
        AtomicBoolean done = new AtomicBoolean();
        GDeviceInterface.init(a, () -> done.set(true));
        // Robolectric runs main-looper posts only when idled, so each round sleeps 10 ms and then
        // idles it; at most 500 rounds, about 5 s, ending early once done is set.
        for (int i = 0; i < 500 && !done.get(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // Blocks until the server holds one report or its 5000 limit passes, so the final reports
        // line reflects what init sent.
        server.awaitReports(1, 5000);

        // done prints false when the 5 s poll above ran out before the init callback fired.
        System.out.println("init finished: " + done.get() + ", version " + GDeviceInterface.getGDeviceVersion());
        System.out.println("level: " + GDeviceInterface.getDeviceLevelResult(a));
        System.out.println("notch: " + GDeviceInterface.getNotchScreen(a) + ", screen info: " + GDeviceInterface.getAllScreenInfo()
                + ", offset: " + GDeviceInterface.getScreenSizeOffset());
        System.out.println("safe area: " + GDeviceInterface.getSafeArea(a) + " " + Arrays.toString(GDeviceInterface.getSafeAreaArray(a)));
        System.out.println("size: " + GDeviceInterface.getWidthPixels(a) + "x" + GDeviceInterface.getHeightPixels(a)
                + ", dpi " + GDeviceInterface.getDpi() + ", resolution " + GDeviceInterface.getResolution());
        System.out.println("cpu: " + GDeviceInterface.getCPUName() + ", cores " + GDeviceInterface.getCPUCount()
                + ", speed " + GDeviceInterface.getCPUSpeed() + " (" + GDeviceInterface.getAllCPUSpeed() + "), abi "
                + GDeviceInterface.getCpuABI() + ", serial " + GDeviceInterface.getCpuSerial());
        System.out.println("gpu: " + GDeviceInterface.getDeviceGpu() + ", clock " + GDeviceInterface.getGpuClockSpeed()
                + ", OpenGL " + GDeviceInterface.getOpenGLVersion(a));
        System.out.println("memory: " + GDeviceInterface.getTotalMemoryStr() + " (left " + GDeviceInterface.getLeftMemoryStr()
                + "), disk: " + GDeviceInterface.getDeviceDiskStr() + " (left " + GDeviceInterface.getLeftDiskStr() + ")");
        System.out.println("identity: id " + GDeviceInterface.getDeviceId() + ", " + GDeviceInterface.getDeviceName() + " "
                + GDeviceInterface.getDeviceModel() + ", OS " + GDeviceInterface.getDeviceOs() + ", country "
                + GDeviceInterface.getCountry() + ", language " + GDeviceInterface.getLanguage() + ", root "
                + GDeviceInterface.getBreakFlag() + ", simulator " + GDeviceInterface.isSimulatorStr());
        System.out.println("network: mac " + GDeviceInterface.getMacAddress(a) + ", carrier " + GDeviceInterface.getProvidersName(a)
                + ", APN " + GDeviceInterface.getAPNType(a) + ", IP " + GDeviceInterface.getLocalHostIp(a));
        // Printed after all queries, so it also shows any report those queries caused.
        System.out.println("reports received: " + server.reports);
        // Stops the server as the last step, after everything that could still send to it.
        server.stop();
    }
}
