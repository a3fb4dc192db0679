/*
 * Collects device hardware and environment facts once per process, applies two device JSON
 * configurations, and reports a one-event summary. The private constructor means the single
 * instance comes from getInstance. contentInit is the entry point. It fills the fields through
 * getEquipmentInfo, resolves two download URLs from device_url_info_config.json, and applies the
 * local copies of device_level.json and device_hardware_info.json. It then either blocks in
 * syncInit or starts asyncInit, unless noNet is set. Both paths fetch each URL, hand valid JSON to
 * FileUtil for saving, reload it, and finish with reportLog, which sends the summary through
 * EventReportTask on its own thread.
 */
package com.ralbelio.gdevice;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

import filter.CpuFileFilter;

import report.EventReportTask;

import com.ralbelio.gdevice.emucheck.jni.EmulatorDetectUtil;
import com.ralbelio.gdevice.hardware.CPUUtils;
import com.ralbelio.gdevice.hardware.gpu.GDeviceGLSurfaceView;
import com.ralbelio.gdevice.utils.NotchScreenUtils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most fields keep their Java defaults (null, 0, false) until contentInit has run
 * getEquipmentInfo, so getters called earlier return those defaults.
 */
public class EquipmentPO {
    /**
     * Shared tag for most log lines here; syncInit, contentInit, getUDID and getEquipmentInfo also
     * log under their own tags.
     */
    public static final String TAG = "GBase-Device-3";

    private static String[] known_qemu_drivers  = { "goldfish" };
    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a reference
     * whose construction it cannot yet see.
     */
    private static volatile EquipmentPO singleton = null;
    /**
     * Holds "1" or "0" as text, taken from isRoot during getEquipmentInfo.
     */
    private String               breakFlag;
    /**
     * Called once init is done: on the Handler thread after asyncInit's fetches, or directly in
     * contentInit when async mode runs with noNet.
     */
    private InitCallback         initCallback;
    // 为true时不进行网络请求和日志上报
    private boolean noNet = false;

    /**
     * 本地设备组别判断的标志，默认 cpu
     */
    public String               m_strFirstDeviceLevleJudgement = "cpu";
    private String brand;
    private String model;
    /**
     * Filled from the telephony network country ISO in getEquipmentInfo.
     */
    private String country;

    /** 设备的cpu 信息*/
    private String cpuHardware;
    private String cpuSerial;
    /**
     * Highest per-core maximum frequency in Hz, as text; when no frequency can be read, max_freq
     * stays -1 and this becomes "-1000".
     */
    private String cpuSpeed;
    /**
     * Number of entries accepted by CpuFileFilter under /sys/devices/system/cpu, or 1 when listing
     * fails.
     */
    private int cpuCount;
    /**
     * Bytes from ActivityManager.MemoryInfo.totalMem; leftMemory below is availMem, read at the
     * same moment.
     */
    private long totalMemory;
    private long leftMemory;

    /** 设备唯一id*/
    private String deviceId;

    /** 支持的cpu Apis */
    private String cpuABI;
    /**
     * Total bytes of the data partition, or 0 if StatFs throws; leftDisk is available
     * external-storage bytes, or 0 when it is not mounted.
     */
    private long totalStorage;
    private long leftDisk;
    /**
     * Cached by getMacAddress after the first non-null answer from WifiManager.
     */
    private String mac;

    /** 设备的gpu信息*/
    private String gpuHardware;
    private String gpuVersion;
    private String gpuVendor;
    private String gpuExtensions;

    /** 用于生成设备唯一id */
    private String uuid;
    /**
     * Result of EmulatorDetectUtil.isEmulatorFromAll, set near the end of getEquipmentInfo.
     */
    private boolean simulator;

    /**  中央配置 拉取配置文件url */
    private String m_strConfigFileUrl = null;
    /**设备硬件信息文件的url */
    private String              m_strDeviceHardwareInfoUrl    = null;
    /**
     * Comma-separated per-core maximum frequencies in Hz, copied from CPUUtils.allCpuSpeed after
     * the frequency scan.
     */
    private String              m_strAllCPUSpeed = "";
    /**
     * Single-quoted JSON-like text from getScreenResolution, with the larger dimension always
     * reported as height.
     */
    private String resolution;

    /**
     * 上报用字段
     */
    private String              m_strResolution = null;
    /**
     * Set together with m_strResolution, m_nHeightPixels and m_nWidthPixels in
     * getScreenResolution, all from the real display metrics.
     */
    private int                 m_nDpi          = 0;
    private int                 m_nHeightPixels = 0;
    private int                 m_nWidthPixels  = 0;
    private String              m_strPackageName;
    private String              m_strProjectID;

    /**
     * When true, getEquipmentInfo attaches a GL view and asyncInit copies the GPU strings from it
     * on the Handler thread before calling initCallback.
     */
    private static boolean mbGetGpuInfoByNewFunction = false;
    /**
     * Static, so at most one GL view is created per process, on the first Activity that reaches
     * getEquipmentInfo with the flag on.
     */
    private static GDeviceGLSurfaceView glSurfaceView;

    /**
     * SharedPreferences file and key under which getUDID stores the generated id, so the same
     * value is returned across launches.
     */
    private static final String PREFS_FILE   = "gank_device_id.xml";
    private static final String PREFS_DEVICE_ID = "gank_device_id";

    private GDeviceScreenListener screenListener;

    /**
     * Forwards a screen change to the registered listener and does nothing while none is set.
     */
    public void screenChanged(){
        if (screenListener != null) {
            screenListener.changed();
        }
    }



    /**
     * Returns "" without READ_PHONE_STATE, "unknow" when both the SIM operator name and the
     * subscriber id are null, and otherwise one of three carrier labels picked by prefix or name
     * match. For example, a value starting with "46001" yields the second label. Any other value
     * yields "".
     */
    public static String getProvidersName(Context context) {
        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String providersName = "";
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The subscriber id is consulted only when the operator name is null; an empty name goes
        // straight to matching, where it matches nothing and the method returns "".
        String IMSI = telephonyManager.getSimOperatorName();
        if (IMSI == null) {
            try {
                // Any exception from this call leaves IMSI null, so the method returns "unknow".
                IMSI = telephonyManager.getSubscriberId();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (IMSI == null) {
            return "unknow";
        }
        if (IMSI.startsWith("46000")
            || IMSI.startsWith("46002")
            || IMSI.startsWith("46007")
            || IMSI.equalsIgnoreCase("cmcc")
            || IMSI.equals("中国移动")) {
            providersName = "中国移动";
        } else if (IMSI.startsWith("46001")
                   || IMSI.startsWith("46006")
                   || IMSI.equalsIgnoreCase("CUCC")
                   || IMSI.equals("中国联通")) {
            providersName = "中国联通";
        } else if (IMSI.startsWith("46003")
                   || IMSI.startsWith("46005")
                   || IMSI.startsWith("46011")
                   || IMSI.equalsIgnoreCase("CTCC")
                   || IMSI.equals("中国电信")) {
            providersName = "中国电信";
        }

        return providersName;
    }

    /**
     * The Handler is created on the calling thread, which must have a Looper, so the GPU copy and
     * initCallback run there while the network work runs on a new thread.
     */
    private void asyncInit(final Activity a) {
        final Handler handler = new Handler();
        /** 开单线程做异步请求*/
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The level config is fetched before the hardware config. An empty URL skips the
                // fetch, leaving the local copies that contentInit already applied.
                if (!TextUtils.isEmpty(m_strConfigFileUrl)) {
                    String str = HttpUtils.fetchUrlContent(m_strConfigFileUrl);
                    dealDeviceLevel(str, a);
                }
                if (!TextUtils.isEmpty(m_strDeviceHardwareInfoUrl)) {
                    String strHardwareInfo = HttpUtils.fetchUrlContent(m_strDeviceHardwareInfoUrl);
                    dealHardware(strHardwareInfo, a);
                }
                if (initCallback != null) {
                    // The callback is only posted, so reportLog on the worker thread may run
                    // before or after initFinish executes.
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            if(mbGetGpuInfoByNewFunction == true) {
                                gpuHardware = glSurfaceView.getGpuName();
                                gpuVendor = glSurfaceView.getGpuVendor();
                                gpuVersion = glSurfaceView.getGpuVersion();
                                gpuExtensions = glSurfaceView.getGpuExtensions();
                                setGpuHardWare(gpuHardware);
                                Log.i(TAG, "gpuHardware:" + gpuHardware + ", gpuVendor:" + gpuVendor + ", gpuVersion:" + gpuVersion + ", gpuExtensions:" + gpuExtensions);
                            }
                            initCallback.initFinish();
                        }
                    });
                }
                reportLog();
            }
        }).start();
    }

    /**
     * Does nothing in noNet mode, creates EventSubmit.instance lazily, and sends only while
     * EventSubmit.enabled is set. A JSONException while filling the object is swallowed, so
     * whatever keys were already put are still sent.
     */
    public void reportLog() {
        if (!noNet) {
            if (EventSubmit.instance == null) {
                EventSubmit.instance = new EventSubmit();
            }
            EventSubmit instance = EventSubmit.instance;
            if (EventSubmit.enabled) {
                int eventId = 16000001;
                String msg = "";
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("packagename", EquipmentPO.getInstance().getM_strPackageName());
                    jsonObj.put("apilevel", EquipmentPO.getSdkAPILevel());
                    jsonObj.put("platform", "android");
                    String strProjectID = EquipmentPO.getInstance().getM_strProjectID();
                    // An empty or null project id is reported as "109".
                    if (TextUtils.isEmpty(strProjectID)) {
                        strProjectID = "109";
                    }
                    jsonObj.put("projectid", strProjectID);
                    jsonObj.put("device", EquipmentPO.getBrand() + " " + EquipmentPO.getInstance().getModel());
                    jsonObj.put("cpu", EquipmentPO.getInstance().getCpuHardware());
                    jsonObj.put("gpu", EquipmentPO.getInstance().getGpuHardWare());
                    jsonObj.put("mem", EquipmentPO.getInstance().getTotalMemory());
                    jsonObj.put("disk", EquipmentPO.getInstance().getTotalStorage());

                    jsonObj.put("screenheight", GDeviceInterface.getScreenSizeOffset());
                    jsonObj.put("isnotchscreen", 0);

                    jsonObj.put("resolution", EquipmentPO.getInstance().getM_strResolution());
                    jsonObj.put("dpi", EquipmentPO.getInstance().getM_nDpi());
                    jsonObj.put("defaultheight", FileUtil.screenOffset);
                } catch (JSONException e) {
                }
                msg = jsonObj.toString();
                // Each report starts a fresh thread, so calling this twice sends two events.
                new Thread(new EventReportTask(instance, String.valueOf(eventId), msg)).start();
            }
        }
    }

    /**
     * A null body or invalid JSON skips the save, but loadDeviceLevel still runs so whatever
     * FileUtil.loadConfigContent returns for device_level.json is applied.
     */
    private void dealDeviceLevel(String str, Context context) {
        if (str != null) {
            JSONObject configJson = null;
            try {
                configJson = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (configJson != null) {
                Log.i(TAG, "get CDN configuration success [device_level.json]");
                /**保存到本地*/
                FileUtil.saveJsonToExternal(configJson, "device_level.json", context);
            }
        }
        loadDeviceLevel(context);
    }

    /**
     * Same save-then-reload flow as dealDeviceLevel for device_hardware_info.json; the reload
     * passes the current cpuHardware and gpuHardware to FileUtil.parseGpuFreq.
     */
    private void dealHardware(String str, Context context) {
        if (str != null) {
            JSONObject configJson = null;
            try {
                configJson = new JSONObject(str);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (configJson != null) {
                Log.i(TAG, "get CDN configuration success [device_hardware_info.json]");
                /**保存到本地*/
                FileUtil.saveJsonToExternal(configJson, "device_hardware_info.json", context);
            }
        }
        loadHardwareInfo(context);
    }

    /**
     * Runs both fetches on a one-thread executor and blocks the caller in future.get until they
     * and reportLog finish. The level step adds 1 when fetched and 2 when it falls back to local.
     * The hardware step adds 3 when fetched and 4 when it falls back. So 1+3=4, 1+4=5, 2+3=5 and
     * 2+4=6, and only 4 means both came from the network.
     */
    private boolean syncInit(final Activity a) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> future = executor.submit(new Callable<Integer>() {

            @Override
            public Integer call() {
                int resultNum = 0;
                String str = "";
                if (!TextUtils.isEmpty(m_strConfigFileUrl)) {
                    str = HttpUtils.fetchUrlContent(m_strConfigFileUrl);
                } else {
                    str = null;
                }
                // Any non-null body counts as fetched, even if it is not valid JSON and
                // dealDeviceLevel ends up applying only the local file.
                if (str != null) {
                    dealDeviceLevel(str, a);
                    resultNum = 1;
                } else {
                    loadDeviceLevel(a);
                    resultNum = resultNum + 2;
                }

                if (!TextUtils.isEmpty(m_strDeviceHardwareInfoUrl)) {
                    str = HttpUtils.fetchUrlContent(m_strDeviceHardwareInfoUrl);
                } else {
                    str = null;
                }
                if (str != null) {
                    dealHardware(str, a);
                    resultNum = resultNum + 3;
                } else {
                    loadHardwareInfo(a);
                    resultNum = resultNum + 4;
                }
                reportLog();
                return resultNum;
            }
        });
        // shutdown only stops new tasks; the submitted task keeps running, and the thread ends
        // after it.
        executor.shutdown();
        int resultNum = 0;
        boolean result = false;
        try {
            resultNum = future.get();
            // 4 表示两份配置都从网络获取成功
            if (resultNum == 4) {
                result = true;
            }
            Log.d("synFunc", "resultNum=" + resultNum);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("synFunc", "result=" + result);
        return result;
    }

    /**
     * getEquipmentInfo must run before loadHardwareInfo, because that load reads cpuHardware and
     * gpuHardware. In sync mode the return value is syncInit's result, or true with no callback
     * under noNet. In async mode it always returns true, and under noNet initCallback fires
     * immediately on the caller's thread.
     */
    public boolean contentInit(Activity a, boolean syn) {
        m_strPackageName = a.getPackageName();
        getEquipmentInfo(a);
        ConfigUtils.UpdateUrl updateUrl = new ConfigUtils.UpdateUrl();
        // A stored copy of the URL config takes priority; the bundled asset is read only when that
        // returns empty.
        String configString = FileUtil.loadConfigContent(a, "device_url_info_config.json");
        if (TextUtils.isEmpty(configString)) {
            configString = FileUtil.readAssetsFile("device_url_info_config.json", a);
        }
        if (!TextUtils.isEmpty(configString)) {
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(configString);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w("GBase-Device-4", "parse configUrl exception");
            }
            if (jsonObj != null) {
                // optString returns "" for a missing key, and an empty URL later makes asyncInit
                // and syncInit skip that fetch.
                updateUrl.deviceLevelUrl = jsonObj.optString("device_level");
                updateUrl.deviceHardwareInfoUrl = jsonObj.optString("device_hardware_info");
            } else {
                Log.w("GBase-Device-4", String.format("jsonObj is null(%s format json error)", "device_url_info_config.json"));
                // A null updateUrl leaves both URL fields unchanged, which is null on first use.
                updateUrl = null;
            }
        } else {
            updateUrl = null;
        }

        if (updateUrl != null) {
            m_strConfigFileUrl = updateUrl.deviceLevelUrl;
            m_strDeviceHardwareInfoUrl = updateUrl.deviceHardwareInfoUrl;
        }

        //1.打开本地管理文件，读取本地
        loadDeviceLevel(a);
        loadHardwareInfo(a);


        /**同步时返回syncInit的结果 异步直接执行并返回true*/
        if (syn) {
            /**无网络模式直接返回true*/
            if (noNet) {
                return true;
            } else {
                return syncInit(a);
            }
        } else {
            if (noNet) {
                if (this.initCallback != null) {
                   this.initCallback.initFinish();
                }
            } else {
                asyncInit(a);
            }

            return true;
        }
    }

    private EquipmentPO() {

    }

    public boolean isSimulator() {
        return simulator;
    }

    public boolean isNoNet() {
        return noNet;
    }

    public void setNoNet(boolean noNet) {
        this.noNet = noNet;
    }

    /**
     * Schedules the app's launch intent through AlarmManager delayMillis from now and then ends
     * the process with System.exit. The branches pick the most exact alarm call the running API
     * level offers, and FLAG_ONE_SHOT lets the PendingIntent fire once.
     */
    public void restartApp(Activity a, int delayMillis) {
        Intent mStartActivity = a.getBaseContext().getPackageManager().getLaunchIntentForPackage(a.getBaseContext()
                .getPackageName());
        PendingIntent mPendingIntent = PendingIntent.getActivity(a.getApplicationContext(), 0, mStartActivity,
                PendingIntent.FLAG_ONE_SHOT);
        AlarmManager mgr = (AlarmManager) a.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mgr.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, mPendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, mPendingIntent);
        } else {
            mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, mPendingIntent);
        }
        System.exit(0);
    }

    public String getAllCpuSpeed() {
        return m_strAllCPUSpeed;
    }

    public String getBreakFlag() {
        return breakFlag;
    }

    public String getCountry() {
        return country;
    }

    public void setInitCallback(InitCallback initCallback) {
        this.initCallback = initCallback;
    }

    public InitCallback getInitCallback() {
        return initCallback;
    }

    public String getGpuHardWare() {
        return gpuHardware;
    }

    public void setGpuHardWare(String gpuName) {
        this.gpuHardware = gpuName;
    }

    public String getCpuABI() {return cpuABI;}

    public String getCpuSerial() {
        return cpuSerial;
    }
    public String getCpuHardware() {
        return cpuHardware;
    }

    public long getTotalMemory() {
        return totalMemory;
    }

    public long getTotalStorage() {
        return totalStorage;
    }

    public String getResolution() {
        return resolution;
    }

    /**
     * A null answer is not cached, so the next call asks WifiManager again.
     */
    public String getMacAddress(Context context) {
        if (mac != null) {
            return mac;
        }
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mac = wm.getConnectionInfo().getMacAddress();
        return mac;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public long getLeftDisk() {
        return leftDisk;
    }

    public long getLeftMemory() {
        return leftMemory;
    }

    /**
     * 获取工程id
     */
    public String getM_strProjectID() {
        return m_strProjectID;
    }

    /**
     * 获取包名
     */
    public String getM_strPackageName() {
        return m_strPackageName;
    }

    /**
     * 获取辨率
     */
    public String getM_strResolution() {
        return m_strResolution;
    }

    /**
     * 获取辨率对应DPI
     */
    public int getM_nDpi() {
        return m_nDpi;
    }

    /**
     * 获取宽辨率
     */
    public int getM_nWidthPixels() {
        return m_nWidthPixels;
    }

    /**
     * 获取高辨率
     */
    public int getM_nHeightPixels() {
        return m_nHeightPixels;
    }

    /**
     * 获取拉取配置文件url
     */
    public String getM_strConfigFileUrl() {
        return m_strConfigFileUrl;
    }

    /**
     * 获取设备硬件更新json文件url
     */
    public String getM_strDeviceHardwareInfoUrl() {
        return m_strDeviceHardwareInfoUrl;
    }

    /**
     * 返回当前对象本地设备组别判断的标志
     * @return m_strFirstDeviceLevleJudgement
     */
    public String getM_strFirstDeviceLevleJudgement() {
        return m_strFirstDeviceLevleJudgement;
    }

    /**
     * 设置工程id
     */
    public void setM_strProjectID(String m_strProjectID) {
        this.m_strProjectID = m_strProjectID;
    }

    /**
     * 设置本地设备组别判断的标志
     * @param m_strFirstDeviceLevleJudgement 判断标志
     */
    public void setM_strFirstDeviceLevleJudgement(String m_strFirstDeviceLevleJudgement) {
        this.m_strFirstDeviceLevleJudgement = m_strFirstDeviceLevleJudgement;
    }

    /**
     * Fills model lazily from Build.MODEL when it is null or empty.
     */
    public String getModel() {
        if (TextUtils.isEmpty(model)) {
            model = android.os.Build.MODEL;
        }

        return model;
    }

    public void setScreenListener(GDeviceScreenListener l) {
        screenListener = l;
    }

    public long getTotalRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        long mem = outInfo.totalMem;
        Log.i(TAG, "m_strMemory: " + mem);
        return mem;
    }

    public long getAvailRAM(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        return outInfo.availMem;
    }

    /**
     * Returns the count as text; it is "0" before getEquipmentInfo has run and "1" when the CPU
     * directory listing failed.
     */
    public String getCpuCount() {
        return String.valueOf(cpuCount);
    }


    /**
     * 获取SDK信息
     */
    public String getSdkVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    /**
     * 获取 SDK Level
     */
    public static String getSdkAPILevel() {
        return android.os.Build.VERSION.SDK_INT + "";
    }

    /**
     * 获取CPU最高频率
     */
    public String getCpuSpeed() {
        return cpuSpeed;
    }

    /**
     * 获取语言信息
     */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 获取设备品牌
     */
    public static String getBrand() {
        return android.os.Build.BRAND;
    }

    /**
     * 获取通信类型
     * wifi、4G、3G、2G 或 没有网络
     */
    public static String getAPNType(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connMgr.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return "没有网络";
        }
        String netType = "没有网络";
        int nType = activeNetworkInfo.getType();
        if (nType == ConnectivityManager.TYPE_WIFI) {
            netType = "wifi";
        } else if (nType == ConnectivityManager.TYPE_MOBILE) {
            int subType = activeNetworkInfo.getSubtype();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (subType == TelephonyManager.NETWORK_TYPE_LTE && !telephonyManager.isNetworkRoaming()) {
                return "4G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_UMTS || subType == TelephonyManager.NETWORK_TYPE_HSDPA || subType == TelephonyManager.NETWORK_TYPE_EVDO_A && !telephonyManager
                       .isNetworkRoaming()) {
                return "3G";
            } else if (subType == TelephonyManager.NETWORK_TYPE_GPRS || subType == TelephonyManager.NETWORK_TYPE_EDGE) {
                return "2G";
            } else {
                if (subType == TelephonyManager.NETWORK_TYPE_CDMA) {
                    telephonyManager.isNetworkRoaming();
                }
                return "2G"; // 默认
            }
        }
        return netType;
    }

    /**
     * On mobile data it returns the first non-loopback IPv4 address found on any interface; on
     * Wi-Fi it converts WifiInfo's integer address; in every other case it returns "".
     */
    public static String getLocalHostIp(Context context) {
        String ipaddress = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netinfo = cm.getActiveNetworkInfo();
        if (netinfo != null && netinfo.isConnected()) {
            if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                try {
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                        NetworkInterface intf = en.nextElement();
                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                ipaddress = inetAddress.getHostAddress();
                                return ipaddress;
                            }
                        }
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                }

            } else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo.getIpAddress();
                ipaddress = intIP2StringIP(ipAddress);
                return ipaddress;
            }
        } else {
            return ipaddress;
        }
        return ipaddress;
    }

    public static String intIP2StringIP(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "."
               + (ip >> 24 & 0xFF);
    }

    /**
     * Returns 1 when an su binary exists at either of two fixed paths, otherwise 0; an exception
     * while checking also leaves 0.
     */
    private int isRoot() {
        int result = 0;
        try {
            if ((new File("/system/bin/su").exists()) || (new File("/system/xbin/su").exists())) {
                result = 1;
            }
            Log.d("EC.isROOT", "result = " + result);
        } catch (Exception e) {
            Log.e("isRoot", e.getMessage());
        }
        return result;
    }

    private static boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Available bytes are available blocks times block size, and 0 when external storage is not
     * mounted.
     */
    private static long getAvailableExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }

    }

    /**
     * Total bytes of the data partition as block count times block size; any exception yields 0.
     */
    private static long getTotalInternalMemorySize() {
        try {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            return totalBlocks * blockSize;
        } catch (Exception e) {
            return 0;
        }
    }

    private static boolean isEmulator(Context context) {
        // 检测传感器特征
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (sensor == null) {
            return true;
        }
        return false;
    }

    /**
     * getRealMetrics gives the full display size. The stored m_strResolution keeps the metrics
     * order "height*width", while the returned text puts the larger side first. For example,
     * metrics of height 1080 and width 2400 store "1080*2400" but return height 2400, width 1080.
     */
    private String getScreenResolution(Activity a) {
        Display display = NotchScreenUtils.getDisplay(a);
        DisplayMetrics metrics = new DisplayMetrics();
        display.getRealMetrics(metrics);
        int densityDpi = metrics.densityDpi;
        m_strResolution = metrics.heightPixels + "*" + metrics.widthPixels;
        m_nDpi = densityDpi;
        m_nHeightPixels = metrics.heightPixels;
        m_nWidthPixels = metrics.widthPixels;
        if (metrics.heightPixels > metrics.widthPixels) {
            return "{'resolution': { 'height':" + metrics.heightPixels + " , 'width':" + metrics.widthPixels + " ,'dpi':"
                   + densityDpi + "}}";
        } else {
            return "{'resolution': { 'height':" + m_nWidthPixels + " , 'width':" + m_nHeightPixels + " ,'dpi':"
                   + densityDpi + "}}";
        }

    }

    /**
     * Resolution order: the in-memory uuid, then the stored preference, then a name-based UUID
     * from ANDROID_ID, then one from the telephony device id, then a random UUID. Name-based UUIDs
     * are deterministic, so the same ANDROID_ID always gives the same id. commit writes
     * synchronously before returning.
     */
    private String getUDID(Context context) {
        /**
         * 生成设备唯一识别码，并缓存到SharedPreferences
          */
        if (uuid == null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            String uid = sharedPreferences.getString(PREFS_DEVICE_ID, null);
            if (uid != null) {
                uuid = uid;
            } else {

                String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                try {
                    // One fixed ANDROID_ID value is treated the same as an empty one and not used
                    // as a seed.
                    if (TextUtils.isEmpty(androidID)
                        || "9774d56d682e549c".equals(androidID)) {
                        // When both the app target and the running system are at API level Q or
                        // later, a random UUID is used without touching telephony.
                        if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.Q && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            uuid = UUID.randomUUID().toString();
                        } else {
                            if (ActivityCompat.checkSelfPermission(context,
                                    Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                String id = tm.getDeviceId();
                                uuid = id != null ? UUID.nameUUIDFromBytes(id.getBytes("utf8")).toString() : UUID.randomUUID().toString();
                            } else {
                                uuid = UUID.randomUUID().toString();
                            }
                        }
                    } else {
                        // 由 ANDROID_ID 生成 UUID
                        uuid =  UUID.nameUUIDFromBytes(androidID.getBytes("utf8")).toString();
                    }
                } catch (Exception e) {
                    Log.e("EquipmentInfoCollection", e.getMessage());
                }

                sharedPreferences.edit().putString(PREFS_DEVICE_ID, uuid).commit();

            }
        }
        return uuid;
    }

    /**
     * Fills most fields in order: root flag, country, model, ABIs, core count, CPU name, serial,
     * per-core frequencies, optional GL view, device id, screen, emulator flag, storage and
     * memory. The CPU name feeds loadHardwareInfo later, so this must finish first.
     */
    private void getEquipmentInfo(Activity a) {
        TelephonyManager telephonyManager = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
        breakFlag = isRoot() + "";
        country = telephonyManager.getNetworkCountryIso();
        getModel();

        /** CpuAbi */
        String[] abis;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
        StringBuilder abi = new StringBuilder();
        // Each ABI is followed by a comma, so two ABIs "a" and "b" give "a,b,".
        for (String s : abis) {
            abi.append(s).append(',');
        }
        cpuABI = abi.toString();


        /** Key cpu count*/
        int cpuCount = 1;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            // If listFiles returns null, reading length throws, the catch logs it, and the count
            // stays 1.
            File[] files = dir.listFiles(new CpuFileFilter());
            cpuCount = files.length;
        } catch (Exception e) {
            Log.e("EquipmentInfoCollection", e.getMessage());
        }
        this.cpuCount = cpuCount;

        /**Cpu Harware*/
        String result = null;
        /** cpu 硬件信息*/
        try {
            String[] cpuInfo = {"", ""}; //0-cpuinfo中的Hardware行, 1-Build.HARDWARE
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader cpuInfoReader = new BufferedReader(fr, 8192);
            String infoLine;
            // Stops at the first line whose lowercase form contains "hardware"; if none exists,
            // cpuInfo[0] stays "" and the fallback branch runs.
            while ((infoLine = cpuInfoReader.readLine()) != null) {
                Log.d("cpuinfo", infoLine);
                if (infoLine.toLowerCase().contains("hardware")) {
                    cpuInfo[0] = infoLine;
                    break;
                }
            }
            cpuInfo[1] = Build.HARDWARE;
            String str = cpuInfo[0].toLowerCase();
            // Five vendor markers are tested in order on the lowercased line. The first keeps text
            // from four characters after the first "Inc", skipping that word and one separator.
            // The next three keep text from the marker onward. The fifth skips the six-character
            // marker plus one more character.
            if (str.contains("qualcomm")) {
                int i = cpuInfo[0].indexOf("Inc");
                str = cpuInfo[0].substring(i + 4);
                cpuInfo[0] = str;
                cpuInfoReader.close();
                result = cpuInfo[0];
            } else if (str.contains("mt")) {
                // The index comes from the lowercased copy but is applied to the original line;
                // both have the same length, so the offset lines up.
                int i = str.indexOf("mt");
                str = cpuInfo[0].substring(i);
                cpuInfo[0] = str;
                cpuInfoReader.close();
                result = cpuInfo[0];
            } else if(str.contains("exynos")){
                int i = str.indexOf("exynos");
                str = cpuInfo[0].substring(i);
                cpuInfo[0] = str;
                cpuInfoReader.close();
                result = cpuInfo[0];
            } else if (str.contains("kirin")) {
                int i = str.indexOf("kirin");
                str = cpuInfo[0].substring(i);
                cpuInfo[0] = str;
                cpuInfoReader.close();
                result = cpuInfo[0];
            }else if (str.contains("unisoc")) {
                int i = str.indexOf("unisoc");
                str = cpuInfo[0].substring(i+7);
                cpuInfo[0] = str;
                cpuInfoReader.close();
                result = cpuInfo[0];
            } else {
                // With no recognised marker, the ro.soc.model property is used. If it is missing,
                // or equals the fifth-branch marker ignoring case, Build.HARDWARE is used instead.
                cpuInfoReader.close();
                /**
                 Hardware 行无法识别时依赖 ro.soc.model 字段
                 */
                String cpuModel = CPUUtils.getSystemProperty("ro.soc.model", null);
                if (cpuModel != null) {
                    if (cpuModel.compareToIgnoreCase("Kirin") == 0) {
                        result = cpuInfo[1];
                    } else {
                        result = cpuModel;
                    }
                } else {
                    result = cpuInfo[1];
                }
            }
        } catch (IOException e) {
            // On a read failure, the exception's text becomes cpuHardware.
            result = e.toString();
        }
        cpuHardware = result;
        /* Getting Serial Number */
        String serial = "";
        try {
            // Reads the same file through a cat process, looking at no more than 99 lines for the
            // first one containing "Serial", and keeps the trimmed text after its first colon.
            Process process = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            InputStreamReader ir = new InputStreamReader(process.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);
            String line;
            for (int i = 1; i < 100; i++) {
                line = input.readLine();
                if (line == null) {
                    break;
                }
                if (line.contains("Serial")) {
                    serial = line.substring(line.indexOf(":") + 1, line.length()).trim();
                    break;
                }
            }
            input.close();
            process.destroy();
        } catch (IOException ex) {
            Log.e("EquipmentInfoCollection", ex.getMessage());
        }

        cpuSerial = serial;

        /** cpu min frequecy*/
        String cpuMinFreq = "";
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);
            Process process = cmd.start();
            InputStream in = process.getInputStream();
            byte[] re = new byte[24];
            while (in.read(re) != -1) {
                cpuMinFreq = cpuMinFreq + new String(re);
            }
            in.close();
        } catch (IOException ex) {
            ex.printStackTrace();
            cpuMinFreq = "";
        }
        cpuMinFreq.trim().length();



        /** 读取 CPU(max MHz)*/
        long max_freq = -1;
        // CPUUtils.allCpuSpeed is static and shared, so it is cleared before this scan rebuilds
        // it.
        CPUUtils.allCpuSpeed = "";
        try {
            for (int i = 0; i < cpuCount; i++) {
                try {
                    String fname = "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq";
                    File fce = new File(fname);
                    if (fce.exists()) {
                        byte[] buffer = new byte[128];
                        try (FileInputStream stream = new FileInputStream(fce)) {
                            stream.read(buffer);
                            int endIndex = 0;
                            // Keeps only the leading decimal digits, so a file holding "1804800\n"
                            // parses as 1804800 kHz.
                            while (buffer[endIndex] >= '0' && buffer[endIndex] <= '9'
                                   && endIndex < buffer.length) endIndex++;
                            String str = new String(buffer, 0, endIndex);
                            long freqLong = Long.parseLong(str);
                            if (i != cpuCount - 1) {
                                // CPUUtils.allCpuSpeed, reset above, is appended to here. Each entry
                                // is written in Hz, so 2841600 kHz is written as 2841600000.
                                CPUUtils.allCpuSpeed = String.format("%s%s", CPUUtils.allCpuSpeed, freqLong * 1000 + ",");
                            } else {
                                CPUUtils.allCpuSpeed = String.format("%s%s", CPUUtils.allCpuSpeed, freqLong * 1000);
                            }
                            // max_freq stays in kHz here; a core whose file is missing or
                            // unparsable is skipped without a separator being added.
                            if (freqLong > max_freq) max_freq = freqLong;
                        }
                    }
                } catch (NumberFormatException e) {

                }
            }
            // Used only when no per-core file gave a value. It searches the first 1024 bytes of
            // /proc/cpuinfo for a line starting "cpu MHz", and CPUUtils.parseNumberAt reads the
            // number from the match's last character onward.
            if (max_freq == -1) {
                try (FileInputStream stream = new FileInputStream("/proc/cpuinfo")) {
                    // 取第一个 "cpu MHz" 行的值，未找到或读取失败时为 -1
                    int trace = -1;
                    try {
                        byte[] buffer = new byte[1024];
                        int byteCount = stream.read(buffer);
                        String str = "cpu MHz";
                        search:
                        for (int i = 0; i < byteCount; i++) {
                            if (buffer[i] == '\n' || i == 0) {
                                if (buffer[i] == '\n') i++;
                                for (int j = i; j < byteCount; j++) {
                                    int k = j - i;
                                    if (buffer[j] != str.charAt(k)) break;
                                    if (k == str.length() - 1) {
                                        trace = CPUUtils.parseNumberAt(buffer, j);
                                        break search;
                                    }
                                }
                            }
                        }
                    } catch (IOException | NumberFormatException e) {}
                    // Multiplying by 1000 turns MHz into kHz to match the per-core values; when no
                    // line matched, trace is -1 and freq is -1000, which is not larger than -1.
                    long freq = trace * 1000;
                    if (freq > max_freq) {
                        max_freq = freq;
                    }
                }
            }
        } catch (IOException e) {
            max_freq = -1;
        }
        // Converts kHz to Hz, so 2841600 becomes "2841600000".
        String maxCpuFreqStr = "" + max_freq * 1000;
        String cpu_max_freq = maxCpuFreqStr;
        if (maxCpuFreqStr.length() == 0) {
            cpu_max_freq = "0";
        }

        /** Getting CUR Speed */
        String line = "";
        try (FileReader fr = new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq")) {
            BufferedReader br = new BufferedReader(fr);
            line = br.readLine().trim();
        } catch (IOException ex) {
            Log.e("EquipmentInfoCollection", ex.getMessage());
        }

        line.length();
        cpuSpeed = cpu_max_freq;
        m_strAllCPUSpeed = CPUUtils.allCpuSpeed;


        /*初始化GPU信息*/
        if(mbGetGpuInfoByNewFunction == true && null == glSurfaceView){
            glSurfaceView = new GDeviceGLSurfaceView(a);
            a.addContentView(glSurfaceView, new ViewGroup.LayoutParams(1, 1));
        }

        // getScreenResolution also sets the m_str and m_n screen fields that reportLog sends.
        deviceId = getUDID(a);
        resolution = getScreenResolution(a);
        simulator = EmulatorDetectUtil.isEmulatorFromAll(a);
        /** 获取手机存储空间大小 */
        totalStorage = getTotalInternalMemorySize();
        /** get disk info*/
        leftDisk = getAvailableExternalMemorySize();
        /**总运存大小*/
        totalMemory = getTotalRAM(a);
        /** 剩余内存*/
        leftMemory = getAvailRAM(a);

    }

    /**
     * Parses the local device_level.json and hands it to FileUtil.parseDeviceConfig. Empty content
     * only logs a warning, and invalid JSON logs and leaves earlier state in place.
     */
    private void loadDeviceLevel(Context context) {
        String configString = FileUtil.loadConfigContent(context, "device_level.json");
        if (!TextUtils.isEmpty(configString)) {
            try {
                JSONObject jsonObj = new JSONObject(configString);
                Log.i(TAG, "get local configuration success [device_level.json]");
                FileUtil.parseDeviceConfig(jsonObj);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.w(TAG, "parse loadDeviceLevel exception");
            }
        } else {
            Log.w(TAG, "loadDeviceLevel() device_level.json is empty");
        }
    }

    /**
     * Passes the current cpuHardware and gpuHardware to FileUtil.parseGpuFreq, so results depend
     * on getEquipmentInfo having run; missing or invalid content is skipped.
     */
    private void loadHardwareInfo(Context context) {
        String configString = FileUtil.loadConfigContent(context, "device_hardware_info.json");
        if (!TextUtils.isEmpty(configString)) {
            try {
                JSONObject jsonObj = new JSONObject(configString);
                Log.i(TAG, "get local configuration success [device_hardware_info.json]");
                FileUtil.parseGpuFreq(jsonObj, cpuHardware, gpuHardware);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取asset目录下文件。
     */
    private String readTxtFileInAssets(Context context) {
        String content = null; // 文件内容字符串
        // 打开文件
        try {
            InputStream is = context.getAssets().open("device_url_info_config.json");
            DataInputStream dis = new DataInputStream(is);
            char[] buffer = new char[64];
            Reader reader = new InputStreamReader(dis, StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            int readed = 0;
            while (-1 != (readed = reader.read(buffer))) {
                sb.append(buffer, 0, readed);
            }
            content = sb.toString();
            dis.close();
            return content;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "readTxtFileInAssets() read device_url_info_config.json exception");
        }

        return content;
    }

    /**
     * The unlocked null check avoids taking the lock once the instance exists; the second check
     * inside the lock keeps two racing threads from both constructing it.
     */
    public static EquipmentPO getInstance() {
        // 双重检查锁定
        if (singleton == null) {
            synchronized (EquipmentPO.class) {
                if (singleton == null) {
                    singleton = new EquipmentPO();
                }
            }
        }
        return singleton;
    }
}
