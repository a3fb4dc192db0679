/*
 * A facade that passes game-engine calls on to the WXLivePush singleton, AwesomeRecorder and
 * LiveActivityManager, mostly by setting fields or forwarding arguments unchanged.
 * checkAwesomeSupport is the one method with its own logic. It validates the device and the user
 * info, records renderer, version and device data in the LiveConfig singleton, and posts a status
 * request whose response goes to an AwesomeCheckTask. It then purges expired recordings from the
 * local record database. The Activity it uses comes from the index that a checkSupport overload
 * last stored in LiveConfig. Instances hold no state of their own, so every instance drives the
 * same singletons.
 */
package com.tencent.wx.gamelive

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.text.TextUtils
import app.awesome.AwesomeCheckTask
import app.awesome.AwesomeRecorder
import app.awesome.InitBridgeTask
import app.awesome.StartLiveTask
import app.awesome.WXLivePush
import app.garvavex.awesome.AwesomeRecordManager
import app.garvavex.awesome.LiveUtils
import app.live.cgi.AwesomeConfigCallback
import app.live.cgi.CgiGetAwesomeConfig
import app.live.model.DeviceInfo
import app.live.model.WxGameUserInfo
import app.live.service.HttpService
import app.live.service.LiveConfig
import app.live.service.getUnityActivity
import app.live.webview.LiveActivityManager
import com.tencent.mars.ilink.xlog.Log
import com.tencent.wx.gamelive.event.CheckAwesomeSupportCallback
import com.tencent.wx.gamelive.event.ICheckSupportCallback
import com.tencent.wx.gamelive.event.ILiveEventDelegate
import com.tencent.wx.gamelive.render.TextureRender
import java.nio.ByteBuffer
import org.json.JSONException
import org.json.JSONObject

open class WXGameJetpack {
    /**
     * Fixed integer codes for callers: four graphics API ids and four PCM sample-format ids, each
     * numbered 1 to 4.
     */
    companion object {
        const val RenderApi_OpenGLES2 = 1
        const val RenderApi_OpenGLES3 = 2
        const val RenderApi_Vulkan = 3
        const val RenderApi_Metal = 4
        const val AUDIO_FORMAT_S16 = 1
        const val AUDIO_FORMAT_S16P = 2
        const val AUDIO_FORMAT_F32 = 3
        const val AUDIO_FORMAT_F32P = 4
    }



    /**
     * Starts the push session with the three names and ids passed through as given.
     */
    fun init(gameName: String?, gameAppId: String?, ilinkAppId: String?) {
        WXLivePush.getInstance()
                .startLiveSession(gameName, gameAppId, ilinkAppId)
    }

    /**
     * Forwards the authorization result code and raw buffer untouched.
     */
    fun authorizeFinish(errcode: Int, authBuffer: ByteArray?) {
        WXLivePush.getInstance().onAuthorizeFinish(errcode, authBuffer)
    }

    /**
     * Unlike the other overloads, this one leaves LiveConfig.activityIndex alone, so
     * getUnityActivity keeps resolving whatever index was stored earlier.
     */
    fun checkSupport(userInfo: String?, context: Context?, testService: Boolean, cb: ICheckSupportCallback?) {
        WXLivePush.getInstance().checkSupport(userInfo, context, testService, cb)
    }

    fun checkSupport(userInfo: String?, testService: Boolean, cb: ICheckSupportCallback?) {
        val pushClient = WXLivePush.getInstance()
        // The index is stored before the call so that getUnityActivity, used by
        // checkAwesomeSupport, later resolves the same Activity that is passed here.
        LiveConfig.getInstance().activityIndex = 0
        pushClient.checkSupport(userInfo, LiveUtils.getActivity(0), testService, cb)
    }

    fun checkAwesomeSupport(userInfo: String?, gameTestEnv: Boolean, cb: ICheckSupportCallback?) {
        val context = getUnityActivity()
        // With no Activity the method returns without invoking any callback, so the caller
        // receives no result code at all.
        if (context == null) {
            Log.e("WXGarvaVex.WxGameAwesome", "checkAwesomeSupport get unity activity is null ")
            return
        }
        // A null cb is replaced by a default callback, so each failure code below still has a
        // receiver.
        val callback = cb ?: CheckAwesomeSupportCallback()
        // Stored before any check runs, so the flag is kept even when a check below fails.
        LiveConfig.getInstance().gameTestEnv = gameTestEnv
        Log.d("WXGarvaVex", "checkAwesomeSupport userInfo: $userInfo")

        // 检测 Android 版本是否大于等于 8.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // The checks run in a fixed order with codes -1 (old OS), -3 (WeChat missing) and -7
            // (empty userInfo); an old device without WeChat reports only -1.
            Log.e("WXGarvaVex", "Android Version does not support! Current version is = %d", Build.VERSION.SDK_INT)
            callback.onResult(-1, "Android Version does not support!")
            return
        }

        // 检测微信是否是安装的
        if (TextUtils.isEmpty(LiveUtils.getAppVersionName(context, "com.tencent.mm"))) {
            Log.e("WXGarvaVex", "WeChat is not installed!")
            callback.onResult(-3, "WeChat is not installed!")
            return
        }

        // 检测传入的json 是否是空的
        if (userInfo == null || userInfo.isEmpty()) {
            Log.e("WXGarvaVex", "userInfo can not be null")
            callback.onResult(-7, "userInfo can not be null")
            return
        }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        // totalMem is in bytes, and shifting right by 20 gives MiB: 8589934592 >> 20 = 8192.
        val totalMemory = memoryInfo.totalMem shr 20
        var version = ""
        try {
            // "renderer" is required, because getString throws when it is absent, which skips to
            // the catch with version still "" and the renderer unchanged. "game_version" is
            // optional and defaults to "1". The removals only touch this local JSONObject; the raw
            // userInfo string stored below still contains both keys.
            val json = JSONObject(userInfo)
            val render = json.getString("renderer")
            json.remove("renderer")
            version = json.optString("game_version", "1")
            json.remove("game_version")
            TextureRender.setRenderer(render)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        // The user info is taken from the first call only, while gameVersion and deviceInfo below
        // are overwritten on every call.
        if (LiveConfig.getInstance().userInfo == null) {
            LiveConfig.getInstance().userInfo = WxGameUserInfo(userInfo)
        }
        LiveConfig.getInstance().gameVersion = version
        // The renderer is read back from TextureRender, so it is the value just set, or the
        // previous one if parsing failed.
        val info = DeviceInfo(totalMemory, "unKnow", TextureRender.getRenderer())
        val config = LiveConfig.getInstance()
        config.deviceInfo = info

        val cgi = CgiGetAwesomeConfig()
        val liveConfig = LiveConfig.getInstance()
        val userConfig = liveConfig.userInfo
        val requestDeviceInfo = info.toJson()
        // The listener is attached to cgi before the request is enqueued with
        // AwesomeConfigCallback(cgi), so it is in place when the response is handled.
        cgi.listener = AwesomeCheckTask(context, callback)
        // The access token is appended to the query string as is, with no encoding in this code.
        val url = "https://game.weixin.qq.com/cgi-bin/gamewonderfulvideoaccesswap/checkcommgameuserstatus?access_token=" +
                userConfig.accessToken
        val postBody = JSONObject()
        // If a put throws, the body stays partly filled and the request is still sent.
        try {
            postBody.put("user", userConfig.toJson())
            postBody.put("game_version", version)
            postBody.put("device_info", requestDeviceInfo)
            // The same constant is returned by the version property.
            postBody.put("sdk_version", "1.3.4.f1.202401221517")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        //json 的内容打印出来
        Log.d("WXGarvaVex.CgiGetAwesomeConfig", "requestJson = %s ", postBody.toString())
        // The call is only enqueued. The result arrives later through the listener, while the
        // cleanup below runs at once on the calling thread.
        HttpService.getInstance().buildPostCall(url, postBody.toString()).enqueue(AwesomeConfigCallback(cgi))
        val manager = AwesomeRecordManager.getInstance(context)
        val allVideoList = manager.recordDb.queryAll()
        if (LiveUtils.isListEmpty(allVideoList)) {
            return
        }
        for (info in allVideoList) {
            when (info.flowStatus) {
                // Records with flowStatus 4 or 8 are kept up to 7 days (7×24×3600×1000 = 604800000
                // ms) and are reported with code 14 when deleted. Every other status is kept up to
                // 3 days (259200000 ms). A record started 5 days ago survives with status 4 but is
                // deleted with status 1. Each deletion removes the directory first and then the
                // database row.
                4, 8 -> if (System.currentTimeMillis() - info.startRecordTimeMs > 604800000) {
                    LiveUtils.deletePath(info.pathDir)
                    Log.d("WXGarvaVex.AwesomeRecordManager", "clearExpiredVideo NeedUploadVideo roundId %s", info.roundId)
                    manager.recordDb.deleteByRoundId(info.roundId)
                    LiveUtils.reportData(14, 0, "", info.roundId, "")
                }
                else ->
                    // 大于3天的视频需要删除 不上传
                    if (System.currentTimeMillis() - info.startRecordTimeMs > 259200000) {
                        LiveUtils.deletePath(info.pathDir)
                        Log.d("WXGarvaVex.AwesomeRecordManager", "clearExpiredVideo WaitInList roundId %s", info.roundId)
                        manager.recordDb.deleteByRoundId(info.roundId)
                    }
            }
        }
    }

    /**
     * Same as the index-0 overload, but stores and uses the caller's index.
     */
    fun checkSupport(userInfo: String?, activityIndex: Int, testService: Boolean, cb: ICheckSupportCallback?) {
        val pushClient = WXLivePush.getInstance()
        LiveConfig.getInstance().activityIndex = activityIndex
        pushClient.checkSupport(userInfo, LiveUtils.getActivity(activityIndex), testService, cb)
    }

    fun enableStartChannelLive(enable: Boolean) {
        // The boolean is stored as an int flag, 1 or 0.
        WXLivePush.getInstance().supportStartChannelLive = if (enable) 1 else 0
    }

    /**
     * True exactly while WXLivePush holds a widgetHolder.
     */
    val isWidgetExisted: Boolean
        get() = WXLivePush.getInstance().widgetHolder != null
    val isActivityWidgetExisted: Boolean
        get() = WXLivePush.getInstance().isActivityWebViewShowing

    /**
     * 加载直播间widget
     */
    fun loadLiveWidget() {
        WXLivePush.getInstance().showLiveWidget()
    }

    /**
     * 加载直播间页面
     */
    fun loadLiveActivity(x: Int, y: Int, width: Int, height: Int) {
        // The task is posted to the UI thread. WXLivePush.context must be an Activity, or the cast
        // throws ClassCastException.
        val pushClient = WXLivePush.getInstance()
        (pushClient.context as Activity).runOnUiThread(StartLiveTask(pushClient, x, y, width, height))
    }

    /**
     * 加载直播间页面
     */
    fun showActivity(x: Int, y: Int, width: Int, height: Int) {
        val pushClient = WXLivePush.getInstance()
        // An existing activity view is reused and shown at the new bounds directly on the calling
        // thread. Otherwise a StartLiveTask creates it on the UI thread, as loadLiveActivity does.
        val isExist = LiveActivityManager.getInstance().activityView != null
        if (isExist) {
            pushClient.showActivityWebView(x, y, width, height, false)
        } else {
            (pushClient.context as Activity).runOnUiThread(StartLiveTask(pushClient, x, y, width, height))
        }
    }

    /**
     * Posts bridge setup to the UI thread; this has the same Activity-cast requirement as
     * loadLiveActivity.
     */
    fun preloadActivity() {
        val pushClient = WXLivePush.getInstance()
        (pushClient.context as Activity).runOnUiThread(InitBridgeTask(pushClient))
    }

    fun closeActivity() {
        WXLivePush.getInstance().closeActivityWebView()
    }

    fun hideActivity() {
        WXLivePush.getInstance()
        // Only marks the existing view hidden, so a later showActivity reuses it. Nothing happens
        // when no view exists.
        val activityManager = LiveActivityManager.getInstance()
        Log.i("WXGarvaVex.WxLiveActivityManager", "hideActivityWebView")
        val webView = activityManager.activityView
        webView?.setHidden(true)
    }

    /**
     * 向JS发送消息
     *
     * @param type  是否为html/js
     */
    fun postGameMessage(event: String?, type: Int) {
        // Only type 1 goes to the activity web view; every other value is sent through invokeJs.
        if (type == 1) {
            WXLivePush.getInstance().sendToActivityWebView(event)
        } else {
            WXLivePush.getInstance().invokeJs(event)
        }
    }

    /**
     * 接收到来自微信的消息
     */
    fun onMessageFromWeChat(event: String?) {
        WXLivePush.getInstance().onLaunchFromWeChat(event)
    }

    /**
     * 设置事件监听接口
     */
    fun setLiveEventDelegate(listener: ILiveEventDelegate?) {
        val pushClient = WXLivePush.getInstance()
        Log.i("WXGarvaVex.WXLivePush", "setILiveEventDelegate : $listener")
        // The new delegate replaces any earlier one, and passing null stores null.
        pushClient.liveEventDelegate = listener
    }

    fun enableDebugLiveWidget(enable: Boolean) {
        val pushClient = WXLivePush.getInstance()
        pushClient.previewMode = enable
    }

    /**
     * 获取配置
     */
    fun getServerConfigInfo(): String? {
        // Returns the stored server response as is; getRuntimeInfo("getLiveServerConfig") returns
        // the same value.
        return WXLivePush.getInstance().serverResponse
    }

    /**
     * 强制开启 vulkan 渲染
     */
    fun enableVulkan(enable: Boolean) {
        val pushClient = WXLivePush.getInstance()
        // Only sets WXLivePush.hardwareEncoder to the flag; nothing else is changed here.
        pushClient.hardwareEncoder = enable
    }

    /**
     * Only upper bounds are applied: height 1080, bitrate 20000 kbps, 60 fps, keyframe interval
     * 20, mix factor 1.0. Zero or negative values pass through, and sampleRate is not capped. For
     * example, (1440, 25000, 30, 2, 48000, 1.5f) stores 1080, 20000, 30, 2, 48000 and 1.0.
     */
    fun setMediaFormat(height: Int, bitrateKbps: Int, frameRateIn: Int, keyFrame: Int, sampleRate: Int, gameMixer: Float) {
        val pushClient = WXLivePush.getInstance()
        Log.i("WXGarvaVex.WXLivePush", "setMediaFormatDebug resolution: " + height
                + " bitrate: " + bitrateKbps.toString() + "  fps: " + frameRateIn
                + "  sampleRate: " + sampleRate.toString() + "  gameMixFactor: " + gameMixer.toString())

        // 分辨率最大值
        pushClient.videoHeight = Math.min(height, 1080)

        // 最大码率 单位kbps
        pushClient.bitrateKbps = Math.min(bitrateKbps, 20 * 1000)

        // 最大帧率
        pushClient.frameRate = Math.min(frameRateIn, 60)

        // 最大关键帧间隔
        pushClient.keyframeInterval = Math.min(keyFrame, 20)
        pushClient.gameMixFactor = Math.min(gameMixer, 1f)
        pushClient.audioSampleRate = sampleRate
        // The capped bitrate is pushed to the live renderer and encoder in bits per second (20000
        // kbps × 1000 = 20000000). Null components are skipped, so only the stored field changes.
        val textureRender = pushClient.textureRender
        textureRender?.changeBitrate(pushClient.bitrateKbps * 1000)
        val hardEncoder = pushClient.videoEncoder
        hardEncoder?.setBitrate(pushClient.bitrateKbps * 1000)
    }

    /**
     * 设置流地址
     */
    fun setLiveUrl(liveUrl: String?) {
        // Has the same effect as setRuntimeValue with key "setLiveUrl".
        WXLivePush.getInstance().setLiveUrl(liveUrl)
    }

    fun unInit() {
        WXLivePush.getInstance()
    }

    fun setInnerAudioFlag(flag: Int) {
        val pushClient = WXLivePush.getInstance()
        Log.i("WXGarvaVex.WXLivePush", "setAudioProcessFlag: $flag")
        // The flag is stored unchanged as audioProcessFlag.
        pushClient.audioProcessFlag = flag
    }

    fun setInnerAudioFlagHw(flag: Int) {
        val pushClient = WXLivePush.getInstance()
        Log.i("WXGarvaVex.WXLivePush", "setAudioProcessFlagHw: $flag")
        // This flag is written into audioGain, not into audioProcessFlag.
        pushClient.audioGain = flag
    }

    fun authorizeInnerAudio(enable: Boolean) {
        val pushClient = WXLivePush.getInstance()
        // Stores the permission-request switch only.
        pushClient.requestPermissionEnabled = enable
    }

    fun enableInnerAudioCapture(enable: Boolean) {
        val pushClient = WXLivePush.getInstance()
        Log.i("WXGarvaVex.WXLivePush", "enableInnerAudioRecord: $enable")
        // Stores the capture switch only; no capture is started here.
        pushClient.audioCollectEnabled = enable
    }

    /**
     * 发送数据
     *
     * @param buffer     buffer
     * @param sampleRate sampleRate
     * @param channels   channels
     * @param bytesPer   bytesPer
     * @param data       data
     */
    fun sendGamePcm(buffer: ByteBuffer?, sampleRate: Int, channels: Int, bytesPer: Int, data: Int) {
        // PCM is forwarded only while an audio capturer exists; otherwise the buffer is dropped
        // without notice.
        val capturer = WXLivePush.getInstance().audioCapture
        capturer?.sendGamePcm(buffer, sampleRate, channels, bytesPer, data)
    }

    fun sendTeamVoicePcm(buffer: ByteBuffer?, sampleRate: Int, numOfFrames: Int, bytesPer: Int) {
        val capturer = WXLivePush.getInstance().audioCapture
        // Same rule as sendGamePcm: the buffer is dropped when audioCapture is null.
        capturer?.sendTeamVoicePcm(buffer, sampleRate, numOfFrames, bytesPer)
    }

    fun sendVoicePcm(buffer: ByteBuffer?, sampleRate: Int, numOfFrames: Int, bytesPer: Int) {
        val capturer = WXLivePush.getInstance().audioCapture
        // Same rule as sendGamePcm: the buffer is dropped when audioCapture is null.
        capturer?.sendVoicePcm(buffer, sampleRate, numOfFrames, bytesPer)
    }

    /**
     * 设置环境参数
     *
     * @param key
     * @param value
     */
    fun setRuntimeValue(value: String?, key: String?) {
        // The value comes before the key here. TextUtils.equals is null-safe, so a null key falls
        // through to the error log.
        if (TextUtils.equals("setLiveUrl", key)) {
            WXLivePush.getInstance().setLiveUrl(value)
        } else if (TextUtils.equals("enableAwesomeAutoTest", key)) {
            // Only the exact string "1" enables it; "true" or null disable it.
            AwesomeRecorder.awesomeEnabled = TextUtils.equals(value, "1")
        } else {
            Log.e("WXGarvaVex", "setRuntimeValue unSupport key : %s", key)
        }
    }

    /**
     * 获取环境参数
     */
    fun getRuntimeInfo(key: String?): String? {
        if (TextUtils.equals("isAwesomeRecording", key)) {
            // The answer is "1" only in the recording state and "0" in every other state.
            return if (WXLivePush.getInstance().liveState == WXLivePush.LiveState.LIVE_STATE_RECORDING) {
                "1"
            } else {
                "0"
            }
        } else if (TextUtils.equals("getLiveServerConfig", key)) {
            return WXLivePush.getInstance().serverResponse
        }
        // Unknown or null keys yield an empty string, while "getLiveServerConfig" may yield null.
        Log.e("WXGarvaVex", "getRuntimeInfo unSupport key : %s", key)
        return ""
    }

    /**
     * 中断录制回调
     */
    fun interruptRecording(reason: String?) {
        // Forwards the reason to AwesomeRecorder as is.
        AwesomeRecorder.interruptRecording(reason)
    }

    /**
     * awesome 开始录制回调
     */
    fun startRecording(roundId: String?) {
        // The second argument is always false from this entry point.
        AwesomeRecorder.startRecording(roundId, false)
    }

    /**
     * awesome 结束录制回调
     */
    fun stopRecording(roundId: String?) {
        // Forwards the round id to AwesomeRecorder as is.
        AwesomeRecorder.stopRecording(roundId)
    }

    fun recordGameEvent(eventType: Int, data: String?) {
        // Forwards the event type and data untouched.
        AwesomeRecorder.recordGameEvent(eventType, data)
    }

    val version: String
        get() {
            LiveConfig.getInstance()
            // The same string is sent as sdk_version in checkAwesomeSupport; the singleton lookup
            // above does not affect the result.
            return "1.3.4.f1.202401221517"
        }
}
