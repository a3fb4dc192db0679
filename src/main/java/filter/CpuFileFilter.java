/*
 * Used as a File filter, where matches needs the whole name to fit: cpu0 passes, while cpufreq and
 * cpu0x fail.
 */
package filter;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the per-core folders of /sys/devices/system/cpu: "cpu" followed only by digits.
 */
public class CpuFileFilter implements FileFilter {
    @Override
    public boolean accept(File pathname) {
        return pathname.getName().matches("cpu[0-9]+");
    }
}
