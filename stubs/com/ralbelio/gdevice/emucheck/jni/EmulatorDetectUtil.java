// Stand-in for the device SDK's native emulator detection (a JNI library not shipped here):
// looks at the kernel and hardware names an emulator reports.
package com.ralbelio.gdevice.emucheck.jni;

import android.content.Context;
import android.os.Build;

import com.ralbelio.gdevice.hardware.CPUUtils;

public class EmulatorDetectUtil {

    public static boolean isEmulatorFromAll(Context context) {
        return "1".equals(CPUUtils.getSystemProperty("ro.kernel.qemu", "0"))
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu");
    }
}
