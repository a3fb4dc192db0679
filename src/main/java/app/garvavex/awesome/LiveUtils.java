/*
 * Static helpers for a game-side SDK: reportData builds a JSON event from LiveConfig's user and
 * app state plus android.os.Build info, wraps it in a report list and posts it asynchronously
 * through a lazily created shared HTTP holder. reportError is a shortcut that packs the game user
 * id into the extra info. getActivity finds the host Activity by reflection on the game engine's
 * player class and caches it in a static field. The remaining methods are independent file, asset,
 * package, list and time helpers, several of which catch their checked exceptions and signal
 * failure through a false, null or zero result.
 */
package app.garvavex.awesome;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.tencent.mars.ilink.xlog.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.live.cgi.AwesomeReportUtil;
import app.live.cgi.DataReportCallback;
import app.live.model.WxGameUserInfo;
import app.live.service.LiveConfig;

public class LiveUtils {
    /**
     * Cache filled by getActivity; once non-null it is returned on every later call, whatever
     * engine type is asked for.
     */
    public static Activity currentActivity;

    /** The listener of one data report: which report it was, for the failure log. */
    public static class ReportOperation implements AwesomeReportUtil.ReportListener {
        public final int opId;
        public final int errorCode;
        public final String reportErrMsg;

        public ReportOperation(int opId, int errorCode, String reportErrMsg) {
            this.opId = opId;
            this.errorCode = errorCode;
            this.reportErrMsg = reportErrMsg;
        }
    }

    /**
     * Fields whose argument is null or empty (gameId, errMsg, extInfo) are left out of custom_data
     * rather than sent blank; the rest come from LiveConfig and android.os.Build. A JSONException
     * only prints a stack trace, and the request is still sent with whatever was built up to that
     * point.
     */
    public static void reportData(int opId, int errCode, String errMsg, String gameId, String extInfo) {
        AwesomeReportUtil remoteReportUtil = new AwesomeReportUtil();
        // userData supplies the openid and accessToken that are placed in the URL query string
        // below.
        WxGameUserInfo userData = LiveConfig.getInstance().userInfo;
        JSONObject json = new JSONObject();
        JSONObject customData = new JSONObject();
        try {
            json.put("log_id", 29143);
            customData.put("GameAppId", LiveConfig.getInstance().getAppId());
            customData.put("OpenId", LiveConfig.getInstance().userInfo.openid);
            customData.put("DeviceName", Build.BRAND + "_" + Build.MODEL);
            customData.put("Platform", 1);
            customData.put("OSVersion", Build.VERSION.RELEASE);
            customData.put("SDKVersion", "1.3.4.f1.202401221517");
            customData.put("OpId", opId);
            customData.put("ErrorCode", errCode);
            if(!TextUtils.isEmpty(gameId)) {
                customData.put("GameId", gameId);
            }
            customData.put("AppVersion", LiveConfig.getInstance().gameVersion);
            customData.put("ReportSource", 0);
            if(!TextUtils.isEmpty(errMsg)) {
                customData.put("ErrorMsg", errMsg);
            }
            if(!TextUtils.isEmpty(extInfo)) {
                customData.put("ExtInfo", extInfo);
            }
            // custom_data is nested as an object inside the outer event, which also carries
            // log_id.
            json.put("custom_data", customData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Set before the call is enqueued, so the listener is already in place when
        // DataReportCallback is handed remoteReportUtil.
        remoteReportUtil.listener = new ReportOperation(opId, errCode, errMsg);
        String url = String.format("https://game.weixin.qq.com/cgi-bin/comm/datareport?openid=%s&access_token=%s",
                userData.openid, userData.accessToken);
        // the report CGI expects the events wrapped in a "report_list" array
        JSONObject requestJson = new JSONObject();
        JSONArray reportList = new JSONArray();
        try {
            reportList.put(json);
            requestJson.put("report_list", reportList);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("WXGarvaVex.CgiDataReport", "requestJson = %s ", requestJson.toString());
        // Creates the shared ReportHttpHolder on first use; the second check inside the lock stops two
        // threads that both saw null from each creating one.
        if (ReportHttpHolder.instance == null) {
            synchronized (ReportHttpHolder.class) {
                if (ReportHttpHolder.instance == null) {
                    ReportHttpHolder.instance = new ReportHttpHolder();
                }
            }
        }
        ReportHttpHolder httpManager = ReportHttpHolder.instance;
        String requestBody = requestJson.toString();
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestBody);
        Request request = new Request.Builder().url(url).addHeader("Content-Type", "application/json; utf-8")
                .addHeader("Accept", "application/json").post(body).build();
        // client is the HTTP client held by ReportHttpHolder; enqueue runs the request on OkHttp's
        // dispatcher threads, so reportData returns before any response arrives.
        httpManager.client.newCall(request).enqueue(new DataReportCallback(remoteReportUtil));
    }

    /**
     * Wraps the configured gameUserId into a one-key JSON string that is used as ExtInfo. It
     * passes an empty gameId, so GameId is left out of the report.
     */
    public static void reportError(int opId, int errCode, String errMsg) {
        JSONObject json = new JSONObject();
        try {
            json.put("GameUserId", LiveConfig.getInstance().userInfo.gameUserId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reportData(opId, errCode, errMsg, "", json.toString());
    }

    /**
     * engineType picks the class to query: 0 reads a static field, while 1 and 2 call a static
     * no-arg method. Any other value, or any reflection failure, leaves currentActivity unset, so
     * null is returned and the next call tries again.
     */
    public static Activity getActivity(int engineType) {
        if (currentActivity != null) {
            return currentActivity; // 已获取当前Activity
        }

        try {
            switch (engineType) {
                case 0: // Unity
                    // UnityPlayer.currentActivity
                    Class<?> clsUnityPlayer = Class.forName("com.unity3d.player.UnityPlayer");
                    Field fieldCurrentActivity = clsUnityPlayer.getDeclaredField("currentActivity");
                    // The field is static, so the object passed to get is ignored; the same holds
                    // for the receiver passed to invoke below.
                    currentActivity = (Activity) fieldCurrentActivity.get(clsUnityPlayer);
                    break;
                case 1: // Cocos2d
                    // Cocos2dxActivity.getContext()
                    Class<?> clsCocos2dxActivity = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
                    Method methodGetContext = clsCocos2dxActivity.getMethod("getContext");
                    currentActivity = (Activity) methodGetContext.invoke(clsCocos2dxActivity);
                    break;
                case 2: // Unreal
                    // GameActivity.Get()
                    Class<?> clsGameActivity = Class.forName("com.epicgames.ue4.GameActivity");
                    Method methodGet = clsGameActivity.getMethod("Get");
                    currentActivity = (Activity) methodGet.invoke(clsGameActivity);
                    break;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return currentActivity;
    }

    /**
     * Deletes depth first: plain children are deleted directly and subdirectories recurse. Only
     * then is the now emptied directory, or the file itself, deleted at the end. Anything that
     * exists but is neither a file nor a directory is left alone.
     */
    public static void deleteRecursively(File file) {
        if (!file.exists()) {
            return;
        }
        if (!file.isFile()) {
            if (!file.isDirectory()) {
                return;
            }
            File[] files = file.listFiles();
            if (files != null && files.length > 0) {
                for (File childFile : files) {
                    if (childFile != null && childFile.exists()) {
                        if (childFile.isFile()) {
                            childFile.delete();
                        } else {
                            deleteRecursively(childFile);
                        }
                    }
                }
            }
        }
        file.delete();
    }

    /**
     * Mirrors an asset path into the app cache directory under the same relative path. If
     * AssetManager.list returns names, oldPath is a directory: it is created and each child is
     * copied by recursion. If it returns no names, oldPath is opened as a single file, so an empty
     * asset directory ends in an IOException and false. For example, oldPath "models" holding
     * "a.bin" creates cacheDir/models and then copies models/a.bin.
     */
    public static boolean copyAssets(Context context, String oldPath) {
        try {
            String[] fileNames = context.getAssets().list(oldPath);//获取assets目录下的所有文件及目录名
            if (fileNames.length > 0) {
                //如果是目录
                String newPath = context.getCacheDir().getAbsolutePath() + File.separator + oldPath;//文件的绝对路径
                File file = new File(newPath);
                file.mkdirs();//如果文件夹不存在，则递归
                for (String fileName : fileNames) {
                    copyAssets(context, oldPath + File.separator + fileName);
                }
            } else {
                //如果是文件
                InputStream inputStream = context.getAssets().open(oldPath);
                String newPath = context.getCacheDir().getAbsolutePath() + File.separator + oldPath;
                File file = new File(newPath);
                // A cached copy with non-zero length counts as done and is not overwritten, while
                // a zero-length file is rewritten.
                if(file.exists() && file.length() > 0) {
                    inputStream.close();
                    return true;
                }
                //如果文件不存在，则输出流
                try (InputStream in = inputStream; FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                    int length = -1;
                    byte[] buff = new byte[1024];
                    while ((length = in.read(buff)) != -1) {
                        fileOutputStream.write(buff, 0, length);
                    }
                    fileOutputStream.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Catches any Throwable from deleteRecursively, such as a SecurityException, logs it and
     * returns false. A true result only means nothing was thrown, not that every entry was
     * removed.
     */
    public static boolean deletePath(String path) {
        try {
            deleteRecursively(new File(path));
            return true;
        } catch (Throwable e) {
            Log.i("WXGarvaVex.Utils", String.format("deleteAll failed, path:%s, error:%s", path, e));
        }
        return false;
    }

    public static boolean isListEmpty(final List list) {
        return null == list || list.size() == 0;
    }

    /**
     * Returns null when the package is not installed or not visible to this app; otherwise it
     * returns PackageInfo.versionName, which may itself be null.
     */
    public static String getAppVersionName(Context context, String targetPkgName) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(targetPkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (pi == null) {
            return null;
        }
        return pi.versionName;
    }

    /**
     * Null and empty paths are rejected before a File is built.
     */
    public static boolean fileExists(String path) {
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        return new File(path).exists();
    }

    /**
     * The text is parsed as yyyy-MM-dd HH:mm:ss in the device's default time zone, so the same
     * string gives different seconds on devices in different zones. Milliseconds are divided down
     * to seconds and cast to int, and a string that fails to parse gives 0.
     */
    public static int parseTimeToSeconds(String stime) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timeDate = 0L;
        try {
            Date d = format.parse(stime);
            timeDate = d.getTime() / 1000;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return (int) timeDate;
    }
}
