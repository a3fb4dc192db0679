// The GPM plugin's part after the app starts: creates the performance sampler, starts it, lets it
// sample for a few seconds while the engine draws 60 frames a second, calls the mark and
// background/foreground methods, and prints what reached the native side and the FPS samples.
// Run with: mvn -q test -Dtest=GpmRoutine -Dsurefire.failIfNoSpecifiedTests=false
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import com.tencent.dontstarve.MainActivity;
import com.tencent.gcloud.gpm.apm.Routine;
import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GpmRoutine {
    @Test
    public void sample() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        // The device's battery, as a phone's system broadcasts it.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_TEMPERATURE, 310));

        // Created after the sticky battery broadcast, so a battery receiver the routine registers
        // still gets the last intent: level 80 of scale 100, and temperature 310 in tenths of a
        // degree, 31.0 °C.
        Routine routine = new Routine(activity, new APMCCStrategy(1, 2, 2, 1, 1, "LOCAL_SETTLE", "BATTERY_SAVE_MODE"), Build.MANUFACTURER);
        routine.start();
        routine.markLevel();
        for (int s = 0; s < 3; s++) {
            Thread.sleep(1000);
            // 60 more frames are added after each second of sleep, so the three rounds show the
            // sampler 60 frames a second.
            GPMNativeHelper.frames += 60;
        }
        routine.markLevelPause();
        routine.markLevelContinue();
        routine.backgroud();
        routine.foreground();
        // One more second passes between foreground and markLevelFin, giving the sampler time
        // after the return to foreground.
        Thread.sleep(1000);
        routine.markLevelFin();
        routine.onDestroy();
        // Iterated while holding the list's own lock, so the printing does not run alongside code
        // that locks the same list to add to it.
        synchronized (GPMNativeHelper.received) {
            for (Object post : GPMNativeHelper.received) {
                System.out.println(post);
            }
        }
        // getFpsList is read statically from Routine, while getSceneMaxPss is read from this
        // routine.
        System.out.println("FPS " + Routine.getFpsList() + ", scene max PSS " + routine.getSceneMaxPss() + " KB");
    }
}
