/*
 * Coordinates a game's live-streaming session around one shared instance. checkSupport checks
 * storage, the Android version and the installed WeChat version, then sends user and device info
 * on a background thread; a good reply goes through applyLiveConfig and can start
 * startLiveSession. startLive sets up audio capture and the texture render and moves liveState to
 * LIVING. Stream and connect events from the RTMP pusher become push_status JSON messages sent to
 * the widget page through invokeJs. All state lives in public fields shared by these methods and
 * the UI-thread tasks, and pending log uploads are driven from a local game_log table.
 */
package app.awesome;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.tencent.ilinklive.interfaces.IlinkLive;
import com.tencent.ilinklive.interfaces.IlinkliveInstance;
import com.tencent.mars.ilink.comm.PlatformComm;
import com.tencent.mars.ilink.xlog.Log;
import com.tencent.mars.ilink.xlog.Xlog;
import com.tencent.mm.opensdk.modelbiz.WXChannelStartLive;
import com.tencent.wx.gamelive.audio.AudioCapture;
import com.tencent.wx.gamelive.audio.AudioCollector;
import com.tencent.wx.gamelive.audio.HeadsetPlugObserver;
import com.tencent.wx.gamelive.event.CheckSupportCallback;
import com.tencent.wx.gamelive.event.ICheckSupportCallback;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;
import com.tencent.wx.gamelive.pusher.OnRtmpPushEvent;
import com.tencent.wx.gamelive.pusher.RtmpPusher;
import com.tencent.wx.gamelive.render.TextureRender;

import app.garvavex.ilink.IlinkLiveCallback;
import app.garvavex.ilink.LiveContextHolder;
import app.garvavex.ilink.PageLoadListener;
import app.live.webview.JsInvoker;
import app.live.webview.LiveActivityManager;
import app.live.webview.ShowActivityTask;
import app.live.encoder.FrameListener;
import app.live.encoder.TextureEncoderThread;
import app.live.encoder.VideoEncoder;
import app.live.service.ActivityUtilsKt;
import app.live.service.LiveConfig;
import app.log.upload.UploadLogManager;
import app.log.db.GameLogDbDao;
import app.log.db.GameLogInfo;
import garvavex.upload.DeviceInfo;
import garvavex.upload.NetworkUtil;
import garvavex.upload.WxApiProvider;
import app.garvavex.awesome.LiveUtils;
import app.live.model.WxGameUserInfo;
import app.live.overlay.ActivityControllerView;
import app.live.overlay.GameJsBridge;
import app.live.overlay.LiveControllerView;
import app.live.overlay.RemoveControllerViewTask;
import app.live.overlay.SetVisibilityTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FrameListener to receive encoded video frames and OnRtmpPushEvent to receive pusher
 * events. Callers normally reach it through getInstance, so the fields below act as process-wide
 * session state.
 */
public class WXLivePush
        implements FrameListener, OnRtmpPushEvent {

    /**
     * Session states. In this class the state starts at IDLE, startLive sets LIVING and stopLive
     * sets STOPPING; STARTING, RECORDING and PAUSE are only read here. Push and connect events are
     * dropped while STOPPING or IDLE, and frames and data reports are forwarded only while LIVING.
     */
    public enum LiveState {
        LIVE_STATE_IDLE,
        LIVE_STATE_INITED,
        LIVE_STATE_LOGINED,
        LIVE_STATE_LOGIN_FAILED,
        LIVE_STATE_STARTING,
        LIVE_STATE_LIVING,
        LIVE_STATE_RECORDING,
        LIVE_STATE_PAUSE,
        LIVE_STATE_STOPPING,
        LIVE_STATE_STOPPED
    }

    private static final String TAG = "WXGarvaVex.WXLivePush";

    /**
     * showLiveWidget checks this after the liveUrl fallback, so when true it replaces any
     * server-supplied or default widget address.
     */
    public boolean previewMode = false;   // true时加载预览版挂件地址
    /**
     * Log levels passed to Xlog.open by initXlog: DEBUG_LOG in the test environment, RELEASE_LOG
     * otherwise.
     */
    private static final int DEBUG_LOG = 1;
    private static final int RELEASE_LOG = 2;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile WXLivePush instance;
    /**
     * Read and written without locking by the start and stop paths, the pusher callbacks and
     * onVideoFrame.
     */
    public LiveState liveState = LiveState.LIVE_STATE_IDLE;

    /**
     * Set by checkSupport, preferring the current Activity. showLiveWidget, invokeJs,
     * setWebViewFocusable and the connect callbacks cast it to Activity for runOnUiThread, so it
     * must be an Activity before those run.
     */
    public Context context;

    // 直播请求参数.
    public String openId; // 用户标识.
    /**
     * Copied from checkSupport's testService argument. It selects the test_version keys in
     * applyLiveConfig and the debug log level with console output in initXlog.
     */
    public boolean testEnv; // 是否使用测试环境.
    public String gameAppId; // 小游戏应用Appid.
    public String ilinkAppId; // ilink使用的appid.
    public String gameName; // 游戏名称.
    /**
     * Raw reply of the user-status request. onLaunchFromWeChat treats a non-null value as leave to
     * show the widget, and invokeJs clears it on any message containing finishLive.
     */
    public String serverResponse; // 服务器返回参数

    public WebViewCallback webViewCallback;
    public GameJsBridge webViewBridge;

    /**
     * Also reset to false by closeActivityWebView when it uninitialises ilink while no widget
     * exists.
     */
    public boolean ilinkInited = false;  // 是否已经调用ilink初始化方法
    public boolean ilinkLoginDone;
    public boolean recordPermissionGranted = false;
    public int supportStartChannelLive = 1;

    public TextureRender textureRender = null;
    /**
     * When non-null, it receives the same bitrate changes and keyframe requests that textureRender
     * gets.
     */
    public TextureEncoderThread videoEncoder = null;
    public VideoEncoder surfaceEncoder = null;
    public AudioCapture audioCapture = null;
    public AudioCollector audioCollector = null;
    /**
     * Receives encoded frames in onVideoFrame. Connect event 3 releases it and sets it to null on
     * the UI thread.
     */
    public RtmpPusher rtmpPusher = null;
    public String pusherConfig = "";  // the pusher's settings for RtmpPusher.init; none by default
    public HeadsetPlugObserver headsetObserver = null;

    public boolean muted = false;

    public int activityX = 0;        // 活动页webview的布局参数
    public int activityY = 0;
    public int activityWidth = 0;
    public int activityHeight = 0;

    /**
     * Stream parameters read by startLive. updateLiveParams caps them at 1080 lines, 20000 kbps,
     * 60 fps, a keyframe interval of 20 and a mix factor of 1.0. startLiveSession resets the first
     * four to 720, 3000, 30 and 2.
     */
    public int videoHeight = 720;  // sdk默认值
    public int bitrateKbps = 2000;
    /**
     * Last bitrate in kbps reported by the pusher. It is zero until the first report, and
     * onConnectEvent treats zero as unknown rather than low.
     */
    public int currentBitrate = 0;
    public int frameRate = 30;
    public int keyframeInterval = 2;
    public float gameMixFactor = 0.25f;
    public int audioProcessFlag = 0;
    public int audioGain = 8;
    /**
     * When true, startLive creates an AudioCollector, but starts it only if the microphone
     * permission is already granted.
     */
    public boolean audioCollectEnabled = false;
    public boolean requestPermissionEnabled = true; // 是否主动申请录音权限
    public int audioSampleRate = 16000;
    public int renderMode = 0;
    public boolean mirror = true;
    public boolean hardwareEncoder = false;
    public boolean vocalEnhance = false;
    /**
     * When true, startLive passes openId as the directory argument of AudioCapture.startCapture;
     * otherwise it passes null.
     */
    public boolean useOpenIdForCapture = false;

    /**
     * Opened by startLive only when the debug marker file exists. onVideoFrame then appends every
     * encoded frame's bytes to it.
     */
    public OutputStream debugOutputStream;
    public JSONObject userJsonObject; // 用户信息
    /**
     * App-specific external files path plus /wxgamelive/, with a trailing slash so callers append
     * names directly, such as ilink or debug.h264. It is null when external storage is
     * unavailable.
     */
    public String storageDir;
    /**
     * startLive resets this to -1, and each stream_info report sets it to 0.
     */
    public int statsSequence = -1;

    /**
     * The floating widget view. It is null until showLiveWidget builds it, and invokeJs,
     * setWebViewFocusable and the rect updates do nothing while it is null.
     */
    public LiveControllerView widgetHolder;
    public ILiveEventDelegate liveEventDelegate;

    /**
     * Payload of the first launch from WeChat. Once it is set, later launches are ignored,
     * checkSupport sends source 1, and startLiveSession shows the widget.
     */
    public String launchMessage;
    public String liveUrl;
    public String activityUrl;
    public boolean webViewFocused;

    public String extraSetting = null;
    public boolean openInActivity = false;
    public boolean ilinkLogInited = false;
    public boolean logUploadDisabled = false;  // 后台禁止日志上传
    /**
     * Makes uploadPendingLogs run at most once per instance, from either the status reply or
     * startLiveSession, whichever comes first.
     */
    public boolean whitelistChecked = false;
    /**
     * Non-zero while an ilink third-party login waits for WeChat authorization. onAuthorizeFinish
     * consumes it and sets it back to 0.
     */
    public long authTaskId = 0;

    public boolean autoStart = true;

    // =================================================
    // 实例获取.
    // =================================================
    public static WXLivePush getInstance() {
        // The outer test skips the lock once the instance exists. The inner test stops two threads
        // that both saw null from each building their own instance.
        if (instance == null) {
            synchronized (WXLivePush.class) {
                if (instance == null) {
                    instance = new WXLivePush();
                }
            }
        }
        return instance;
    }

    /**
     * Copies the data object of a successful status reply into push: game name and ilink appid,
     * log-upload flags, and the widget and activity URLs and layout. Missing keys fall back
     * through opt calls; optString gives an empty string, which the length checks at the end
     * reject.
     */
    public static void applyLiveConfig(WXLivePush push, JSONObject config) {
        // 游戏参数.
        JSONObject extraInfo = config.optJSONObject("comm_extra_info");
        JSONObject appInfo = config.optJSONObject("game_app_info");
        if (appInfo != null) {
            push.gameName = appInfo.optString("game_name");
            push.ilinkAppId = appInfo.optString("ilink_appid");
        }

        // 游戏日志处理逻辑
        UploadLogManager uploader = UploadLogManager.getInstance(push.context);
        // Log handling runs only when comm_extra_info is present; otherwise logUploadDisabled
        // keeps its previous value.
        if (extraInfo != null) {
            boolean uploadLog = extraInfo.optBoolean("is_upload_log", false);
            push.logUploadDisabled = extraInfo.optBoolean("disable_log_auto_upload", false);

            // An explicit request uploads the log named by log_time, which defaults to today's
            // date as an eight-digit yyyyMMdd string.
            if (uploadLog){ // 文件上传
                @SuppressLint("SimpleDateFormat")
                String defaultUploadLogTime = new SimpleDateFormat("yyyyMMdd").format(new Date().getTime());
                String logTime = extraInfo.optString("log_time", defaultUploadLogTime);
                uploader.uploadLog(logTime);
            } else { // 轮询表中的文件
                // Otherwise, when log checking is allowed, every row of game_log is read and
                // handled according to its uploadStatus.
                boolean isAllowLogCheck =  extraInfo.optBoolean("is_allow_log_check", false);
                if (isAllowLogCheck) {
                    GameLogDbDao dao = uploader.dao;
                    ArrayList<GameLogInfo> logToUploadList;
                    // Holds the DAO's monitor so this query, the cursor close and the helper
                    // release cannot interleave with uploadPendingLogs, which locks the same
                    // object.
                    synchronized (dao) {
                        logToUploadList = new ArrayList<>();
                        String[] columns = {"logTime", "pathDir", "retryTimes", "uploadStatus", "logCosPath", "logSize"};
                        Cursor cursor = null;
                        try {
                            cursor = dao.helper.openDatabase().query("game_log", columns, null, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                do {
                                    GameLogInfo gameLogInfo = new GameLogInfo();
                                    gameLogInfo.loadFromCursor(cursor);
                                    logToUploadList.add(gameLogInfo);
                                } while (cursor.moveToNext());
                            }
                        } catch (Exception e) {
                            Log.e("WXGarvaVex.GameLogDbDao", "select All LogUploadInfo %s", e.getMessage());
                        } finally {
                            if (cursor != null) {
                                cursor.close();
                            }
                            // Runs in finally so the helper is released even when the query
                            // throws. A failed query only logs and leaves the list empty.
                            dao.helper.release();
                        }
                        Log.d("WXGarvaVex.GameLogDbDao", "queryAll gameLogInfoList size = %d", logToUploadList.size());
                    }
                    if (!LiveUtils.isListEmpty(logToUploadList)) {// CGI返回可轮询、查询是否有需要上传的文件
                        for (GameLogInfo gameLogInfo : logToUploadList) {
                            if (gameLogInfo == null) continue;
                            // Rows with status 1 or 3 are uploaded again while retryTimes is at
                            // most 3 and deleted after that. Status 2 rows are deleted outright,
                            // and other statuses are left alone.
                            switch (gameLogInfo.uploadStatus) {
                                case 1:
                                case 3:
                                    // The break sits inside the if, so only rows over the retry
                                    // limit fall through to the delete. For example, a status-3
                                    // row with retryTimes 4 is deleted, not uploaded.
                                    if (gameLogInfo.retryTimes <= 3) {
                                        uploader.uploadLog(gameLogInfo.logTime);
                                        break;
                                    }
                                    // 重试超过3次的日志记录直接删除
                                    uploader.dao.deleteByLogTime(gameLogInfo.logTime);
                                    break;
                                case 2:
                                    uploader.dao.deleteByLogTime(gameLogInfo.logTime);
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else {
                        Log.i("WXGarvaVex.UploadLogManager", "getLogUpload db have no record");
                    }
                }
            }
        }
        android.util.Log.i(TAG, "testEnv: " + push.testEnv);
        String widgetLiveUrl, activityLiveUrl;
        // Test mode reads the *_test_version_* keys. In both branches missing coordinates default
        // to 0, which showActivityWebView later treats as unset.
        if (push.testEnv) {
            widgetLiveUrl = config.optString("widget_test_version_url");
            activityLiveUrl = config.optString("activity_test_version_url");

            push.activityX = config.optInt("activity_test_version_x", 0);
            push.activityY = config.optInt("activity_test_version_y", 0);
            push.activityWidth = config.optInt("activity_test_version_width", 0);
            push.activityHeight = config.optInt("activity_test_version_height", 0);
        } else {
            widgetLiveUrl = config.optString("widget_url");
            activityLiveUrl = config.optString("activity_url");

            push.activityX = config.optInt("activity_x", 0);
            push.activityY = config.optInt("activity_y", 0);
            push.activityWidth = config.optInt("activity_width", 0);
            push.activityHeight = config.optInt("activity_height", 0);
        }

        // 服务端开启的直播挂件地址
        if (widgetLiveUrl.length() > 8) { // 大于url的最小长度，才设置liveUrl.
            push.liveUrl = widgetLiveUrl;
        }

        // 服务端开启的直播独立地址
        if (activityLiveUrl.length() > 8) { // 大于url的最小长度，才设置activityUrl.
            push.activityUrl = activityLiveUrl;
        }
    }

    // =================================================
    // 公共接口和属性.
    // =================================================

    /**
     * 检测用户是否支持直播。
     * @param userInfo 用户信息
     * @param ctx 用于弹窗等
     * @param testService 测试服
     * @param callback 结果回调
     */
    public void checkSupport(String userInfo, Context ctx, boolean testService, ICheckSupportCallback callback) {
        // Chooses the Activity for later UI work: the passed context when it is one, otherwise
        // LiveUtils.getActivity with LiveConfig's activityIndex. context falls back to ctx when no
        // current Activity is known.
        if (ctx instanceof Activity) {
            LiveUtils.currentActivity = (Activity) ctx;
        } else {
            LiveUtils.getActivity(LiveConfig.getInstance().activityIndex);
        }
        context = LiveUtils.currentActivity != null ? LiveUtils.currentActivity : ctx;
        testEnv = testService;

        // Tells the server whether this check follows a launch from WeChat: 1 when launchMessage
        // is already set, else 0.
        int source = 0;
        if (launchMessage != null) {
            source = 1;
        }

        // Records the SDK version string in a private preferences file, writing only when the
        // stored value differs.
        if (ctx!= null) { // 记录SDK版本号
            SharedPreferences prefs = ctx.getSharedPreferences("BuglySdkInfos", Context.MODE_PRIVATE);
            String name = prefs.getString("YOUR_BUGLY_APP_ID", "----");
            if (!name.equals("1.3.4.f1.202401221517")) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("YOUR_BUGLY_APP_ID", "1.3.4.f1.202401221517");
                edit.apply();
            }
        }

        // A null callback is replaced with a default CheckSupportCallback, so the result posts
        // below never call through null.
        if (callback == null) {
            callback = new CheckSupportCallback();
        }

        // 解析用户信息JSON，日志中隐去access_token
        String loggedUserInfo = userInfo;
        if (userInfo != null) {
            try {
                JSONObject maskedUserInfo = new JSONObject(userInfo);
                if (maskedUserInfo.has("access_token")) {
                    maskedUserInfo.put("access_token", "***");
                }
                loggedUserInfo = maskedUserInfo.toString();
            } catch (JSONException e) {
                loggedUserInfo = "<unparsable>";
            }
        }
        android.util.Log.i(TAG, "userJson: " + loggedUserInfo);
        LiveConfig liveConfig = LiveConfig.getInstance();
        // The first caller's userInfo is kept in LiveConfig; later checks do not replace it.
        if (liveConfig.userInfo == null) {
            liveConfig.userInfo = new WxGameUserInfo(userInfo);
        }
        int errCode = 0;
        String errMsg = "";
        final int resultCode;

        final ICheckSupportCallback resultCallback = callback;

        // 用于检查的数据
        storageDir = null;
        // Recomputed on every check, so a check made while storage is unavailable clears a
        // previously set storageDir.
        File path = context.getExternalFilesDir(null);
        if (path != null) {
            storageDir =  path.getAbsolutePath() + "/wxgamelive/";
        }

        // Local checks stop at the first failure: no storage gives -10, Android below 7.0 (N)
        // gives -1, WeChat missing gives -3, and too old a WeChat gives -4.
        if (storageDir == null) {
            errCode = -10;
            errMsg = "Storage is not currently available!";
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            errCode = -1;
            errMsg = "System Version does not support!";
        } else {
            String names = LiveUtils.getAppVersionName(context, "com.tencent.mm");
            if (names == null) {
                errCode = -3;
                errMsg = "WeChat is not installed!";
            } else {
                // Compares the first three dot-separated parts as integers. For example, 7.0.15
                // gives major 7, minor 0, patch 15 and is rejected with -4, any 6.x is rejected,
                // and 7.0.16 or 8.0.1 pass.
                String[] versions = names.split("\\.");
                int major = Integer.parseInt(versions[0]);
                int minor = Integer.parseInt(versions[1]);
                int patch = Integer.parseInt(versions[2]);
                if (major < 7 || (major == 7 && minor == 0 && patch <= 15)) {
                    errCode = -4;
                    errMsg = "WeChat Version does not support!";
                }
            }
        }

        resultCode = errCode;
        final String resultMsg = errMsg;

        // 系统支持的直播检测不通过
        if (resultCode != 0) {
            Runnable task = () -> resultCallback.onResult(resultCode, resultMsg);
            if (context != null) {
                new Handler(context.getMainLooper()).post(task);
            }
            return;
        }

        // 获取手机RAM大小(MB)
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        // Shifting right by 20 converts bytes to MiB; for example, 8589934592 bytes becomes 8192.
        long totalMem = outInfo.totalMem >> 20;

        // If userInfo does not parse, or lacks the required renderer or openid keys, body stays
        // the raw string and the fields keep their earlier values; appid is optional.
        String body = userInfo;
        try {
            userJsonObject = new JSONObject(userInfo);
            String deviceRenderer = userJsonObject.getString("renderer");
            openId = userJsonObject.getString("openid");
            gameAppId = userJsonObject.optString("appid");

            // renderer is a client-side parameter. It is removed before the JSON becomes the
            // request body and is handed to TextureRender first, so the device info below reports
            // it.
            userJsonObject.remove("renderer"); // body里去掉自定义参数
            body = userJsonObject.toString();
            TextureRender.setRenderer(deviceRenderer);  // 预先设置到TextureRender
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Device info is a hand-built JSON string with model, OS release, hardware, memory in MB,
        // the renderer just set, and brand.
        String deviceInfo = String.format("{\"device_name\":\"%s\",\"os_version\":\"Android%s\",\"hardware\":\"%s\",\"mem\":%d,\"renderer\":\"%s\",\"brand\":\"%s\"}",
                DeviceInfo.model, Build.VERSION.RELEASE, Build.HARDWARE, totalMem, TextureRender.getRenderer(), DeviceInfo.brand);
        android.util.Log.i(TAG, "deviceInfo: " + deviceInfo);

        // Reply handler for the status request. It runs on whichever thread UserStatusThread calls
        // it from, turns the reply into a status code, and posts the result to the main thread.
        StatusListenerImpl listener = new StatusListenerImpl(this, resultCallback) {
            @Override
            public void onResult(String resp) {
                android.util.Log.i(TAG, "onResponse resp: " + resp);
                serverResponse = resp;
                String errInfo = "";
                try {
                    JSONObject json = new JSONObject(resp);
                    int errcode = json.getInt("errcode");
                    if (errcode == 0) {
                        JSONObject data = json.getJSONObject("data");
                        boolean isWhiteList = data.optBoolean("is_whitelist");
                        boolean isActivityWhiteList = data.optBoolean("is_activity_whitelist", false);
                        applyLiveConfig(WXLivePush.this, data);
                        // Status codes: 0 means widget and activity are both whitelisted, 1 widget
                        // only, 2 activity only (logging is opened but no live session starts), -5
                        // neither. Only the widget whitelist leads to startLiveSession.
                        if (isWhiteList) {
                            statusCode = 0;
                            if (!isActivityWhiteList) statusCode = 1;
                            initXlog();
                            startLiveSession(gameName, gameAppId, ilinkAppId);
                        } else {
                            if (isActivityWhiteList) {
                                statusCode = 2;
                                initXlog();
                            } else {
                                statusCode = -5;
                                errInfo = "Not in whitelist!";
                            }
                        }
                    } else if (errcode == -10125010) {
                        // The server code -10125010 maps to -9, the ilink appid failure. Other
                        // non-zero errcodes give -6, and malformed or incomplete JSON gives -7.
                        statusCode = -9;
                        errInfo = "Live Respond get ilink Appid failed.";
                    } else {
                        statusCode = -6;
                        errInfo = "Respond is invalid!";
                    }
                } catch (JSONException e) {
                    statusCode = -7;
                    errInfo = "Json format is invalid!";
                    e.printStackTrace();
                }
                // Pending logs are checked once, after the first non-negative status.
                // startLiveSession may also trigger this, and the shared flag stops it from
                // running twice.
                if (statusCode >=0 && !whitelistChecked) {
                    whitelistChecked = true;
                    uploadPendingLogs();
                }

                final int finalCode = statusCode;
                final String finalMsg = errInfo;
                // The caller's callback always gets the final code on the main thread; nothing is
                // posted if context is null.
                postToMainThread(WXLivePush.this, () -> resultCallback.onResult(finalCode, finalMsg));
            }
        };

        // The request runs on its own thread, so checkSupport returns before the reply arrives.
        NetworkUtil.UserStatusThread userStatusThread = new NetworkUtil.UserStatusThread(listener, body,deviceInfo, testService, source);
        userStatusThread.start();
    }

    // 处理微信授权回调的结果，转交给ilink.
    public void onAuthorizeFinish(int errcode, byte[] tdiAuthBuffer) {
        // tdiAuthBuffer is dereferenced for this log line, so it must be non-null even when
        // errcode reports a failure.
        Log.i(TAG, "authorizeFinish  taskId: " + authTaskId + "  errcode: " + errcode +
                "  tdi_auth_buffer len: " + tdiAuthBuffer.length);
        // Ignored unless an ilink login is pending and ilink has been initialised; in that case
        // authTaskId keeps its value.
        if (authTaskId == 0 || !ilinkInited) {
            Log.w(TAG, "ilink is not initialized or authorized");
            return;
        }
        // ilink is told the app is back in the foreground before the login result is handed on.
        IlinkliveInstance.getInstance().ilinklive.appWillEnterForeground();
        LiveContextHolder holder = LiveContextHolder.Holder.INSTANCE;
        long taskId = authTaskId;
        if (holder.inited) {
            try {
                // A failed authorization reaches ilink's callback as a JSON error with err_code
                // and err_msg. Success passes the auth buffer to jsThirdAppLogin with the pending
                // task id and the holder's login type.
                if (errcode != 0) {
                    JSONObject errInfo = new JSONObject();
                    errInfo.put("err_code", errcode);
                    errInfo.put("err_msg", "wechat authorize failed!");
                    holder.liveCallback.onThirdAppLoginResult(taskId, errInfo.toString(), holder.loginType);
                } else {
                    IlinkliveInstance.getInstance().ilinklive.jsThirdAppLogin(taskId, holder.loginType, tdiAuthBuffer, 0);
                }
            } catch (Exception e) {
                Log.e("IlinkLiveImpl", "Exception: " + e.toString());
            }
        }
        // Cleared even when the holder was not initialised, so a repeated callback for the same
        // task stops at the check above.
        authTaskId = 0;

        // Only on success do both pages receive loginComplete, with flags saying whether the
        // activity page and the widget currently exist.
        if (errcode == 0) {
            JSONObject voMessage = new JSONObject();
            try {
                voMessage.put("type", "loginComplete");
                voMessage.put("isActivityWebViewExisted", isActivityWebViewShowing());
                voMessage.put("isWidgetExisted", widgetHolder != null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendToActivityWebView(voMessage.toString());
            invokeJs(voMessage.toString());
        }
    }

    /**
     * Stores the game identity and resets the video defaults. Note that bitrate becomes 3000 kbps
     * here, not the field's initial 2000.
     */
    public void startLiveSession(String gameName, String gameAppId, String ilinkAppId) {
        android.util.Log.i(TAG, "gameName: " + gameName + "  gameAppId: " + gameAppId
                + " sdk Version: 1.3.4.f1.202401221517");
        this.gameName = gameName;
        this.gameAppId = gameAppId;
        this.ilinkAppId = ilinkAppId;

        videoHeight = 720;
        bitrateKbps = 3000;
        frameRate = 30;
        keyframeInterval = 2;

        if (!whitelistChecked) {
            whitelistChecked = true;
            uploadPendingLogs();
        }

        // 已收到微信拉起消息时显示直播挂件
        if (launchMessage != null) {
            showLiveWidget();
        }
    }

    // =================================================
    // 直播接口
    // =================================================

    /**
     * 接口： startLive  - 启动直播
     */
    public static int startLive(WXLivePush push){
        // Returns -1 and changes nothing when already LIVING. Every other state, including
        // STOPPING, goes ahead.
        int errCode = 0;
        if (push.liveState == LiveState.LIVE_STATE_LIVING) {
            errCode = -1;
            Log.e(TAG, "startLive failed: invalid state. mState: " + push.liveState);
            return errCode;
        }

        // Makes the widget window non-focusable and not touch-modal, so touches outside it reach
        // the game while streaming.
        if (push.widgetHolder != null) {
            push.widgetHolder.setWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }

        // Without a context it falls back to LiveUtils.getActivity(0). The permission calls below
        // cast the context to Activity.
        if (push.context == null) {
            push.context = LiveUtils.getActivity(0);
        }

        // 调试用：存在debug文件时把音视频数据保存到文件
        boolean saveVideo = false;
        String debugFilePath = null;
        // Debug recording is switched on only by a file named debug in the app's external files
        // directory.
        File path = push.context.getExternalFilesDir(null);
        if (path != null) {
            debugFilePath = path.getAbsolutePath() + "/debug";
        }
        Log.i(TAG, "debugFilePath: " + debugFilePath);
        if (debugFilePath != null && new File(debugFilePath).exists()) {
            saveVideo = true;
            Log.w(TAG, "save A/V frames to files");
        } else {
            Log.w(TAG, "do not save A/V frames to files");
        }

        String videoFile = null;
        String audioFile = null;
        if (saveVideo) {
            // Video is written to debug.h264 under storageDir, and audio capture is given
            // storageDir itself. If the open fails, debugOutputStream stays null and onVideoFrame
            // writes nothing.
            videoFile = push.storageDir + "debug.h264";
            audioFile = push.storageDir;
            try {
                push.debugOutputStream = new FileOutputStream(videoFile);
                Log.i(TAG, "create video debug file path: " + videoFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Reset so onConnectEvent treats the bitrate as unknown until the pusher reports one.
        push.currentBitrate = 0;

        // Devices whose Build.HARDWARE is hi3650 stream at 540 lines, whatever height was
        // configured.
        if (Build.HARDWARE.contentEquals("hi3650")) {
            push.videoHeight = 540;
        }

        Log.i(TAG, "startAudioCapture");
        push.audioCapture = new AudioCapture();
        if (push.audioCollectEnabled) {
            push.audioCollector = new AudioCollector(push.context);
        }

        // There are three permission cases. If granted, voice capture is enabled and
        // onStartLive(true) is sent. If previously denied, onStartLive(false) is sent. If never
        // asked, micPermission is sent and the permission requested with code 1001, or false is
        // reported when requesting is disabled. Capture starts in every case, but only the granted
        // path enables voice input.
        if (ContextCompat.checkSelfPermission(push.context, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, Manifest.permission.RECORD_AUDIO + " is granted");
            push.recordPermissionGranted = true;
            if (push.liveEventDelegate != null) {
                Log.i(TAG, "call mLiveEventDelegate.onStartLive");
                push.liveEventDelegate.onStartLive(true, push.frameRate);
            }
            if (push.audioCollector != null) {
                push.audioCollector.startAudio(push.audioGain);
            }
            push.audioCapture.enableVoiceAudio();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) push.context,
                Manifest.permission.RECORD_AUDIO)) { // 曾经拒绝过授权且没有勾选“不再询问”
            Log.i(TAG, Manifest.permission.RECORD_AUDIO + " has denied");
            if (push.liveEventDelegate != null) {
                push.liveEventDelegate.onStartLive(false, push.frameRate);
            }
        } else {
            if (push.requestPermissionEnabled) {
                // 申请录音权限.
                Log.i(TAG, "requestPermissions : " + Manifest.permission.RECORD_AUDIO + " ");
                JSONObject voMessage = new JSONObject();
                try {
                    voMessage.put("type", "micPermission");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (push.liveEventDelegate != null) {
                    push.liveEventDelegate.onExtraEvent(voMessage.toString());
                }

                ActivityCompat.requestPermissions((Activity) push.context,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        1001);
            } else {
                if (push.liveEventDelegate != null) {
                    push.liveEventDelegate.onStartLive(false, push.frameRate);
                }
            }
        }

        // Mix factor, sample rate and preprocessing must be set before startCapture. An
        // audioProcessFlag of 0 or below skips preprocessing.
        push.audioCapture.setGameMixFactor(push.gameMixFactor);
        push.audioCapture.setSampleRate(push.audioSampleRate);
        Log.i(TAG, "mAudioProcessFlag: " + push.audioProcessFlag);
        if (push.audioProcessFlag > 0) {
            Log.i(TAG, "enablePreprocess: " + push.audioProcessFlag);
            push.audioCapture.enablePreprocess(push.context, push.audioProcessFlag);
        }
        push.audioCapture.enableVocalEnhance(push.vocalEnhance);

        String captureDir = push.useOpenIdForCapture ? push.openId : null;
        push.audioCapture.startCapture(saveVideo ? audioFile : null, captureDir);

        // A new TextureRender is built on each start from the current parameters. It gets the
        // debug file path only in debug mode.
        push.textureRender = new TextureRender();
        push.textureRender.start(push.videoHeight, push.frameRate, push.bitrateKbps, push.keyframeInterval, push.renderMode, push.mirror, push.hardwareEncoder,
                saveVideo ? videoFile : null);

        // Marks today with the log upload manager, then sets LIVING, after which frames and data
        // reports are forwarded.
        UploadLogManager.getInstance(push.context).markToday();

        push.liveState = LiveState.LIVE_STATE_LIVING;
        push.statsSequence = -1;
        return errCode;
    }

    /**
     * 接口： stopLive  - 停止直播
     */
    public final void stopLive(){
        // Only LIVING, PAUSE or STARTING can be stopped. The state becomes STOPPING at once, so
        // push and connect callbacks are ignored during shutdown.
        if (liveState != LiveState.LIVE_STATE_LIVING && liveState != LiveState.LIVE_STATE_PAUSE && liveState != LiveState.LIVE_STATE_STARTING) {
            Log.e(TAG, "stopLive failed: invalid state. mState: " + liveState);
            return;
        }
        Log.d(TAG, "==== stopLive mState: " + liveState);
        liveState = LiveState.LIVE_STATE_STOPPING;
        if (textureRender != null) {
            Log.d(TAG, "==== mTextureRender stop");
            // StopLiveTask runs on the main looper 10 ms after the render reports its stop, or is
            // posted at once when there is no render.
            textureRender.stop(new TextureRender.StopListener() {
                @Override
                public void onStopEnd() {
                    Log.d(TAG, "TextureRender.StopListener callback");

                    // 渲染停止完成后，延迟执行后续的停止处理
                    new Handler(context.getMainLooper())
                            .postDelayed(new StopLiveTask(WXLivePush.this), 10);
                }
            });
        } else {
            new Handler(context.getMainLooper()).post(new StopLiveTask(this));
        }
    }

    /**
     * Returns null when no activity page is open.
     */
    public WebView getActivityWebView() {
        ActivityControllerView v = LiveActivityManager.getInstance().activityView;
        return v == null ? null : v.webView;
    }

    /**
     * Routes a JSON message from a page by its type. A null delegate drops every message, even
     * finishLoadActivity, which never uses the delegate.
     */
    public void invokeGame(String msg) {
        Log.i(TAG, "invokeGame  param: " + msg + "  mLiveEventDelegate: " + liveEventDelegate);
        if (liveEventDelegate == null) {
            return;
        }
        try {
            JSONObject jsonMsg = new JSONObject(msg);
            String type = jsonMsg.getString("type");
            // First tries to start channel live through a WeChat API request. The delegate's
            // onStartChannelLive is called only when no API is available or sendReq returns false.
            if (type.equals("startChannelLive")) {
                String liveJsonInfo = jsonMsg.getString("liveJsonInfo");
                String openID = jsonMsg.getString("openID");
                WxApiProvider provider = WxApiProvider.getInstance();
                boolean isOpenWechatToStartLive;
                // Stores the freshly obtained API in provider.api as part of the null test.
                if ((provider.api = provider.getApi()) == null) {
                    isOpenWechatToStartLive = false;
                } else {
                    WXChannelStartLive.Req req = new WXChannelStartLive.Req();
                    req.liveJsonInfo = liveJsonInfo;
                    req.openId = openID;
                    isOpenWechatToStartLive = provider.api.sendReq(req);
                }
                if (!isOpenWechatToStartLive) {
                    liveEventDelegate.onStartChannelLive(msg);
                }
            } else if (type.equals("openUrl")) {
                String url = jsonMsg.getString("url");
                boolean isBrowser = jsonMsg.getBoolean("isBrowser");
                // screenType defaults to 1 and isFullScreen to true. url and isBrowser are
                // required; a missing one ends processing in the JSONException handler.
                int screenType = jsonMsg.optInt("screenType", 1);
                boolean isFullScreen = jsonMsg.optBoolean("isFullScreen", true);
                liveEventDelegate.onOpenUrl(url,screenType, isFullScreen, isBrowser);
            } else if (type.equals("finishLoadActivity")) {
                // 活动页加载结束，把用户游戏信息发送给活动页webview
                JSONObject voCallback = new JSONObject();
                JSONObject voContent = new JSONObject();
                try {
                    voContent.put("appid", gameAppId);
                    voContent.put("plattype", 1);
                    // Without stored user JSON nothing is sent. Otherwise the activity page gets
                    // userGameInfo, including partition, role and the access token.
                    if (null != userJsonObject) {
                        voContent.put("partition", userJsonObject.optInt("partition_id"));
                        voContent.put("partition_name", userJsonObject.optString("partition_name"));
                        voContent.put("roleid", userJsonObject.optString("role_id")); //角色id
                        voContent.put("rolename", userJsonObject.optString("role_name")); //角色名
                        voContent.put("is_qq", userJsonObject.optBoolean("is_qq"));
                        //用户登陆token信息
                        voContent.put("access_token", userJsonObject.optString("access_token"));
                        voContent.put("openid", userJsonObject.optString("openid"));
                    } else {
                        return;
                    }
                    voCallback.put("type", "userGameInfo");
                    voCallback.put("content", voContent);
                    WXLivePush.getInstance().sendToActivityWebView(voCallback.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Any other type goes to the delegate unchanged as an extra event.
                liveEventDelegate.onExtraEvent(msg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 全屏webview关闭
     */
    public void closeActivityWebView() {
        // The uninit task detaches the activity webview from ilink. Only when no widget exists
        // does it also uninitialise ilink and clear ilinkInited, so a later page will initialise
        // it again.
        LiveActivityManager manager = LiveActivityManager.getInstance();
        WebView activityWebView = getActivityWebView();
        Runnable taskUninit = () -> {
            LiveContextHolder.Holder.INSTANCE.detachWebView(activityWebView);

            if (widgetHolder == null) {
                Log.d(TAG, "IlinkLiveCallback: uninitIlink");
                LiveContextHolder.Holder.INSTANCE.uninitLive();
                Log.d(TAG, "IlinkLiveCallback: uninitIlink ok");
                ilinkInited = false;
                Log.appenderFlush();
            }
        };

        Log.i("WXGarvaVex.WxLiveActivityManager", "onRequestCloseActivityWebView");
        // Nothing happens when no activity view exists or no Unity activity is available; in the
        // second case activityView stays set.
        if (manager.activityView != null) {
            Activity ctx = ActivityUtilsKt.getUnityActivity();
            if (ctx != null) {
                ctx.runOnUiThread(taskUninit);
                ActivityControllerView activityView = manager.activityView;
                ((Activity) activityView.context).runOnUiThread(new RemoveControllerViewTask(activityView));
                // Cleared right after the removal is posted, so isActivityWebViewShowing reports
                // false before the view is actually removed on the UI thread.
                manager.activityView = null;
            }
        }
    }

    /**
     * Based on the manager's reference to the view, not on whether the view is visible.
     */
    public boolean isActivityWebViewShowing() {
        return LiveActivityManager.getInstance().activityView != null;
    }

    /**
     * Silently dropped when no activity page exists or no Unity activity is available; otherwise
     * JsInvoker delivers the message on that activity's UI thread.
     */
    public void sendToActivityWebView(String msg) {
        LiveActivityManager manager = LiveActivityManager.getInstance();
        if (manager.activityView != null) {
            Activity ctx = ActivityUtilsKt.getUnityActivity();
            if (ctx == null) {
                return;
            }
            ctx.runOnUiThread(new JsInvoker(manager, msg));
        }
    }

    /**
     * Keeps a stack of touchable rectangles on the widget. Adding pushes and activates the new
     * rect. Removing pops and reactivates the new top, or disables the touch rect when the stack
     * ends up empty. For example, push A, push B, remove makes A active again.
     */
    public void updateWidgetRect(boolean add, Rect rect) {
        LiveControllerView holder = widgetHolder;
        if (holder != null) {
            if (add) {
                holder.rectStack.push(rect);
                holder.updateTouchRect(true, rect);
            } else {
                if (!holder.rectStack.empty()) {
                    holder.rectStack.pop();
                } else {
                    holder.updateTouchRect(false, null);
                }
                if (!holder.rectStack.empty()) {
                    holder.updateTouchRect(true, holder.rectStack.peek());
                } else {
                    holder.updateTouchRect(false, null);
                }
            }
        }
    }

    /** The page's scroll range inside the widget, where touches scroll instead of dragging it. */
    public void updateWebViewRect(boolean enable, Rect range) {
        // Does nothing before the widget exists.
        if (widgetHolder != null) {
            widgetHolder.enableScroll(enable, range);
        }
    }

    /**
     * Only positive values replace the stored layout, so 0 or negative keeps the server or earlier
     * value. For example, (0, 100, 0, 0) changes only activityY, to 100.
     */
    public void showActivityWebView(int x, int y, int width, int height, boolean fullScreen) {
        // 只更新大于0的布局参数
        if (x > 0) {
            activityX = x;
        }
        if (y > 0) {
            activityY = y;
        }
        if (width > 0) {
            activityWidth = width;
        }
        if (height > 0) {
            activityHeight = height;
        }
        Log.i(TAG, "showActivityWebView\uff0cx:%d,y:%d,width:%d,height:%d", activityX,
                activityY, activityWidth, activityHeight);
        LiveActivityManager manager = LiveActivityManager.getInstance();
        Log.i("WXGarvaVex.WxLiveActivityManager", "showActivityWebView\uff0cx:%d,y:%d,width:%d,height:%d",
                activityX, activityY, activityWidth, activityHeight);
        // The show task is posted only when an activity view already exists; otherwise only the
        // stored layout changes.
        if (manager.activityView != null) {
            Activity activity = ActivityUtilsKt.getUnityActivity();
            if (activity != null) {
                activity.runOnUiThread(new ShowActivityTask(manager, activityX, activityY, activityWidth, activityHeight, fullScreen));
            }
        }
    }

    // =================================================
    // 其他接口
    // =================================================

    public WebView getWidgetWebView() {
        return widgetHolder != null ? widgetHolder.webView : null;
    }

    /** Makes the live SDK ready for the activity page, as showLiveWidget does for the widget. */
    public void initBridge() {
        if (!ilinkInited) initIlink();
    }

    /**
     * Expects storageDir to have been set by checkSupport; ilink keeps its data in the ilink
     * subdirectory under it.
     */
    public void initIlink() {
        String storagePath = storageDir + "ilink";
        Log.i(TAG, "initILink  mUserId: " + openId);

        // 根据应用目录下是否存在testEnv文件来判断是否进入测试环境.
        File filesDir = context.getExternalFilesDir(null);
        String filePath = null;
        if (filesDir != null) {
            filePath = filesDir.getAbsolutePath() + "/testEnv";
        }

        // Both branches run the same setup once per process, guarded by holder.inited. The test
        // branch also installs a new Xlog when no log implementation exists, passes true to
        // InitIlinkLive where release passes false, and shows a toast.
        if (filePath != null && new File(filePath).exists()) {
            android.util.Log.w(TAG, "Enter Test Env");
            LiveContextHolder holder = LiveContextHolder.Holder.INSTANCE;
            if (holder.inited) {
                Log.d("IlinkLiveImpl", "Already inited!");
            } else {
                holder.context = context;
                holder.storagePath = storagePath;
                // The C++ runtime is loaded before the other native libraries, and sharedLibLoaded
                // records it.
                System.loadLibrary("c++_shared");
                holder.sharedLibLoaded = true;
                System.loadLibrary("owl");
                System.loadLibrary("ilink_network");
                System.loadLibrary("ilink_live_game");
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                if (holder.sharedLibLoaded) {
                    // ilink platform work gets its own background HandlerThread, whose looper
                    // backs PlatformComm.
                    holder.ilinkThread = new HandlerThread("IlinkThread", Process.THREAD_PRIORITY_BACKGROUND);
                    holder.ilinkThread.start();
                    PlatformComm.init(context, new Handler(holder.ilinkThread.getLooper()));
                }
                if (Log.getImpl() == null) {
                    holder.xlog = new Xlog();
                    Log.setLogImp(holder.xlog);
                }
                holder.liveCallback = new IlinkLiveCallback(context);
                holder.state = 1;
                // Initialises ilink with the storage path, ilink appid and openId, then registers
                // the callback created just above.
                IlinkliveInstance.getInstance().InitIlinkLive(storagePath, ilinkAppId, 1, 0, true, openId, 0, 0L);
                IlinkliveInstance.getInstance().SetIlinkLiveCallback(holder.liveCallback);
                File tempDir = new File(holder.storagePath, "tmppic");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                // inited is set last, so any later call skips all of this setup.
                holder.initTempDir(tempDir);
                holder.inited = true;
            }
            Toast.makeText(context, "Test Env", Toast.LENGTH_LONG).show();
        } else {
            android.util.Log.w(TAG, "Enter Release Env");
            LiveContextHolder holder = LiveContextHolder.Holder.INSTANCE;
            if (holder.inited) {
                Log.d("IlinkLiveImpl", "Already inited!");
            } else {
                holder.context = context;
                holder.storagePath = storagePath;
                System.loadLibrary("c++_shared");
                holder.sharedLibLoaded = true;
                System.loadLibrary("owl");
                System.loadLibrary("ilink_network");
                System.loadLibrary("ilink_live_game");
                File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                if (holder.sharedLibLoaded) {
                    holder.ilinkThread = new HandlerThread("IlinkThread", Process.THREAD_PRIORITY_BACKGROUND);
                    holder.ilinkThread.start();
                    PlatformComm.init(context, new Handler(holder.ilinkThread.getLooper()));
                    if (Log.getImpl() == null) {
                        Log.setLogImp(holder.xlog);
                    }
                }
                holder.liveCallback = new IlinkLiveCallback(context);
                holder.state = 1;
                IlinkliveInstance.getInstance().InitIlinkLive(storagePath, ilinkAppId, 1, 0, false, openId, 0, 0L);
                IlinkliveInstance.getInstance().SetIlinkLiveCallback(holder.liveCallback);
                File tempDir = new File(holder.storagePath, "tmppic");
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                holder.initTempDir(tempDir);
                holder.inited = true;
            }
        }

        // Set even when the holder was already initialised, so the widget and bridge paths skip
        // initIlink from now on.
        ilinkInited = true;
    }

    /**
     * Opens the xlog file log under storageDir/ilink/logs, at most once. It returns early when
     * already done or when storage is unknown.
     */
    public void initXlog() {
        if (ilinkLogInited) return;
        if (storageDir == null) return;
        String storagePath = storageDir + "ilink";
        LiveContextHolder holder = LiveContextHolder.Holder.INSTANCE;
        System.loadLibrary("ilink_network");
        System.loadLibrary("ilink_live_game");
        // Initialised here without a handler; initIlink calls PlatformComm.init again later with
        // the ilink thread's handler.
        PlatformComm.init(context, null);
        if (Log.getImpl() == null) {
            Log.setLogImp(holder.xlog);
        }
        if (testEnv) {
            Xlog.open(false, DEBUG_LOG, 0, storagePath + "/logs", storagePath + "/logs", "Logs",
                    "1aee6c1d19ac4865e89c8898343c047ba99bd17808567cdb3e5c07b769a52715942a76a0cc54f5311f3bc4a6ac59feb2257f1c05e224b55833bc2ea1ce1eed59");
            Log.setConsoleLogOpen(true);
        } else {
            Xlog.open(false, RELEASE_LOG, 0, storagePath + "/logs", storagePath + "/logs", "Logs",
                    "1aee6c1d19ac4865e89c8898343c047ba99bd17808567cdb3e5c07b769a52715942a76a0cc54f5311f3bc4a6ac59feb2257f1c05e224b55833bc2ea1ce1eed59");
        }
        System.loadLibrary("ilink_live_game");
        // zlog is also pointed at storagePath. ilinkLogInited is set last, so if a library fails
        // to load, the next call tries again.
        new IlinkLive().jniInitZlog(storagePath, true, 1);
        ilinkLogInited = true;
    }

    /**
     * -1 means unknown and is replaced by the observer's current reading when an observer exists;
     * otherwise -1 is sent as it is.
     */
    public void sendHeadsetState(int state) {
        if (state == -1 && headsetObserver != null) {
            state = headsetObserver.getHeadsetState();
        }
        JSONObject statusMessage = new JSONObject();
        try {
            statusMessage.put("type", "headset_state");
            statusMessage.put("state", state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i(TAG, "onHeadsetPlug: " + statusMessage.toString());
        invokeJs(statusMessage.toString());
    }

    /**
     * Values are capped only from above: a bitRate of 25000 becomes 20000, but negatives pass
     * through. Sample rate, render mode, mirror and the capture-directory choice take effect at
     * the next startLive. Bitrate, mix factor, preprocessing and vocal enhance are also pushed to
     * running components.
     */
    public void updateLiveParams(int videoHeight, int bitRate, int frameRate, int kfi, float mixFactor,
                                 int sampleRate, int audioProcessFlag, int renderMode, boolean mirror, boolean vocalEnhance, boolean useOpenIdForCapture) {
        this.videoHeight = Math.min(videoHeight, 1080);
        this.bitrateKbps = Math.min(bitRate, 20000);
        this.frameRate = Math.min(frameRate, 60);
        this.keyframeInterval = Math.min(kfi, 20);
        this.gameMixFactor = Math.min(mixFactor, 1.0f);
        this.audioProcessFlag = audioProcessFlag;
        this.audioSampleRate = sampleRate;
        this.renderMode = renderMode;
        this.mirror = mirror;
        this.vocalEnhance = vocalEnhance;
        this.useOpenIdForCapture = useOpenIdForCapture;

        if (textureRender != null) {
            // Running encoders take bits per second, so kbps is multiplied by 1000; 3000 kbps
            // becomes 3000000.
            textureRender.changeBitrate(this.bitrateKbps * 1000);
        }
        if (videoEncoder != null) {
            videoEncoder.setBitrate(this.bitrateKbps * 1000);
        }
        if (audioCapture != null) {
            audioCapture.setGameMixFactor(this.gameMixFactor);
            audioCapture.enablePreprocess(context, this.audioProcessFlag);
            audioCapture.enableVocalEnhance(this.vocalEnhance);
        }
    }

    /**
     * Uses the same 8-character minimum as applyLiveConfig. Shorter values are ignored, and the
     * URL still in effect is logged; url must be non-null.
     */
    public void setLiveUrl(String url) {
        if (url.length() > 8) {
            liveUrl = url;
        }
        Log.i(TAG, "setLiveUrl: " + liveUrl);
    }

    /**
     * Focus is granted only while the game activity has window focus, and webViewFocused is then
     * reset to false. When the activity lacks focus, the flag stays true as a pending request and
     * the window stays non-focusable.
     */
    public void setWebViewFocusable(boolean focus) {
        if (widgetHolder == null){
            return;
        }
        webViewFocused = focus;
        if (focus) {
            Log.i(TAG, "setWebViewFocusable: " + focus + "  hasWindowFocus: " +
                    ((Activity) context).hasWindowFocus());
            if (((Activity) context).hasWindowFocus()) {
                widgetHolder.setWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
                webViewFocused = false;
            } else {
                widgetHolder.setWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        } else {
            widgetHolder.setWindowFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    /**
     * errCode is sent as a decimal string in content (3 becomes "3") to both the widget and the
     * activity page.
     */
    public final void notifyApplicationPause(int errCode) {
        JSONObject pauseMsg = new JSONObject();
        try {
            pauseMsg.put("type", "applicationPause");
            String content = String.format(Locale.getDefault(), "%d", errCode);
            pauseMsg.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invokeJs(pauseMsg.toString());
        sendToActivityWebView(pauseMsg.toString());
    }

    /**
     * All the work runs on the UI thread of context, which must be an Activity. If the widget and
     * ilink both exist, it only shows a toast; if either is missing, it builds a new widget.
     */
    public void showLiveWidget() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (widgetHolder != null && ilinkInited) {
                    if (liveEventDelegate != null) {
                        liveEventDelegate.onToast("直播挂件已经存在！");
                    }
                    return;
                }
                // The page-load listener and JS bridge are set before loadUrl. The bridge
                // interface is added after loadUrl but before show.
                webViewCallback = new WebViewCallback();

                // 耳机插拔事件监听
                headsetObserver = new HeadsetPlugObserver(new HeadsetPlugObserver.HeadsetPlugListener() {
                    @Override
                    public void onHeadsetPlug(int state) {
                        sendHeadsetState(state);
                    }
                }, context);
                headsetObserver.registerHeadsetPlugReceiver();

                // 初始化ilink SDK
                if (!ilinkInited) initIlink();

                //设置Listener
                LiveContextHolder.Holder.INSTANCE.pageLoadListener = webViewCallback;
                // 创建JS Bridge，使用ApplicationContext
                webViewBridge = new GameJsBridge(context.getApplicationContext());
                // Bridge responses reach the page through CallbackJsTask on the UI thread and are
                // dropped once the widget is gone.
                webViewBridge.callback = new GameJsBridge.ResponseCallback() {
                    @Override
                    public void onResult(String data, long callback) {
                        if (widgetHolder != null) {
                            ((Activity) context).runOnUiThread(new CallbackJsTask(WXLivePush.this, callback, data));
                        }
                    }
                };

                //load url
                widgetHolder = new LiveControllerView(context);
                // Falls back to the built-in widget address when the server gave none; previewMode
                // then overrides either address.
                if (liveUrl == null) {
                    liveUrl = "https://live-widget.example/web/index.html";
                }
                if (previewMode) {
                    liveUrl = "https://live-widget-preview.example/web/index.html";
                }

                Log.i(TAG, "LiveUrl: " + liveUrl);
                LiveContextHolder.Holder.INSTANCE.loadUrl(widgetHolder.webView, liveUrl, 0);

                // 注入Bridge
                widgetHolder.webView.addJavascriptInterface(webViewBridge.jsInterface, "WxGameJsBridge");

                widgetHolder.show();
            }
        });

    }

    /**
     * Any message whose text contains finishLive clears serverResponse, even without a widget. The
     * message is put into the script raw, so it must be a JSON literal. The typeof guard makes the
     * call a no-op on pages without WxGameJsCoreBridge.
     */
    public void invokeJs(String msg){
        if (msg.contains("finishLive")) { // 直播结束时清除缓存的服务端返回
            serverResponse = null;
        }
        if (widgetHolder == null) {
            return;
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String script = String.format("typeof WxGameJsCoreBridge !== 'undefined' && WxGameJsCoreBridge.messageHandler(%s)", msg);
                Log.i(TAG, "invokeJs: " + msg);
                // Checked again on the UI thread, because the widget may be removed between
                // posting and running.
                if (widgetHolder != null && widgetHolder.webView != null) {
                    widgetHolder.webView.evaluateJavascript(script, null);
                }
            }
        });

    }

    /**
     * Only the first launch message is kept. Before the widget exists, it is shown only if the
     * status reply has already arrived; otherwise startLiveSession shows it later. With a widget,
     * the message goes to both pages as launchFromWeChat.
     */
    public void onLaunchFromWeChat(String message) {
        if (launchMessage != null) return;
        launchMessage = message;

        // 挂件尚未创建时，已有服务端返回则直接显示挂件
        if (widgetHolder == null) {
            if (serverResponse != null) {
                showLiveWidget();
            }
            return;
        }

        JSONObject innerMessage = new JSONObject();
        try {
            innerMessage.put("type", "launchFromWeChat");
            innerMessage.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        invokeJs(innerMessage.toString());
        sendToActivityWebView(innerMessage.toString());
    }

    @Override
    public void onStreamPushEvent(int event, int value) {
        // Only event 1, a bitrate change with value in bits per second, is handled. It updates
        // currentBitrate in kbps and both encoders, and reports status 5 below 80% of the target.
        // For example, with a 3000 kbps target the threshold is 2400, so a value of 2000000 gives
        // status 5 and 2500000 gives status 2.
        Log.i(TAG, "onStreamPushEvent  event: " + event + " value: " + value);
        if (liveState == LiveState.LIVE_STATE_STOPPING || liveState == LiveState.LIVE_STATE_IDLE) {
            return;
        }
        switch (event) {
            case 1: // 码率变化，value：对应码率
                currentBitrate = value / 1000;
                if (textureRender != null) {
                    textureRender.changeBitrate(value);
                }
                if (videoEncoder != null) {
                    videoEncoder.setBitrate(value);
                }
                JSONObject statusMessage = new JSONObject();
                try {
                    statusMessage.put("type", "push_status");
                    // 码率低于设定值的80%时状态为5
                    if (currentBitrate < bitrateKbps * 0.8) {
                        statusMessage.put("status", 5);
                    } else {
                        statusMessage.put("status", 2);
                    }
                    Log.i(TAG, "onStreamPushEvent: " + statusMessage.toString());
                    invokeJs(statusMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRtmpDataReportEvent(String data) {
        // Pusher stats are forwarded to the widget as stream_info with the mute flag added; data
        // must be a JSON object.
        if (liveState != LiveState.LIVE_STATE_LIVING) {
            return;
        }
        try {
            JSONObject statusMessage = new JSONObject(data);
            statusMessage.put("type", "stream_info");
            statusMessage.put("mute", muted);
            invokeJs(statusMessage.toString());
            statsSequence = 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConnectEvent(int event) {
        // Event 1 reports status 1 to both pages. Event 2 may start live and reports 2 or 5. Event
        // 3 releases the pusher and reports 3. Event 4 asks for a keyframe and reports 4 or 5.
        // Unlike onStreamPushEvent, the low-bitrate status 5 here requires a known, nonzero
        // bitrate.
        Log.i(TAG, "onConnectEvent  event: " + event);
        if (liveState == LiveState.LIVE_STATE_STOPPING || liveState == LiveState.LIVE_STATE_IDLE) {
            return;
        }
        JSONObject statusMessage = new JSONObject();
        try {
            statusMessage.put("type", "push_status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        switch (event) {
            case 1:
                try {
                    statusMessage.put("status", 1);
                    Log.i(TAG, "onConnectEvent: " + statusMessage.toString());
                    invokeJs(statusMessage.toString());
                    sendToActivityWebView(statusMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Starts live when a start is pending. If screen recording is running, it
                        // is interrupted first and startLive follows 1000 ms later. Other states
                        // do nothing.
                        if (liveState == LiveState.LIVE_STATE_STARTING){
                            startLive(WXLivePush.this);
                        } else if (liveState == LiveState.LIVE_STATE_RECORDING) {
                            // 录屏中：先中断录屏，再延迟开始直播
                            AwesomeRecorder.interruptRecording("prepare start living");
                            new Handler(context.getMainLooper())
                                    .postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            startLive(WXLivePush.this);
                                        }
                                    },1000);
                        }
                    }
                });
                try {
                    if (currentBitrate > 0 && currentBitrate < bitrateKbps * 0.8) {
                        statusMessage.put("status", 5);
                    } else {
                        statusMessage.put("status", 2);
                    }
                    Log.i(TAG, "onConnectEvent: " + statusMessage.toString());
                    invokeJs(statusMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Released on the UI thread; the status 3 message below is sent without
                        // waiting for the release.
                        if (rtmpPusher != null) {
                            rtmpPusher.uninit();
                            rtmpPusher = null;
                        }
                    }
                });
                try {
                    statusMessage.put("status", 3);
                    Log.i(TAG, "onConnectEvent: " + statusMessage.toString());
                    invokeJs(statusMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                // Asks both encoder paths, whichever exist, for a keyframe.
                if (textureRender != null) {
                    textureRender.forceKeyframe();
                }
                if (videoEncoder != null) {
                    videoEncoder.requestKeyframe(true);
                }
                try {
                    if (currentBitrate > 0 && currentBitrate < bitrateKbps * 0.8) {
                        statusMessage.put("status", 5);
                    } else {
                        statusMessage.put("status", 4);
                    }
                    Log.i(TAG, "onConnectEvent: " + statusMessage.toString());
                    invokeJs(statusMessage.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onVideoFrame(ByteBuffer outBuffer, int len, long owlPts, boolean iFrame) {
        // Frames are dropped unless LIVING. The debug write uses outBuffer.array(), which needs a
        // heap-backed buffer. The pusher gets the buffer itself with its timestamp and keyframe
        // flag.
        if (liveState != LiveState.LIVE_STATE_LIVING) {
            return;
        }
        if (debugOutputStream != null) {
            try {
                debugOutputStream.write(outBuffer.array(), 0, len);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (rtmpPusher != null) {
            rtmpPusher.sendH264VideoData(outBuffer, len, owlPts, iFrame);
        }
    }

    /**
     * Skipped while a live start is in progress. Reads only rows with uploadStatus 4 and reports
     * event 100001 when any exist. It then either uploads those with retryTimes up to 3 and
     * deletes the rest, or, when the server disabled uploads, deletes all of them and reports
     * 100002.
     */
    public void uploadPendingLogs() {
        if (liveState == LiveState.LIVE_STATE_STARTING) { // 直播启动过程中不处理日志
            return;
        }
        UploadLogManager uploader = UploadLogManager.getInstance(context);
        boolean disabled = logUploadDisabled;
        GameLogDbDao dao = uploader.dao;
        ArrayList<GameLogInfo> logToUploadList;
        // Uses the same DAO lock and helper-release pattern as applyLiveConfig, so the two queries
        // never overlap.
        synchronized (dao) {
            logToUploadList = new ArrayList<>();
            String[] columns = {"logTime", "pathDir", "retryTimes", "uploadStatus", "logCosPath", "logSize"};
            String[] selectionArgs = {String.valueOf(4)};
            Cursor cursor = null;
            try {
                cursor = dao.helper.openDatabase()
                        .query("game_log", columns, "uploadStatus = ?", selectionArgs, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        GameLogInfo gameLogInfo = new GameLogInfo();
                        gameLogInfo.loadFromCursor(cursor);
                        logToUploadList.add(gameLogInfo);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                Log.e("WXGarvaVex.GameLogDbDao", "selectByRoundId %s", e.getMessage());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                dao.helper.release();
            }
            Log.d("WXGarvaVex.GameLogDbDao", "queryAll gameLogInfoList size = %d", logToUploadList.size());
        }
        if (LiveUtils.isListEmpty(logToUploadList)) {
            Log.i("WXGarvaVex.UploadLogManager", "No logs are expected to be uploaded");
        } else {
            LiveUtils.reportError(100001, 0, "");
            if (!disabled) {
                for (GameLogInfo gameLogInfo : logToUploadList) {
                    if (gameLogInfo == null) continue;
                    // For example, a row with retryTimes 3 is still uploaded, and one with 4 is
                    // deleted.
                    if (gameLogInfo.retryTimes > 3) {
                        // 删除重试超过3次的日志记录
                        uploader.dao.deleteByLogTime(gameLogInfo.logTime);
                    } else {
                        uploader.uploadLog(gameLogInfo.logTime);
                    }
                }
            } else { // 后台禁止上传日志
                for (GameLogInfo gameLogInfo : logToUploadList) { // 清理数据库
                    uploader.dao.deleteByLogTime(gameLogInfo.logTime);
                }
                LiveUtils.reportError(100002, 0, "");
            }
        }
    }

    /** The user-status check's listener: its reply, or on failure the status code it still holds. */
    public abstract static class StatusListenerImpl implements NetworkUtil.UserStatusListener {
        /**
         * owner and callback are kept for subclasses. statusCode starts at -10, and subclasses
         * overwrite it as they classify the reply.
         */
        public final WXLivePush owner;
        public final ICheckSupportCallback callback;
        public int statusCode = -10;

        public StatusListenerImpl(WXLivePush owner, ICheckSupportCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        public abstract void onResult(String resp);
    }

    /**
     * Posts to the main looper of push.context; the runnable is dropped when context is null.
     */
    public static void postToMainThread(WXLivePush push, Runnable runnable) {
        if (push.context != null) {
            new Handler(push.context.getMainLooper())
                    .post(runnable);
        }
    }

    /**
     * Page-load listener that showLiveWidget registers with LiveContextHolder. Every page event
     * except onPageFinished is wrapped in a task object and run on the UI thread of context.
     */
    public class WebViewCallback implements PageLoadListener {
        public final WXLivePush livePush = WXLivePush.this;

        private void runOnUi(Runnable task) {
            ((Activity) context).runOnUiThread(task);
        }

        @Override
        public void onPageEnv(WebView webView) {
            runOnUi(new EnvScriptTask(this, webView));
        }

        @Override
        public void onPageBridge(WebView webView) {
            runOnUi(new LoadBridgeScriptTask(this, webView));
        }

        @Override
        public void onPageClose(WebView webView) {
            runOnUi(new LiveCloseCheckTask(this, webView));
        }

        @Override
        public void onPusherInit(String url) {
            runOnUi(new PusherInitTask(this, url));
        }

        @Override
        public void onStartPublish() {
            runOnUi(new StartPublishTask(this));
        }

        @Override
        public void onCloseLive() {
            runOnUi(new CloseLiveTask(this));
        }

        @Override
        public void onCallbackJs(long callbackId, String result) {
            runOnUi(new CallbackJsTask(WXLivePush.this, callbackId, result));
        }

        @Override
        public void onPageFinished(WebView webView) {
            // Reveals whichever page finished loading. The widget is shown by a SetVisibilityTask
            // on its own activity's UI thread; the activity page is unhidden directly on the
            // calling thread.
            if (webView == getWidgetWebView()) {
                LiveControllerView holder = widgetHolder;
                if (holder != null) {
                    ((Activity) holder.context)
                            .runOnUiThread(new SetVisibilityTask(holder, true));
                }
            } else if (webView == getActivityWebView()) {
                if (LiveActivityManager.getInstance().activityView != null) {
                    LiveActivityManager.getInstance().activityView.setHidden(false);
                }
            }
        }
    }
}
