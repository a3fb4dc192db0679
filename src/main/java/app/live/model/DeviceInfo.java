/*
 * Records the device model, hardware, brand and OS release from android.os.Build, together with
 * the memory, GPU type and renderer passed in by the caller. toJson writes them under snake_case
 * keys, with platform fixed at 1 by the constructor.
 */
package app.live.model;

import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    public String deviceName;
    public long mem;
    public String hardware;
    public String gpuType;
    public String renderer;
    public String brand;
    public String osVersion;
    public int osVersionInt;
    public int platform;

    public DeviceInfo(long mem, String gpuType, String renderer) {
        deviceName = Build.MODEL;
        hardware = Build.HARDWARE;
        // These placeholders are overwritten by the arguments below, so a null argument leaves
        // null rather than "unknow".
        this.gpuType = "unknow";
        this.renderer = "unknow";
        brand = Build.BRAND;
        // No separator is added: a release of 13 gives "Android13".
        osVersion = "Android" + Build.VERSION.RELEASE;
        osVersionInt = Build.VERSION.SDK_INT;

        platform = 1;

        this.mem = mem;
        this.gpuType = gpuType;
        this.renderer = renderer;
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("device_name", deviceName);
            o.put("mem", mem);
            o.put("hardware", hardware);
            o.put("gpu_type", gpuType);
            o.put("renderer", renderer);
            o.put("brand", brand);
            o.put("os_version", osVersion);
            o.put("os_version_int", osVersionInt);
            o.put("platform", platform);
        } catch (JSONException e) {
            // A null field is left out of the object, because JSONObject.put removes the key when
            // the value is null.
            e.printStackTrace();
        }
        return o;
    }
}
