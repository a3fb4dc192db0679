// Stand-in for the engine's native asset reader: keeps what the activity hands it.
package nativeread.reset.com.nativeread;

import android.content.res.AssetManager;
import android.util.Log;

public class NativeHelper {
    public static AssetManager assetManager;
    public static boolean hasObb;
    public static String obbPath;

    public static void SetAssetManager(AssetManager manager, boolean obb, String path) {
        assetManager = manager;
        hasObb = obb;
        obbPath = path;
        Log.i("NativeHelper", "SetAssetManager hasObb=" + obb + " obbPath=" + path);
    }
}
