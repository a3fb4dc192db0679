// Stand-in for the engine's IL2CPP metadata hot-update library: keeps the patch folder for the engine.
package com.ralbelio.il2cpphotupdate;

import android.util.Log;

public class GIL2CppHotUpdateInterface {
    public static String metaDataPatchDir;

    public static void SetGlobalMetaDataPatchDirEx(String dir) {
        metaDataPatchDir = dir;
        Log.i("IL2CppHotUpdate", "metadata patch dir " + dir);
    }
}
