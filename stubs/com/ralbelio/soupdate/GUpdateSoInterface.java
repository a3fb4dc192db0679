// Stand-in for the engine's .so hot-update library: loads patched libraries from the patch folder
// when a patch version is there and differs from the APK's own version.
package com.ralbelio.soupdate;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class GUpdateSoInterface {
    public static String patchVerPath;
    public static String apkVersion;
    public static String patchDir;
    public static final List<String> loaded = new ArrayList<>();

    public static void setPatchVerPath(String path) throws IOException {
        File parent = new File(path).getCanonicalFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent);
        }
        patchVerPath = path;
    }

    public static void setAPKVersionBuf(String version) {
        apkVersion = version;
    }

    public static void loadPatchDirSo(Context context, String dir, List<String> names) {
        patchDir = dir;
        File ver = patchVerPath == null ? null : new File(patchVerPath);
        if (ver == null || !ver.isFile()) {
            Log.i("SoUpdateLog", "no patch version, libraries come from the APK");
            return;
        }
        try {
            String patch = new String(Files.readAllBytes(ver.toPath()), StandardCharsets.UTF_8).replace("\n", "").replace("\r", "");
            if (patch.equals(apkVersion)) {
                Log.i("SoUpdateLog", "patch version equals the APK's, nothing to load");
                return;
            }
            for (String name : names) {
                File so = new File(dir, name);
                if (so.isFile()) {
                    System.load(so.getAbsolutePath());
                    loaded.add(so.getAbsolutePath());
                    Log.i("SoUpdateLog", "loaded patch " + so);
                }
            }
        } catch (IOException | UnsatisfiedLinkError e) {
            Log.w("SoUpdateLog", "patch load failed: " + e);
        }
    }
}
