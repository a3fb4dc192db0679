// Stand-in for the GCloud plugin loader: loads a plugin's native library when it is here.
package com.tencent.gcloud.plugin;

import android.util.Log;

public class PluginUtils {
    public static void loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            Log.i("PluginUtils", "loaded plugin " + name);
        } catch (UnsatisfiedLinkError e) {
            Log.i("PluginUtils", "plugin " + name + " is not here, not loaded");
        }
    }
}
