/*
 * Exposes the device model and brand from android.os.Build as static strings.
 */
package garvavex.upload;

import android.os.Build;

public class DeviceInfo {
    public static String model = Build.MODEL;
    public static String brand = Build.BRAND;
}
