/*
 * Hosts the game on top of the Unity player activity. A static initializer loads the native
 * libraries, and onCreate sets up native library patching before the base setup, then the asset
 * manager and SDK lifecycle observers after it. Most lifecycle callbacks are then forwarded to
 * GCloudAppLifecycle and, for several, to the WxGameLifeCycle hooks. Permission requests share one
 * request code and one stored callback: results from RequestPermission come back through
 * onRequestPermissionsResult to whatever callback AddPermissionCallBack last set.
 */
package com.tencent.dontstarve;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbelio.il2cpphotupdate.GIL2CppHotUpdateInterface;
import com.ralbelio.soupdate.GUpdateSoInterface;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tencent.wx.garvavex.WxGameLifeCycle;
import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativeread.reset.com.nativeread.NativeHelper;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Request code attached to both permission requests made through this activity;
     * onRequestPermissionsResult does not filter on it.
     */
    private final int PermissionRequestCode = 100;
    static {
        // Loaded first and outside the try, so a missing NativeLib fails class initialization and
        // the activity cannot load. The plugin loads below only log their failures.
        System.loadLibrary("NativeLib");
        try {
            // Plugins load in this fixed order; loadPluginByReflection swallows its own failures,
            // so one missing plugin does not stop the rest.
            loadPluginByReflection("PluginCrosCurl");
            loadPluginByReflection("TDataMaster");
            loadPluginByReflection("GPixUI");
            loadPluginByReflection("CrashSightPlugin");
            loadPluginByReflection("GPM");
            loadPluginByReflection("HttpDnsPlugin");
            loadPluginByReflection("MSDKPIXCore");
            loadPluginByReflection("gcloud");
            loadPluginByReflection("tersafe");
            loadPluginByReflection("tgpa");
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d("LaunchLog", "OtherLib_End");
    }

    // 反射加载插件
    public static void loadPluginByReflection(String plugin_name) {
        try {
            // The helper class is looked up by name at run time; if it is absent,
            // ClassNotFoundException lands in the fallback below.
            Class<?> cls = Class.forName("com.tencent.gcloud.plugin.PluginUtils");
            Method loadLibraryMethod = cls.getDeclaredMethod("loadLibrary", String.class);

            // loadLibrary is static, so the class object passed as receiver is ignored. A failure
            // inside it arrives wrapped in InvocationTargetException, which also triggers the
            // fallback.
            loadLibraryMethod.invoke(cls, plugin_name);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Fallback loads the library directly. UnsatisfiedLinkError is an Error, not an
                // Exception, so it is caught explicitly next to Exception.
                System.loadLibrary(plugin_name);
            } catch (Exception | UnsatisfiedLinkError loadError) {
                loadError.printStackTrace();
            }
        }
    }

    /**
     * Asks only for permissions not yet granted, and skips null entries. If the list is empty or
     * everything is already granted, no request is made and no result callback follows. A null
     * activity or list returns at once.
     */
    private void RequestPermission(Activity activity, List<String> permissions, int requestCode) {
        if (activity == null || permissions == null) {
            return;
        }
        List<String> myPermissions = new ArrayList<String>();
        for (int i = 0; i < permissions.size(); i++) {
            String permission = permissions.get(i);
            if (permission == null) {
                continue;
            }
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                myPermissions.add(permission);
            }
        }
        if (myPermissions.size() > 0) {
            // Request
            String[] permissionArray = new String[myPermissions.size()];
            myPermissions.toArray(permissionArray);
            // The system dialog runs asynchronously; the outcome arrives later in
            // onRequestPermissionsResult with this requestCode.
            ActivityCompat.requestPermissions(activity, permissionArray, requestCode);
        }
    }

    private void GCloudSDKRequestDynamicPermissions() {
        List<String> permissions = new ArrayList<String>();
        RequestPermission(this, permissions, PermissionRequestCode);
    }

    /**
     * Single-permission entry point; a null permission is skipped inside the helper, which makes
     * the call a no-op.
     */
    public void RequestPermission(String permission){
        List<String> permissions = new ArrayList<String>();
        permissions.add(permission);
        RequestPermission(this, permissions, PermissionRequestCode);
    }

    /**
     * Holds a single callback; AddPermissionCallBack replaces it, and nothing here clears it.
     */
    private IPermissionCallBack permissionCallBack = null;

    /**
     * Reads a text asset and joins its lines with no separator, so "1.0" and "2" on two lines
     * yield "1.02". On any read error, including a missing asset, it returns the empty string.
     */
    private String loadApkVersion(String fileName) {
        String version = "";
        AssetManager assetManager = getAssets();
        try {
            InputStream stream = assetManager.open(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(stream));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            stream.close();
            version = sb.toString();
            Log.i("SoUpdateLog", "loadApkVersion: " + version);
        } catch (Exception e) {
            Log.i("SoUpdateLog", "loadApkVersion error: " + e.toString());
            e.printStackTrace();
        }
        return version;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // In the helper process ProcessPhoenix uses to relaunch the app, none of the game setup
        // below runs.
        if (ProcessPhoenix.isPhoenixProcess(this))
            return;

        GameHelper.Init(this);

        List<String> myLoadSoList = Arrays.asList(
                "libil2cpp.so");
        // Patch files live under the app-specific external files directory: the version record at
        // its root and replacement libraries in its sores subfolder.
        String patchDir = getExternalFilesDir(null).toString();

        try {
            GUpdateSoInterface.setPatchVerPath(patchDir + "/local_version.dat");
        } catch (IOException e) {
            Log.i("SoUpdateLog", "setPatchVerPath onCreate: " +e.getMessage());
            e.printStackTrace();
        }

        // The version text bundled in the APK assets is handed to the updater alongside the
        // on-device version path; an unreadable asset passes an empty string.
        String sLocalVersionBuf = loadApkVersion("local_version.dat");
        Log.i("SoUpdateLog", "onCreate content: " + sLocalVersionBuf);
        GUpdateSoInterface.setAPKVersionBuf(sLocalVersionBuf);

        // Library patching and the metadata directory are set up before super.onCreate, so they
        // are in place before the base player activity starts. Only libil2cpp.so is listed for
        // loading from the patch folder.
        GUpdateSoInterface.loadPatchDirSo(this, patchDir + "/sores", myLoadSoList);
        GIL2CppHotUpdateInterface.SetGlobalMetaDataPatchDirEx(patchDir + "/sores");

        super.onCreate(savedInstanceState);

        setFullScreen();
        SetAssetManager();

        // Observers are registered by class name and added before GCloudAppLifecycle.onCreate is
        // forwarded at the end of this method.
        GCloudAppLifecycle.Instance.addObserverByName("com.itop.gcloud.msdk.core.lifecycle.PluginMSDKLifecycle");
        GCloudAppLifecycle.Instance.addObserverByName("com.tencent.gcloud.GCloudAppLifecycleListener");
        GCloudAppLifecycle.Instance.addObserverByName("com.tdatamaster.tdm.gcloud.lifecycle.PluginReportLifecycle");
        GCloudSDKRequestDynamicPermissions();

        GCloudAppLifecycle.Instance.onCreate(this, savedInstanceState);
    }

    public void setFullScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cutout and immersive flags apply only on API 28 and above; older devices keep
                // the default window.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    WindowManager.LayoutParams attributes = getWindow().getAttributes();
                    attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    getWindow().setAttributes(attributes);
                    View decorView = getWindow().getDecorView();
                    // Flags are ORed into the current visibility, so bits set elsewhere are kept.
                    decorView.setSystemUiVisibility(
                            decorView.getSystemUiVisibility()
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN); // hide status bar
                }
            }
        });

    }

    public void SetAssetManager() {
        // Builds the expansion-file path. For example, package a.b with version code 7 gives
        // <external storage>/Android/obb/a.b/main.7.a.b.obb. Native code gets the asset manager,
        // whether that file exists, and its path.
        String obbPath = Environment.getExternalStorageDirectory()
                + "/Android/obb/" + getPackageName() + File.separator
                + "main."+ getVersionCode(this) +"." + getPackageName() + ".obb";
        boolean hasObb = new File(obbPath).exists();
        NativeHelper.SetAssetManager(this.getAssets(), hasObb, obbPath);
    }

    /**
     * Returns 0 when the package lookup fails, which makes SetAssetManager look for
     * main.0.<package>.obb.
     */
    private static int getVersionCode(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Each lifecycle override calls super first, then forwards to GCloudAppLifecycle and, where
     * present, the WxGameLifeCycle hooks.
     */
    @Override
    public void onStart() {
        super.onStart();
        GCloudAppLifecycle.Instance.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

        GCloudAppLifecycle.Instance.onResume();
        WxGameLifeCycle.onResume(getIntent());
    }

    @Override
    public void onPause() {
        super.onPause();

        GCloudAppLifecycle.Instance.onPause();
        WxGameLifeCycle.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        GCloudAppLifecycle.Instance.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        GCloudAppLifecycle.Instance.onDestroy();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        GCloudAppLifecycle.Instance.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        GCloudAppLifecycle.Instance.onNewIntent(intent);
        WxGameLifeCycle.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        GCloudAppLifecycle.Instance.onActivityResult(requestCode, resultCode, data);
        WxGameLifeCycle.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        GCloudAppLifecycle.Instance.onRequestPermissionsResult(requestCode, permissions, grantResults);
        WxGameLifeCycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results reach the dispatcher, the Wx hooks and the stored callback whatever the request
        // code; the callback gets only the permissions and results arrays.
        if (permissionCallBack != null) {
            Log.i("onRequestPermissionsResult:", "permissionCallBack");
        	permissionCallBack.RequestPermissionCallBack(permissions,grantResults);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        WxGameLifeCycle.onWindowFocusChanged(hasFocus);
    }

    public void OnReStartApp() {
        Log.i("MainActivity","OnReStartApp");
        // ProcessPhoenix relaunches the app through its own helper process, which is why onCreate
        // checks isPhoenixProcess.
        ProcessPhoenix.triggerRebirth(this);
    }
    public void JumpSetting() {
        // Opens this app's system details page. If no activity can handle it, the error is logged
        // instead of thrown.
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        try {
            startActivity(intent);
        } catch (Exception e) {
            Log.d("JumpSetting", "JumpSetting called failed!"+e.toString());
            e.printStackTrace();
        }
    }

    public void AddPermissionCallBack(IPermissionCallBack callBack) {
    	// Replaces any earlier callback; passing null stops forwarding of permission results.
    	permissionCallBack=callBack;
    }

    public int OnCheckPermissionStatus(String permission) {

        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return ContextCompat.checkSelfPermission(getApplicationContext(),permission);
    }

    public boolean ShowRequestPermissionRationale(String permission) {
        // True when the system advises explaining the permission before asking again; false before
        // the first request and after the user chose not to be asked again.
        return ActivityCompat.shouldShowRequestPermissionRationale(this,permission);
    }
}
