/*
 * Checks the device facts that GDeviceInterface derives from a synchronous init under Robolectric.
 * It covers the screen entry matched by brand and model in a temporary device_level.json, and the
 * offset computed from the aspect ratio when no entry matches. The notch flag and the four-sided
 * safe area both follow from that offset. It also covers the configuration-change listener and the
 * CPU, ABI, device ID and OS facts. Each test builds a resumed MainActivity and sets preInit and
 * the project ID before pointing init at its own folder.
 */
package com.ralbelio.gdevice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;

import com.tencent.dontstarve.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The screen (table match, offset, notch, safe area, change listener) and the hardware facts. */
@RunWith(RobolectricTestRunner.class)
public class GDeviceFactsTest {
    /**
     * TemporaryFolder gives each test a fresh directory and removes it afterwards, so one test's
     * device_level.json never reaches another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Activity activity;

    @Before
    public void setUp() {
        // Robolectric's default screen: 320x470 px, 160 dpi.
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        GDeviceInterface.preInit(400);
        GDeviceInterface.setProjectID("proj");
    }

    /**
     * Writes one screen_table entry with the given name JSON, which can be a single string or an
     * array, and the given size with isRounded "1". It also writes a default config for this
     * package with coefficient 1.2 and default offset 50, then runs syncInit on that folder.
     */
    private void initWithScreenTable(String names, String size) throws Exception {
        File dir = tmp.newFolder();
        GDeviceInitTest.write(dir, "device_level.json", "{\"screen_table\": [{\"name\": " + names
                + ", \"info\": {\"size\": \"" + size + "\", \"isRounded\": \"1\"}}], \"default_screen_config\": [{\"package_name\": "
                + "[\"" + activity.getPackageName() + "\"], \"default_config\": {\"coefficient\": \"1.2\", \"default_screen_offset\": \"50\"}}]}");
        GDeviceInterface.setNewFilePath(dir.getPath());
        GDeviceInterface.syncInit(activity);
    }

    @Test
    public void listedDeviceTakesItsScreenInfo() throws Exception {
        // The array holds this device as "BRAND MODEL", so the entry matches and its info object
        // comes back verbatim. Size 80 becomes the offset, the notch flag and all four safe-area
        // sides.
        initWithScreenTable("[\"other phone\", \"" + Build.BRAND + " " + Build.MODEL + "\"]", "80");
        assertEquals("{\"size\":\"80\",\"isRounded\":\"1\"}", GDeviceInterface.getAllScreenInfo());
        assertEquals(80, GDeviceInterface.getScreenSizeOffset());
        assertTrue(GDeviceInterface.getNotchScreen(activity));
        assertArrayEquals(new int[]{80, 80, 80, 80}, GDeviceInterface.getSafeAreaArray(activity));
    }

    @Test
    public void listedDeviceSizeWithAFractionIsTruncated() throws Exception {
        // A bare string in the name field matches as well as an array does, and the size "80.5" is
        // cut to the int 80.
        initWithScreenTable("\"" + Build.BRAND + " " + Build.MODEL + "\"", "80.5");
        assertEquals(80, GDeviceInterface.getScreenSizeOffset());
    }

    @Test
    public void unlistedDeviceGetsAnOffsetFromItsAspectRatio() throws Exception {
        initWithScreenTable("\"other phone\"", "80");
        // 470/320 is over the coefficient 1.2: (470/320 - 1) / (13/6 - 1) * 60, truncated.
        assertEquals("", GDeviceInterface.getAllScreenInfo());
        // Traced: 470/320 is 1.46875, minus 1 gives 0.46875, and 13/6 minus 1 is about 1.1667. The
        // ratio of those is about 0.4018, times 60 is about 24.1, which truncates to 24.
        assertEquals(24, GDeviceInterface.getScreenSizeOffset());
        assertFalse(GDeviceInterface.getNotchScreen(activity));
        assertArrayEquals(new int[]{24, 24, 24, 24}, GDeviceInterface.getSafeAreaArray(activity));
        // Width comes back as a String of pixels, and the resolution is stored as height*width.
        assertEquals("320", GDeviceInterface.getWidthPixels(activity));
        assertEquals("470*320", EquipmentPO.getInstance().getM_strResolution());
    }

    @Test
    public void configurationChangeReachesTheScreenListener() {
        int[] changes = {0};
        // A one-element array carries the count, because a lambda can only capture effectively
        // final locals.
        GDeviceInterface.setScreenChangeListener(() -> changes[0]++);
        // The application here is UnityAppContext, and one configuration change reaches the
        // listener exactly once.
        RuntimeEnvironment.getApplication().onConfigurationChanged(new Configuration());
        assertTrue(RuntimeEnvironment.getApplication() instanceof UnityAppContext);
        assertEquals(1, changes[0]);
    }

    @Test
    public void hardwareFactsAreCollectedAtInit() throws Exception {
        // An empty settings path still lets syncInit collect the hardware facts checked below.
        GDeviceInterface.setNewFilePath("");
        GDeviceInterface.syncInit(activity);
        // Counts the cpuN entries in sysfs, the source the reported CPU count is expected to agree
        // with.
        String[] cores = new File("/sys/devices/system/cpu/").list((dir, name) -> name.matches("cpu[0-9]+"));
        assertEquals(String.valueOf(cores.length), GDeviceInterface.getCPUCount());
        // The ABI string is every supported ABI joined by commas, with a trailing comma after the
        // last one.
        assertEquals(String.join(",", Build.SUPPORTED_ABIS) + ",", GDeviceInterface.getCpuABI());
        assertFalse(GDeviceInterface.getDeviceId().isEmpty());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), GDeviceInterface.getDeviceOs());
    }
}
