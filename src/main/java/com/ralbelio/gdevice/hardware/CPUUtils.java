/*
 * Small device helpers: a system property read by reflection with a fallback, a digit scanner over
 * byte buffers of text, and a shared string of core speeds.
 */
package com.ralbelio.gdevice.hardware;

import android.util.Log;

public class CPUUtils {
    /**
     * Maximum frequency of every core in Hz, comma separated; EquipmentPO appends to it.
     */
    public static String allCpuSpeed = "";

    /**
     * Reads a system property through android.os.SystemProperties; def when it is unset or cannot
     * be read.
     */
    public static String getSystemProperty(String key, String def) {
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            // Reflection is used because SystemProperties is hidden API. Any failure to find or
            // call it lands in the catch and yields def.
            String value = (String) systemProperties.getMethod("get", String.class).invoke(null, key);
            return value == null || value.isEmpty() ? def : value;
        } catch (Exception e) {
            Log.w("GBase-Device-5", "getSystemProperty " + key + " failed: " + e);
            return def;
        }
    }

    /**
     * The first run of digits from pos to the end of that line, e.g. 1800 for "cpu MHz : 1800.000";
     * -1 when the line holds none.
     */
    public static int parseNumberAt(byte[] buffer, int pos) {
        // The scan stops at the first newline, so a number on a later line is never returned: for
        // "abc\n42" scanned from 0 the result is -1.
        while (pos < buffer.length && buffer[pos] != '\n') {
            if (buffer[pos] >= '0' && buffer[pos] <= '9') {
                int start = pos;
                while (pos < buffer.length && buffer[pos] >= '0' && buffer[pos] <= '9') {
                    pos++;
                }
                // Only ASCII digits are read, so a minus sign is skipped and the value is never
                // negative. A run longer than an int can hold makes parseInt throw
                // NumberFormatException.
                return Integer.parseInt(new String(buffer, start, pos - start));
            }
            pos++;
        }
        return -1;
    }
}
