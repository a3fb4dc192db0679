/*
 * Runs one recording round at a time, with the WXLivePush live state acting as the gate.
 * startRecording checks the config, the activity, the state and timing, then creates a
 * TextureRender loop recorder and an AudioCapture. It stores the round as pendingRoundId on
 * AwesomeRecordManager, queues a RecordSaveTask, arms a ten-minute cancelProtectTask and sets the
 * state to RECORDING. While recording, recordGameEvent appends events to the manager's per-round
 * maps. stopRecording captures the moment and queues RecordEndTask, whereas interruptRecording
 * queues RoundClearTask to discard the round. Both set STOPPING and call stopRecorder, and the
 * state only returns to IDLE once the recorder's stop callback has released everything.
 */
package app.awesome

import android.content.Context
import android.os.Handler
import android.text.TextUtils

import com.tencent.mars.ilink.xlog.Log
import com.tencent.wx.gamelive.audio.AudioCapture
import com.tencent.wx.gamelive.render.TextureRender

import java.io.File

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import app.awesome.WXLivePush.LiveState
import app.garvavex.awesome.AwesomeRecordManager
import app.garvavex.awesome.LiveUtils
import app.garvavex.awesome.RecordSaveTask
import app.garvavex.awesome.RecordEndTask
import app.garvavex.awesome.RoundClearTask
import app.live.sdk.core.game.record.GameRecordInfo
import app.live.model.AwesomeConfig
import app.live.service.LiveConfig
import app.live.service.getUnityActivity

object AwesomeRecorder {
    /**
     * Set only by startRecording and cleared by stopRecorder; a non-null value is what lets
     * stopRecording capture a moment.
     */
    private var recorder: TextureRender? = null
    private var audioCapture: AudioCapture? = null
    /**
     * Written at the end of a successful start and read as a guard: interruptRecording defers
     * within 300 ms, stopRecording interrupts instead within 200 ms, and startRecording refuses
     * within 1000 ms.
     */
    private var lastRecordStartTime: Long = 0
    /**
     * Written after each interrupt; startRecording refuses a new round within 400 ms of it.
     */
    private var lastInterruptTime: Long = 0

    @JvmField
    var awesomeEnabled: Boolean = false

    /**
     * 中断
     *
     * @param reason
     */
    @JvmStatic
    fun interruptRecording(reason: String?) {
        // With no activity the interrupt is dropped after logging, and nothing is retried.
        val context = getUnityActivity() ?: run {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "onAwesomeRecordingInterrupt context ==null reason %s",
                reason
            )
            return
        }
        val state: LiveState = WXLivePush.getInstance().liveState
        Log.i(
            "WXGarvaVex.WxGameAwesome",
            "onAwesomeRecordingInterrupt reason %s",
            reason
        )
        // Only a RECORDING state can be interrupted, so a call made during STOPPING or IDLE does
        // nothing.
        if (state != LiveState.LIVE_STATE_RECORDING) {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "onAwesomeRecordingInterrupt failed: invalid state. mState: $state"
            )
            return
        }
        // Interrupts that come too soon after a start are deferred rather than dropped. For
        // example, with a start at t=1000 and an interrupt at t=1100, 100 < 300, so the retry runs
        // at about t=1400 and re-checks every condition above, doing nothing if the state has
        // since changed.
        if (System.currentTimeMillis() - lastRecordStartTime < 300L) {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "onAwesomeRecordingInterrupt failed because fun call too close interrupt will execute delay 300 ms"
            )
            Handler(context.getMainLooper()).postDelayed(
                {
                    retryInterruptRecording(reason)
                },
                300L
            )
            return
        }
        // STOPPING is set before the recorder is torn down, so a startRecording in the meantime is
        // rejected with 1003 until releaseRecorder sets IDLE.
        WXLivePush.getInstance().liveState = LiveState.LIVE_STATE_STOPPING
        val recordManager: AwesomeRecordManager = AwesomeRecordManager.getInstance(context)
        //清理"半录像数据"
        if (!TextUtils.isEmpty(recordManager.pendingRoundId)) {
            recordManager.executor
                .execute(RoundClearTask(recordManager, reason))
            recordManager.pendingRoundId = ""
            recordManager.handler?.removeCallbacks(recordManager.cancelProtectTask)
            recordManager.onReset()
        }
        stopRecorder(context)
        lastInterruptTime = System.currentTimeMillis()
    }


    @JvmStatic
    fun stopRecording(roundId: String?) {
        if (!LiveConfig.getInstance().isAwesomeEnabled()) {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "stopRecording not support AwesomeVideo now "
            )
            return
        }
        val context = getUnityActivity()
        if (context == null) {
            Log.e("WXGarvaVex.WxGameAwesome", "stopRecording can not get mContext ")
            LiveUtils.reportData(1, 1001, "can not get mContext", roundId, "")
            return
        }
        val curState: LiveState = WXLivePush.getInstance().liveState
        if (curState != LiveState.LIVE_STATE_RECORDING) {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "stopRecording failed: invalid state. mState: " + WXLivePush.getInstance()
                    .liveState
            )
            return
        }
        // A missing roundId cannot be saved, so the round is discarded through interruptRecording
        // instead.
        if (roundId.isNullOrEmpty()) {
            interruptRecording("stopRecording roundId is null")
            return
        }
        // A stop under 200 ms after a start also becomes an interrupt, and because 200 < 300 that
        // interrupt is then deferred. For example, a start at 0 and a stop at 150 lead to a retry
        // at about 450.
        if (System.currentTimeMillis() - lastRecordStartTime < 200L) {
            interruptRecording("stopRecording too close in 200Ms")
            return
        }
        // If the state is RECORDING but no recorder exists, the state goes straight to IDLE and no
        // end task is queued.
        if (recorder != null) {
            WXLivePush.getInstance().liveState = LiveState.LIVE_STATE_STOPPING
            val startTime = System.currentTimeMillis()
            // The media info returned here is handed to RecordEndTask together with roundId, on
            // the manager's executor.
            val encodeMediaInfo = recorder!!.triggeringAwesomeMoment()
            Log.i(
                "WXGarvaVex.WxGameAwesome",
                "triggeringAwesomeMoment cost Time = %d",
                System.currentTimeMillis() - startTime
            )

            val recordManager = AwesomeRecordManager.getInstance(context)
            //这边进入到此分支说明是正确开始录制了,重置pendingRoundId这个标记状态
            recordManager.pendingRoundId = ""
            recordManager.handler?.removeCallbacks(recordManager.cancelProtectTask)
            recordManager.executor
                .execute(RecordEndTask(recordManager, encodeMediaInfo, roundId))
            stopRecorder(context)
        } else {
            WXLivePush.getInstance().liveState = LiveState.LIVE_STATE_IDLE
        }
    }

    /**
     * 上报事件
     *
     * @param eventId
     * @param detail
     */
    @JvmStatic
    fun recordGameEvent(eventId: Int, detail: String?) {
        val curState: LiveState = WXLivePush.getInstance().liveState
        // Events are kept only while RECORDING and only when a pending round exists; otherwise the
        // method returns without storing anything.
        if (curState == LiveState.LIVE_STATE_RECORDING) {
            val context = getUnityActivity()
            if (context != null) {
                val recordManager = AwesomeRecordManager.getInstance(context)
                val roundId =
                    if (TextUtils.isEmpty(recordManager.pendingRoundId)) {
                        return
                    } else {
                        recordManager.pendingRoundId
                    }
                val now = System.currentTimeMillis()
                var eventsQueue: JSONArray? = recordManager.roundEventsJson.get(roundId)
                if (eventsQueue == null) {
                    eventsQueue = JSONArray()
                }
                var tempList: ArrayList<String>? = recordManager.roundEventIds.get(roundId)
                if (tempList == null) {
                    tempList = ArrayList()
                }
                // The uid joins round, event and wall time, e.g. round "r1", event 7 and now 1700
                // give "r1-7-1700", while event_time is measured in ms from the manager's
                // startTime.
                val eventUid = roundId + "-" + eventId + "-" + now
                val relativeTime = now - recordManager.startTime

                val eventJson = JSONObject()
                try {
                    eventJson.put("game_uid", LiveConfig.getInstance().userInfo.gameUserId)
                    eventJson.put("event_time", relativeTime)
                    eventJson.put("event_uuid", eventUid)
                    eventJson.put("event_detail", detail)
                    eventJson.put("game_id", roundId)
                    eventJson.put("event_id", eventId)

                    val itemJson = JSONObject()
                    itemJson.put("event_uuid", eventUid)
                    itemJson.put("relative_time", relativeTime)
                    eventsQueue.put(itemJson)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                // The first entry of each round's list is a header holding the game version, the
                // SDK version and the round start time, so events start at index 1.
                if (tempList.isEmpty()) {
                    val semiAutoTestJson = JSONObject()
                    try {
                        semiAutoTestJson.put(
                            "game_version",
                            LiveConfig.getInstance().gameVersion
                        )
                        semiAutoTestJson.put(
                            "sdk_version",
                            "1.3.4.f1.202401221517"
                        )
                        semiAutoTestJson.put("round_start_time", recordManager.startTime)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    tempList.add(semiAutoTestJson.toString())
                }
                tempList.add(eventJson.toString())
                // Both are put back into the maps because the lists may have just been created
                // above.
                recordManager.roundEventIds.put(roundId, tempList)
                recordManager.roundEventsJson.put(roundId, eventsQueue)
            } else {
                Log.e(
                    "WXGarvaVex.WxGameAwesome",
                    "recordAwesomeGameEvent but mContext = null "
                )
            }
        } else {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "recordAwesomeGameEvent but state =  $curState"
            )
        }
    }

    /**
     * 开始录制
     *
     * @param roundId
     * @param isTest
     */
    @JvmStatic
    fun startRecording(roundId: String?, isTest: Boolean) {
        if (!LiveConfig.getInstance().isAwesomeEnabled()) {
            Log.e(
                "WXGarvaVex.WxGameAwesome",
                "startRecording not support AwesomeVideo now "
            )
            return
        }
        val context = getUnityActivity()
        if (context == null) {
            Log.e("WXGarvaVex.WxGameAwesome", "startRecording can not get mContext ")
            LiveUtils.reportData(1, 1001, "can not get mContext", roundId, "")
            return
        }
        var isEnableStartRecord = true
        // Rejections are reported as 1002 for a null or empty roundId, 1005 for LIVING, 1003 for
        // STOPPING and 1004 for RECORDING; the timing rejections below are only logged.
        if (roundId.isNullOrEmpty()) {
            Log.e("WXGarvaVex.WxGameAwesome", "startRecording record roundId is null")
            isEnableStartRecord = false
            LiveUtils.reportData(1, 1002, "roundId is null", roundId, "")
        } else {
            if (WXLivePush.getInstance().liveState == LiveState.LIVE_STATE_LIVING) {
                isEnableStartRecord = false
                Log.e(
                    "WXGarvaVex.WxGameAwesome",
                    "startRecording failed current state is LIVE_STATE_LIVING"
                )
                LiveUtils.reportData(1, 1005, "LIVE_STATE_LIVING", roundId, "")
            } else if (WXLivePush.getInstance().liveState == LiveState.LIVE_STATE_STOPPING) {
                isEnableStartRecord = false
                Log.e(
                    "WXGarvaVex.WxGameAwesome",
                    "startRecording failed current state is LIVE_STATE_STOPPING"
                )
                LiveUtils.reportData(1, 1003, "LIVE_STATE_STOPPING", roundId, "")
            } else if (WXLivePush.getInstance().liveState == LiveState.LIVE_STATE_RECORDING) {
                isEnableStartRecord = false
                LiveUtils.reportData(1, 1004, "LIVE_STATE_RECORDING", roundId, "")
            } else {
                val now = System.currentTimeMillis()
                if (now - this.lastRecordStartTime < 1000L) {
                    isEnableStartRecord = false
                    Log.w(
                        "WXGarvaVex.WxGameAwesome",
                        "can not start record because last record time is too close in 1s"
                    )
                } else if (now - this.lastInterruptTime < 400L) {
                    isEnableStartRecord = false
                    Log.w(
                        "WXGarvaVex.WxGameAwesome",
                        "can not start record because interrupt is too close in 400Ms"
                    )
                }
            }
        }
        if (isEnableStartRecord) {
            // A missing external files directory is also reported with code 1005.
            val filesDir: File? = context.getExternalFilesDir(null)
            if (filesDir == null) {
                Log.e(
                    "WXGarvaVex.WxGameAwesome",
                    "startRecording failed: mContext.getExternalFilesDir(null): null"
                )
                LiveUtils.reportData(
                    1,
                    1005,
                    " mContext.getExternalFilesDir(null): null",
                    roundId,
                    ""
                )
                return
            }
            val sdCardPath: String? = filesDir.getAbsolutePath()
            // Each round records into its own folder, e.g. "<filesDir>/awesomeMoment/r1", while
            // the recorder and the audio capture are started with the files directory itself.
            val pathDir: String = sdCardPath + "/awesomeMoment/" + roundId
            val file = File(pathDir)
            if (!file.exists()) {
                file.mkdirs()
                Log.i(
                    "WXGarvaVex.WxGameAwesome",
                    "startRecording parentDir:$pathDir"
                )
            }
            val streamState: AwesomeConfig = LiveConfig.getInstance().awesomeConfig
            val resolution = streamState.resolution
            val fps = streamState.fps
            val bitrate = streamState.bitrate
            val gop = streamState.gop
            // sRGB is enabled only when the config asks for it and the app id differs from that
            // constant string.
            val sRGB: Boolean =
                (LiveConfig.getInstance().appId != "WX_APP_ID_PLACEHOLDER") && streamState.sRGB
            val audioSampleRate = streamState.audioSampleRate
            recorder = TextureRender()
            recorder!!.start(resolution, fps, bitrate, gop, 0, sRGB, false, sdCardPath)
            recorder!!.enableLoopRecording(true, 0, pathDir)
            audioCapture = AudioCapture()
            audioCapture!!.setGameMixFactor(0.25f)
            audioCapture!!.setSampleRate(audioSampleRate)
            audioCapture!!.startCapture(sdCardPath, null)
            val recordManager: AwesomeRecordManager =
                AwesomeRecordManager.getInstance(context)
            // roundId is non-null here because null and empty ids were rejected above.
            recordManager.pendingRoundId = roundId!!
            val start = System.currentTimeMillis()
            recordManager.startTime = start

            val recordInfo = GameRecordInfo()
            recordInfo.roundId = recordManager.pendingRoundId
            recordInfo.pathDir = pathDir
            recordInfo.startRecordTimeMs = start
            recordInfo.flowStatus = 1
            recordInfo.autoTest = isTest
            // The round's info is handed to RecordSaveTask with flowStatus 1.
            recordManager.executor
                .execute(
                    RecordSaveTask(
                        recordManager, recordInfo,
                        roundId
                    )
                )

            // The handler is created on first use, on the main looper of the manager's context.
            if (recordManager.handler == null) {
                recordManager.handler = Handler(recordManager.context.mainLooper)
            }
            // 600000 ms is ten minutes; stopRecording and interruptRecording remove this task when
            // the round ends first.
            recordManager.handler?.postDelayed(
                recordManager.cancelProtectTask,
                600000L
            )
            recordManager.onReset()
            // State and start time are set last, after the recorder, audio and tasks are all in
            // place.
            WXLivePush.getInstance().liveState = LiveState.LIVE_STATE_RECORDING
            this.lastRecordStartTime = System.currentTimeMillis()
        }
    }

    @Synchronized
    fun stopRecorder(context: Context) {
        if (recorder != null) {
            recorder!!.enableLoopRecording(false, 0, null)
            // The local reference keeps the stopping recorder reachable for the stop callback
            // after the field is nulled below.
            val tmpRecorder: TextureRender = recorder!!
            recorder!!.stop { releaseRecorderDelayed(context, tmpRecorder) }
        }
        recorder = null
    }

    private fun retryInterruptRecording(reason: String?) {
        interruptRecording(reason)
    }

    private fun releaseRecorderDelayed(context: Context, tmpRecorder: TextureRender) {
        // Release runs on the main looper 10 ms after the stop callback.
        Handler(context.mainLooper).postDelayed(
            { releaseRecorder(tmpRecorder) },
            10L
        )
    }

    /**
     * Releases the video recorder and stops the audio, and only then returns the state to IDLE,
     * which is what allows the next startRecording.
     */
    private fun releaseRecorder(tmpRecorder: TextureRender) {
        Log.d("WXGarvaVex.WxGameAwesome", "TextureRender.StopListener callback")
        tmpRecorder.release()
        if (audioCapture != null) {
            audioCapture!!.disableVoiceAudio()
            audioCapture!!.stopCapture()
        }
        audioCapture = null
        WXLivePush.getInstance().liveState = LiveState.LIVE_STATE_IDLE
    }


    @JvmStatic
    fun sortRecordInfos(flowList: List<GameRecordInfo>): List<GameRecordInfo> {
        // Sorted lowest score first, the order the capacity clean-up drops rounds in. sortedWith is
        // stable, so equal scores keep their input order, and a new list is returned.
        return flowList.sortedWith(Comparator { o1, o2 -> compareValues(o1.score, o2.score) })
    }

}
