/*
 * Runs Routine's sampling loop against the test GPMNativeHelper, which records each post as a list
 * of the method name followed by its arguments. It also supplies a frame counter that the tests
 * set. APMCCStrategy's leading ints set how often each sample is taken, and a zero turns that
 * sample off. With the PSS, battery and traffic ints all zero, nothing runs at all, and optional
 * strings add facts such as battery save mode. markLevel starts posting, pause and background stop
 * it, and continue, foreground and markLevelFin control it after that. The helpers read the shared
 * post list under its lock, because the sampling thread appends to it concurrently.
 */
package com.tencent.gcloud.gpm.apm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RoutineTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearNative() {
        // Posts and fps values are static, so both are drained here. getFpsList is called only to
        // take whatever an earlier test left behind.
        GPMNativeHelper.received.clear();
        Routine.getFpsList();
    }

    @Test
    public void samplingLoopPostsMemoryBatteryAndFpsToNative() throws Exception {
        // Traced: level 45 out of scale 50 is 90 percent, as postBatteryInfo reports, while
        // temperature and voltage pass through unchanged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 50).putExtra(BatteryManager.EXTRA_TEMPERATURE, 325)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 3900)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, -250000);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // The frame counter reads 100 at the first pass. It is raised to 220 before the second,
        // giving 120 frames for that pass.
        GPMNativeHelper.frames = 100;
        Routine routine = new Routine(app, new APMCCStrategy(1, 1, 0, 0, 0, "LOCAL_SETTLE", "BATTERY_ENERGY"), "maker");
        routine.start();
        routine.markLevel();

        // The first current post marks a completed pass, so its PSS, battery and thermal posts are
        // already in place.
        waitFor("postBatteryCurrent", 1);
        GPMNativeHelper.frames = 220;
        List<Object> pss = last("postPssValue");
        assertTrue((Integer) pss.get(1) > 0);
        // With one sample so far, the scene maximum equals that sample.
        assertEquals(pss.get(1), routine.getSceneMaxPss());
        assertEquals(Arrays.asList("postBatteryInfo", 90, 325, 3900, BatteryManager.BATTERY_STATUS_CHARGING), last("postBatteryInfo"));
        assertEquals(-250000, last("postBatteryCurrent").get(1));
        assertEquals(PowerManager.THERMAL_STATUS_SEVERE, last("postThermalState").get(1));
        // Without "BATTERY_SAVE_MODE" among the strategy strings, save mode is never posted.
        assertEquals(0, count("postBatterySaveMode"));

        waitFor("postBatteryCurrent", 2);
        routine.markLevelFin();
        List<Float> fps = Routine.getFpsList();
        // Finishing the level after two passes leaves exactly one fps value, from the 120-frame
        // pass.
        assertEquals(1, fps.size());
        // 120 frames over a pass of a little more than a second
        assertTrue(fps.toString(), fps.get(0) > 60 && fps.get(0) <= 120);
    }

    @Test
    public void intervalsCountPassesAndZeroTurnsASampleOff() throws Exception {
        // With these intervals, the first two PSS posts carry the same value and the OOM factor
        // appears once in three PSS posts. The zero intervals post nothing, and no fps value is
        // kept.
        Routine routine = new Routine(app, new APMCCStrategy(2, 0, 0, 3, 0), "maker");
        routine.start();
        routine.markLevel();
        waitFor("postPssValue", 3);
        routine.markLevelFin();

        List<List<Object>> pss = all("postPssValue");
        assertEquals(pss.get(0), pss.get(1));
        assertEquals(1, count("postOomMemFactor"));
        assertEquals(0, count("postBatteryInfo") + count("postNetTraffic") + count("postFreshRate"));
        assertEquals(0, Routine.getFpsList().size());
    }

    @Test
    public void withoutPssBatteryOrTrafficNothingRunsAndCallsStillWork() throws Exception {
        Routine routine = new Routine(app, new APMCCStrategy(0, 0, 0, 1, 1), "maker");
        routine.start();
        routine.markLevel();
        routine.markLevelPause();
        routine.markLevelContinue();
        routine.backgroud();
        routine.foreground();
        routine.markLevelFin();
        // The sleep gives any sampling thread time to post; none does.
        Thread.sleep(300);
        assertEquals(0, GPMNativeHelper.received.size());
    }

    @Test
    public void markPauseContinueBackgroundForeground() throws Exception {
        PowerManager pm = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        Routine routine = new Routine(app, new APMCCStrategy(1, 0, 0, 0, 0, "BATTERY_SAVE_MODE"), "maker");
        routine.start();
        // start alone posts nothing; sampling begins only at markLevel.
        Thread.sleep(300);
        assertEquals(0, count("postPssValue"));

        routine.markLevel();
        waitFor("postPssValue", 1);
        assertEquals(1, count("postBatterySaveMode"));
        routine.markLevelPause();
        // While paused, 1.5 seconds pass without a new PSS post.
        Thread.sleep(1500);
        assertEquals(1, count("postPssValue"));
        routine.markLevelContinue();
        waitFor("postPssValue", 2);

        routine.backgroud();
        // In the background PSS stops, but a thermal change reaching the looper is still posted
        // once.
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        ShadowLooper.idleMainLooper();
        Thread.sleep(1500);
        assertEquals(2, count("postPssValue"));
        assertEquals(1, count("postThermalState"));
        shadowOf(pm).setIsPowerSaveMode(true);
        // Two foreground calls add only one save-mode post, and it carries true now that power
        // save is on.
        routine.foreground();
        routine.foreground();
        assertEquals(Arrays.asList("postBatterySaveMode", true), last("postBatterySaveMode"));
        assertEquals(2, count("postBatterySaveMode"));
        waitFor("postPssValue", 3);
        shadowOf(pm).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_CRITICAL);
        ShadowLooper.idleMainLooper();
        assertEquals(PowerManager.THERMAL_STATUS_CRITICAL, last("postThermalState").get(1));

        routine.markLevelFin();
        // After markLevelFin no further PSS post appears.
        Thread.sleep(1500);
        assertEquals(3, count("postPssValue"));
    }

    /**
     * Copies matching posts while holding the lock on received, since the sampling thread appends
     * to it at the same time.
     */
    private static List<List<Object>> all(String name) {
        List<List<Object>> found = new ArrayList<>();
        synchronized (GPMNativeHelper.received) {
            for (List<Object> post : GPMNativeHelper.received) {
                if (post.get(0).equals(name)) found.add(post);
            }
        }
        return found;
    }

    private static int count(String name) {
        return all(name).size();
    }

    /**
     * Throws if nothing with that name has been posted.
     */
    private static List<Object> last(String name) {
        List<List<Object>> found = all(name);
        return found.get(found.size() - 1);
    }

    /**
     * Polls every 20 ms and fails with the post name and count once 5 seconds have passed.
     */
    private static void waitFor(String name, int n) throws InterruptedException {
        for (int t = 0; count(name) < n; t += 20) {
            assertTrue("no " + name + " #" + n, t < 5000);
            Thread.sleep(20);
        }
    }
}
