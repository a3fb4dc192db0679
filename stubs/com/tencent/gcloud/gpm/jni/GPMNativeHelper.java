// Stand-in for the GPM SDK's native side: keeps and logs what the Java sampler posts to it, and
// hands back the frame count the engine has drawn.
package com.tencent.gcloud.gpm.jni;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class GPMNativeHelper {
    /** Frames the engine has drawn so far; the engine (here its caller) advances it. */
    public static volatile int frames;
    /** Each post received, in order: its name, then its arguments. */
    public static final List<List<Object>> received = Collections.synchronizedList(new ArrayList<>());

    private static void keep(Object... post) {
        List<Object> entry = Arrays.asList(post);
        received.add(entry);
        Log.i("GPMNativeHelper", entry.toString());
    }

    public static int getNativeFrames() {
        return frames;
    }

    public static void postBatterySaveMode(boolean saveMode) { keep("postBatterySaveMode", saveMode); }

    public static void postNetworkState(int type, boolean connected) { keep("postNetworkState", type, connected); }

    public static void postPssValue(int pss, int graphic, int egl, int swap) { keep("postPssValue", pss, graphic, egl, swap); }

    public static void postNetTraffic(int type, long txBytes, long txPackets, long rxBytes, long rxPackets) {
        keep("postNetTraffic", type, txBytes, txPackets, rxBytes, rxPackets);
    }

    public static void postOomMemFactor(int trimLevel) { keep("postOomMemFactor", trimLevel); }

    public static void postFreshRate(int rate) { keep("postFreshRate", rate); }

    public static void postThermalState(int status) { keep("postThermalState", status); }

    public static void postBatteryInfo(int level, int temperature, int voltage, int status) {
        keep("postBatteryInfo", level, temperature, voltage, status);
    }

    public static void postBatteryCurrent(int microAmps) { keep("postBatteryCurrent", microAmps); }
}
