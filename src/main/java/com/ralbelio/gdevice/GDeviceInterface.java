/*
 * Static facade through which native or engine callers reach device data: most methods forward to
 * the EquipmentPO singleton or read static fields of FileUtil, and the *Str variants turn numbers
 * into strings for string-only callers. Initialization goes through EquipmentPO.contentInit. It
 * runs asynchronously via init or init4Ue, which report completion through an InitCallback (for
 * init4Ue, the native nativeOnResult), or synchronously via syncInit. Setters such as
 * setProjectID, setGradePriority and updateSubmit store configuration in EquipmentPO and
 * EventSubmit. The notch, safe-area and screen-offset queries combine Android display APIs with
 * the values FileUtil holds in configMap, matched and matchedInfo.
 */
package com.ralbelio.gdevice;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.ralbelio.gdevice.utils.NotchScreenUtils;

/**
 * Java Device Sdk 代理类，对外提供与设备相关的信息获取
 * ---- 设备硬件信息获取，包括 CPU、GPU、Memory、Disk
 * ---- 设备分辨率、设备横竖屏变化监听
 * ---- 检测是否为模拟器
 */
public class GDeviceInterface {

    public final static boolean OLD_CODE = false;

    public final static String TAG = "GBase-Device-1";

    /**
     * 初始化完成时回调到 Native 层，结果为 "1"
     */
    public static synchronized native void nativeOnResult(String str);

    // 获取 SDK Version
    public static String getSdkVersion() {
        return EquipmentPO.getInstance().getSdkVersion();
    }

    /**
     * Fixed version string that init logs and getGDeviceVersion returns; it is separate from
     * getSdkVersion, which reads EquipmentPO.
     */
    private static final String SDK_VERSION = "2.2.10.2411011514";
    public static String getGDeviceVersion() {
        return SDK_VERSION;
    }


    public static void init(Activity activity, InitCallback callback) {
        Log.i(TAG, "SDK version is : " + SDK_VERSION);
        // 异步回调方式 异步方式在initFinish之后
        EquipmentPO.getInstance().setInitCallback(callback);
        // The callback is stored before contentInit starts; false selects the asynchronous mode,
        // whereas syncInit passes true.
        EquipmentPO.getInstance().contentInit(activity, false);
    }

    public static void init4Ue(Activity activity) {

        // Initialization must run on the main thread, so a call from any other thread is posted
        // with runOnUiThread and this method returns before initUnreal has run; completion arrives
        // later through nativeOnResult.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initUnreal(activity);
                }
            });
        } else {
            initUnreal(activity);
        }
    }

    private static void initUnreal(Activity activity) {
        // Set before contentInit, the same order init uses, so the finish notification is
        // forwarded to native code as "1".
        EquipmentPO.getInstance().setInitCallback(new InitCallback() {
            @Override
            public void initFinish() {
                nativeOnResult("1");
            }
        });
        EquipmentPO.getInstance().contentInit(activity, false);
    }

    // code 为 400 时标记为无网络
    public static void preInit(int code) {
        // Any code other than 400 clears the flag again, e.g. preInit(200) calls setNoNet(false).
        EquipmentPO.getInstance().setNoNet(code == 400);
    }

    /**
     * 更新上报地址，为空时关闭上报，地址不合法时使用默认地址
     */
    public static void updateSubmit(String url) {
        Log.i(TAG, "update submit url: " + url);
        // Null or empty disables submission and leaves the previous serverUrl in place.
        if (TextUtils.isEmpty(url)) {
            EventSubmit.enabled = false;
        } else {
            EventSubmit.enabled = true;
            // Validity is judged by Android's WEB_URL pattern, so a string such as "not a url" is
            // replaced by the built-in address while submission stays enabled.
            EventSubmit.serverUrl = Patterns.WEB_URL.matcher(url).matches() ? url : "http://203.0.113.15:8080";
        }
    }

    /**
     * 该方法可以设置新的文件路径
     */
    public static void setNewFilePath(String path) {
        // Stored in a static FileUtil field, so the new path is global to the process.
        FileUtil.filePath = path;
    }

    /**
     * 设置 gpu 硬件信息，对应 EquipmentPO 里面的 gpuHardWare 变量
     */
    public static void setDeviceGpuInfo(String gpuInfo) {
        EquipmentPO.getInstance().setGpuHardWare(gpuInfo);
    }

    public static void setGradePriority(String gradeLevel) {
        Log.i(TAG, "setGradePriority:" + gradeLevel);
        EquipmentPO.getInstance().setM_strFirstDeviceLevleJudgement(gradeLevel);
    }

    public static void setProjectID(String projectID) {
        Log.i(TAG, "setProjectID:" + projectID);
        EquipmentPO.getInstance().setM_strProjectID(projectID);
    }

    public static String getBreakFlag() {
        return EquipmentPO.getInstance().getBreakFlag();
    }

    /**
     * 注册 GBase Screen Change Listener
     *
     * @param listener listen object
     */
    public static void setScreenChangeListener(GDeviceScreenListener listener) {
        EquipmentPO.getInstance().setScreenListener(listener);
    }

    /**
     * 检测是否为模拟器
     */
    public static boolean isSimulator() {
        return EquipmentPO.getInstance().isSimulator();
    }

    public static String isSimulatorStr() {
        String isSimulator;
        // String form for string-only callers: "1" when EquipmentPO reports an emulator, otherwise
        // "0".
        if (isSimulator()) {
            isSimulator = "1";
        } else {
            isSimulator = "0";
        }
        return isSimulator;
    }

    public static String getDeviceId() {
        return EquipmentPO.getInstance().getDeviceId();
    }

    public static String getCountry() {
        return EquipmentPO.getInstance().getCountry();
    }

    public static String getLanguage() {
        return EquipmentPO.getLanguage();
    }

    public static long getLeftDisk() {
        return EquipmentPO.getInstance().getLeftDisk();
    }

    /**
     * Concatenating with an empty string yields the decimal form, e.g. 1024 becomes "1024"; the
     * other *Str methods work the same way.
     */
    public static String getLeftDiskStr() {
        return getLeftDisk() + "";
    }

    public static long getLeftMemory() {
        return EquipmentPO.getInstance().getLeftMemory();
    }

    public static String getLeftMemoryStr() {
        return getLeftMemory() + "";
    }

    // 系统版本
    public static String getDeviceOs() {
        return EquipmentPO.getSdkAPILevel();
    }

    // 设备分辨率
    public static String getResolution() {
        return EquipmentPO.getInstance().getResolution();
    }

    public static String getDeviceLevelResult(Activity activity) {
        return FileUtil.configJson;
    }

    public static String getDeviceName() {
        return EquipmentPO.getBrand();
    }

    public static String getDeviceModel() {
        return EquipmentPO.getInstance().getModel();
    }

    public static String getDeviceGpu() {
        return EquipmentPO.getInstance().getGpuHardWare();
    }

    /**
     * @return CPU 名称
     */
    public static String getCPUName() {
        return EquipmentPO.getInstance().getCpuHardware();
    }

    /**
     * @return CPU 核数，数量性质
     */
    public static String getCPUCount() {
        return EquipmentPO.getInstance().getCpuCount();
    }

    public static String getCPUSpeed() {
        return EquipmentPO.getInstance().getCpuSpeed();
    }

    public static String getAllCPUSpeed() {
        return EquipmentPO.getInstance().getAllCpuSpeed();
    }

    public static String getMacAddress(Activity activity) {
        return EquipmentPO.getInstance().getMacAddress(activity);
    }

    /**
     * 供 ue 端输出日志
     */
    public static void ueLogcat(String logcat) {
        Log.i("GBase-Device-unreal", logcat);
    }

    // 获取运营商名称
    public static String getProvidersName(Activity activity) {
        return EquipmentPO.getProvidersName(activity);
    }

    public static String getAPNType(Activity activity) {
        return EquipmentPO.getAPNType(activity);
    }

    // 同步初始化
    public static boolean syncInit(Activity activity) {
        // Passes true for synchronous mode and returns contentInit's result directly; no
        // InitCallback is registered here.
        return EquipmentPO.getInstance().contentInit(activity, true);
    }

    // 动态获取权限
    public static void requestPermission(Activity activity, String permission, int code) {
        // Runtime permissions exist only from API 23 (M), so on older versions this does nothing.
        // A request is issued only if the permission is not yet granted, and the outcome arrives
        // through the activity's onRequestPermissionsResult with the given code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{permission}, code);
            }
        }
    }

    // 动态获取权限
    public static void requestPermission(Activity activity) {
        // Each of the two phone-state permissions is checked and requested separately with its own
        // request code, so each can raise its own request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_PHONE_STATE}, 22);
            }
            if (ContextCompat.checkSelfPermission(activity, "android.permission.READ_PRECISE_PHONE_STATE") != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PRECISE_PHONE_STATE"}, 23);
            }
        }
    }

    /**
     * @param activity    上下文
     * @param restartCode 重启参数
     */
    public static void restartApp(Activity activity, int restartCode) {
        EquipmentPO.getInstance().restartApp(activity, restartCode);
    }


    /**
     * 是否为刘海屏或圆角屏
     */
    public static boolean getNotchScreen(Activity activity) {
        String isRounded = FileUtil.configMap.get("isRounded");
        Log.i(TAG, "getNotchScreen isRounded: " + isRounded);
        // "1".equals tolerates a missing key: a null entry falls through to the cutout checks
        // instead of throwing.
        if ("1".equals(isRounded)) {
            // 证明是圆角屏
            return true;
        }

        boolean isNotch = false;
        // Below API 26 (O) no detection is attempted and the result stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean hasDisplayCutout = NotchScreenUtils.hasDisplayCutout(activity) || NotchScreenUtils.isNotchDevice(activity);
            // The second group of NotchScreenUtils checks runs only when hasDisplayCutout and
            // isNotchDevice both report no cutout.
            if (!hasDisplayCutout) {
                hasDisplayCutout = NotchScreenUtils.hasNotchInScreen(activity) || NotchScreenUtils.hasNotch(activity) || NotchScreenUtils.hasCutoutScreen(activity);
            }
            isNotch = hasDisplayCutout;
        }
        Log.i(TAG, "getNotchScreen isNotch: " + isNotch);
        return isNotch;
    }

    public static String getAllScreenInfo() {
        // Only reads FileUtil's matched flag and matchedInfo; nothing is loaded here.
        if (FileUtil.matched) {
            Log.i(TAG, "all screen info: " +  FileUtil.matchedInfo.toString());
            return FileUtil.matchedInfo.toString();
        }
        // 没有数据那就返回空字符串，相当于不包含这个信息
        return "";
    }

    /**
     * Derives an integer from configMap's "size" entry, truncating any fraction: "12.7" becomes
     * 12. When FileUtil.matched is set, a missing size yields 0; otherwise it yields
     * FileUtil.screenOffset. A value that is still not an integer after truncation throws
     * NumberFormatException.
     */
    public static int getScreenSizeOffset() {
        String size = FileUtil.configMap.get("size");
        Log.i(TAG, "Screen size offset: " + size + "isExistScreenInfo:" + FileUtil.matched);

        if (FileUtil.matched) {
            if (size == null) {
                return  0;
            } else {
                return Integer.valueOf(size.contains(".") ? size.substring(0, size.lastIndexOf(".")) : size);
            }
        }

        if (size == null) {
            return FileUtil.screenOffset;
        }

        if (size.contains(".")) {
            size = size.substring(0, size.lastIndexOf("."));
        }

        return Integer.parseInt(size);
    }

    /**
     * Returns null if there is no safe area
     */
    private static Rect getDisplaySafeArea(WindowInsets windowInsets) {
        // DisplayCutout exists only from API 28 (P).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }

        DisplayCutout displayCutout = windowInsets.getDisplayCutout();
        // A null cutout means the window has none, and getSafeArea then falls back to the
        // configured offset.
        if (displayCutout != null) {
            Rect safeInsetRect = new Rect();
            // The Rect holds inset widths per edge, not screen coordinates: a 90 px top cutout
            // gives top = 90 and 0 on the other edges.
            safeInsetRect.set(displayCutout.getSafeInsetLeft(), displayCutout.getSafeInsetTop(), displayCutout.getSafeInsetRight(), displayCutout.getSafeInsetBottom());
            return safeInsetRect;
        }

        return null;
    }

    /**
     * @return {left, top, right, bottom} Array.Length == 4
     */
    public static int[] getSafeAreaArray(Activity activity) {

        // [0]: left, [1]: top, [2]: right, [3]: bottom
        int[] array = new int[4];

        // getSafeArea falls back to the configured offset, so the array holds either the cutout
        // insets or that offset on all four sides.
        Rect safeArea = getSafeArea(activity);
        if (safeArea != null) {
            array[0] = safeArea.left;
            array[1] = safeArea.top;
            array[2] = safeArea.right;
            array[3] = safeArea.bottom;
        }
        return array;
    }

    /**
     * 优先使用系统提供的安全区域，拿不到时四边都使用配置的偏移量
     * @return Rect Type
     */
    public static Rect getSafeArea(Activity activity) {
        Rect safeInsetRect = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // getRootWindowInsets is null until the decor view is attached to a window, so a call
            // made too early goes to the offset fallback.
            WindowInsets windowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
            if (windowInsets != null) {
                safeInsetRect = getDisplaySafeArea(windowInsets);
            }
        }

        if (safeInsetRect == null) {
            // The same offset is used for every edge, e.g. offset 30 gives left, top, right and
            // bottom all 30.
            int offset = getScreenSizeOffset();
            safeInsetRect = new Rect();
            safeInsetRect.set(offset, offset, offset, offset);
        } else {
            Log.i(TAG, "safeInsetRect not null, left: " + safeInsetRect.left + "right:" + safeInsetRect.right + "top:"
                    + safeInsetRect.top + "bottom:" + safeInsetRect.bottom);
        }

        return safeInsetRect;
    }

    // 获取屏幕宽
    public static String getWidthPixels() {
        // Value cached in EquipmentPO; the Activity overload measures the display at call time
        // instead.
        return String.valueOf(EquipmentPO.getInstance().getM_nWidthPixels());
    }

    // 获取屏幕宽
    public static String getWidthPixels(Activity activity) {
        Display realDisplay = NotchScreenUtils.getRealDisplay(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics reports the full display size, including areas covered by system bars.
        realDisplay.getRealMetrics(metrics);
        return String.valueOf(metrics.widthPixels);
    }

    // 获取屏幕高
    public static String getHeightPixels() {
        return String.valueOf(EquipmentPO.getInstance().getM_nHeightPixels());
    }

    // 获取屏幕高
    public static String getHeightPixels(Activity activity) {
        Display realDisplay = NotchScreenUtils.getRealDisplay(activity);
        DisplayMetrics metrics = new DisplayMetrics();
        realDisplay.getRealMetrics(metrics);
        return String.valueOf(metrics.heightPixels);
    }

    public static long getTotalMemory() {
        return EquipmentPO.getInstance().getTotalMemory();
    }

    public static String getTotalMemoryStr() {
        return getTotalMemory() + "";
    }

    public static long getTotalStorage() {
        return EquipmentPO.getInstance().getTotalStorage();
    }

    public static String getTotalStorageStr() {
        return getTotalStorage() + "";
    }

    public static String getLocalHostIp(Activity activity) {
        return EquipmentPO.getLocalHostIp(activity);
    }

    public static String getCpuABI() {
        return EquipmentPO.getInstance().getCpuABI();
    }

    public static String getCpuCount() {
        return EquipmentPO.getInstance().getCpuCount();
    }

    public static String getCpuHardware() {
        return EquipmentPO.getInstance().getCpuHardware();
    }

    public static String getCpuSerial() {
        return EquipmentPO.getInstance().getCpuSerial();
    }

    public static String getCpuSpeed() {
        return EquipmentPO.getInstance().getCpuSpeed();
    }

    public static String getAllCpuSpeed() {
        return EquipmentPO.getInstance().getAllCpuSpeed();
    }

    public static String getSdkAPILevel() {
        return EquipmentPO.getSdkAPILevel();
    }

    public static String getOpenGLVersion(Activity activity) {
        // 获取当前 OpenGL ES 版本
        ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // An unavailable activity manager service yields an empty string rather than a version.
        if (am == null) {
            return "";
        }

        ConfigurationInfo ci = am.getDeviceConfigurationInfo();
        // getGlEsVersion returns a "major.minor" string such as "3.2".
        String openGLVersionString = ci.getGlEsVersion();
        Log.i(TAG, "OPENGL VERSION :" + openGLVersionString + "\n");
        return openGLVersionString;
    }

    public static int getDpi() {
        return EquipmentPO.getInstance().getM_nDpi();
    }

    public static long getDeviceMemory(Activity activity) {
        // Unlike getTotalMemory, this asks EquipmentPO through getTotalRAM with the activity.
        return EquipmentPO.getInstance().getTotalRAM(activity);
    }

    public static String getDeviceMemoryStr(Activity activity) {
        return getDeviceMemory(activity) + "";
    }

    public static long getDeviceDisk() {
        // Returns the same value as getTotalStorage.
        return EquipmentPO.getInstance().getTotalStorage();
    }

    public static String getDeviceDiskStr() {
        return getDeviceDisk() + "";
    }

    public static String getGpuClockSpeed() {
        // Returns FileUtil.gpuFreq as stored, without querying the hardware.
        Log.i(TAG, "getGpuClockSpeed  : " + FileUtil.gpuFreq);
        return FileUtil.gpuFreq;
    }
}
