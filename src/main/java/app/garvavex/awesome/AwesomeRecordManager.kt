/*
 * Turns finished game-round recordings into database rows. It then reports each round to server
 * endpoints through HttpService, acts on the next status the server returns, uploads the video
 * through CosUploader, and deletes files and rows to free storage. Every record lives in
 * GameRecordDbDao, keyed by round id, and its flowStatus decides what uploadVideo,
 * handleNextStatus and deleteVideoForCapacity do with it. A single instance comes from
 * getInstance. Its executor runs the ReportTask jobs queued from event-report responses, and
 * retryCounts carries each round's resend count across successive handleNextStatus calls for
 * status 5.
 */
package app.garvavex.awesome

import android.content.Context
import android.os.Handler
import android.text.TextUtils
import app.awesome.AwesomeRecorder
import app.live.cgi.CgiChangeStatus
import app.live.cgi.CgiReportEventUpload
import app.live.cgi.ChangeStatusCallback
import app.live.cgi.VideoUploadReportCallback
import app.live.cgi.ReportEventUploadCallback
import app.live.cgi.VideoUploadReporter
import app.live.sdk.core.game.record.GameRecordDbDao
import app.live.sdk.core.game.record.GameRecordInfo
import app.live.sdk.core.game.record.GameVideoInfoModel
import app.live.model.RoundInfo
import app.live.model.WxGameUserInfo
import app.live.service.HttpService
import app.live.service.LiveConfig
import garvavex.upload.CosUploader
import garvavex.upload.NetworkUtil
import garvavex.upload.CosUploader.UploadListener
import com.tencent.mars.ilink.xlog.Log
import com.tencent.wx.gamelive.codec.EncodeMediaInfo
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class AwesomeRecordManager(context: Context) {
    var startTime: Long = 0
    var handler: Handler? = null
    @JvmField
    val context: Context
    @JvmField
    val recordDb: GameRecordDbDao
    @JvmField
    val executor: ThreadPoolExecutor
    @JvmField
    var pendingRoundId: String =""
    @JvmField
    val retryCounts = HashMap<String, Int>()
    @JvmField
    val roundEventIds =  ConcurrentHashMap<String, ArrayList<String>>()
    @JvmField
    val roundEventsJson =  ConcurrentHashMap<String, JSONArray>()

    fun onReset() {
    }

    /**
     * Looks up the row and passes it to deleteRecord, which ignores null, so an unknown id does
     * nothing; a null or empty id returns before the database is touched.
     */
    fun deleteRecordById(roundId: String?) {
        if (TextUtils.isEmpty(roundId)) return
        val gameRecordInfo = recordDb.selectByRoundId(roundId)
        deleteRecord(gameRecordInfo)
    }

    /**
     * If the video file is missing, reports the failure, removes the record's directory and row,
     * and returns false. Otherwise it reports costTime, sets flowStatus 2, attaches one
     * GameVideoInfoModel for the file, sets allVideoSize, and writes the row. The caller's record
     * object is changed in place before insertOrUpdate.
     */
    fun onRecordFinished(roundId: String, videoFilePath: String, record: GameRecordInfo, costTime:Long): Boolean {
        if (!LiveUtils.fileExists(videoFilePath)) {
            LiveUtils.reportData(1, -2, "onRecordEnd video file not exist", roundId, "")
            deleteRecord(record)
            return false
        }
        // A JSON failure is only logged; the report below still goes out with whatever the object
        // holds.
        var json = JSONObject()
        try {
            json.put("costTime", costTime)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        LiveUtils.reportData(1, 0, "", roundId, json.toString())
        record.flowStatus = 2

        val gameVideoInfo = GameVideoInfoModel()
        gameVideoInfo.localFilePath = videoFilePath
        val file : File = File(videoFilePath)
        // This byte count is what uploadVideo later compares against its size limits and what
        // deleteVideoForCapacity subtracts from used space.
        record.allVideoSize = file.length()
        val gameVideoInfos = java.util.ArrayList<GameVideoInfoModel>()
        gameVideoInfos.add(gameVideoInfo)
        record.gameVideoModels = gameVideoInfos
        Log.d(
            TAG,
            "本局录制大小:%d ",
            record.allVideoSize
        )
        recordDb.insertOrUpdate(record)
        return true
    }

    /**
     * The directory on disk is removed before the row, by the record's own pathDir and roundId; a
     * null record does nothing.
     */
    fun deleteRecord(recordInfo: GameRecordInfo?) {
        if (null != recordInfo) {
            val pathDir = recordInfo.pathDir
            LiveUtils.deletePath(pathDir)
            recordDb.deleteByRoundId(recordInfo.roundId)
        }
    }

    /**
     * Deletes only records with flowStatus 5, in the order AwesomeRecorder.sortRecordInfos returns
     * them, until usage drops below wantSpace. Returns true only if it got below. Example: used
     * 500, wanted 300, status-5 records of 150 and 100 bytes gives 500, then 350, then 250, so the
     * loop stops and returns true. A null or empty list returns false even when totalUsedSize is
     * already below wantSpace.
     */
    fun deleteVideoForCapacity(wantSpace: Long, totalUsedSize: Long, isDaily: Boolean): Boolean {
        Log.i(TAG, "deleteVideoForCapacity limitSizeBytes %d  totalSizeBytes %d isDailyLimit = %b",wantSpace,totalUsedSize,isDaily)
        // The order sortRecordInfos returns decides which status-5 records go first; queryAll
        // supplies every row, whatever its status.
        val recordInfoList: List<GameRecordInfo?>? = AwesomeRecorder.sortRecordInfos(recordDb.queryAll())
        var tempTotalSize = totalUsedSize
        if (!recordInfoList.isNullOrEmpty()) {
            for (i in recordInfoList.indices) {
                val recordInfo: GameRecordInfo? = recordInfoList[i]
                if (recordInfo != null) {
                    if (recordInfo.flowStatus == 5) {
                        tempTotalSize -= recordInfo.allVideoSize
                        Log.d(
                            TAG,
                            "遍历查找最低分 --- roundId %s，score ： %d ,createTime %d",
                            recordInfo.roundId,
                            recordInfo.score,
                            recordInfo.startRecordTimeMs
                        )
                        deleteRecord(recordInfo)
                    }
                }
                // The check runs after each element, even a skipped one. Because a status-5
                // element is deleted before the first check, a call whose usage is already below
                // wantSpace still deletes the first listed record when that record has status 5.
                if (tempTotalSize < wantSpace) {
                    break
                }
            }
            return tempTotalSize < wantSpace
        }
        return false

    }

    /**
     * Posts an event report for one round and handles the reply in the listener below, which
     * ReportEventUploadCallback drives. The listener gets the server's RoundInfo for this round
     * plus an optional list of other round ids the server wants uploaded.
     */
    fun reportEventUpload(roundId : String,cosUrl : String,startTime: Long){
        val cgi : CgiReportEventUpload = CgiReportEventUpload()
        val userInfo: WxGameUserInfo = LiveConfig.getInstance().userInfo;
        cgi.listener = object : ReportEventListener(this, roundId, cosUrl) { override fun onReportEvent(roundInfo: RoundInfo, uploadRoundIds: ArrayList<String>?) {
            // Hands the server's roundStatus and eventScore, the round id and the cosUrl captured
            // when this report was built to a ReportTask on the shared executor, so this work
            // leaves the HTTP callback thread.
            executor.execute(
                ReportTask(
                    this@AwesomeRecordManager,
                    roundInfo.roundStatus,
                    roundInfo.eventScore,
                    roundInfo.roundId, cosUrl
                )
            )
            if(LiveUtils.isListEmpty(uploadRoundIds)){
                return
            }
            Log.d(TAG,"handleVideoNeedUpload 包含了额外上传字段");
            val pendingRoundIds : MutableList<String> = mutableListOf<String>()
            // A listed round is queued only if it still has a row and is not already uploading (8)
            // or uploaded (9). It is reset to status 4, its retry count is cleared, and it is
            // collected so addTasks runs once for the whole batch. Ids with no row are skipped
            // silently.
            for (uploadRoundId in uploadRoundIds!!){
                Log.i(TAG, "handleVideoNeedUpload roundId = %s",uploadRoundId)
                val gameRecordInfo = recordDb.selectByRoundId(uploadRoundId)
                if(null != gameRecordInfo){
                    // 8: 视频上传中, 9: 视频已上传
                    if(gameRecordInfo.flowStatus == 8 || gameRecordInfo.flowStatus == 9){
                        continue
                    }
                    recordDb.updateStatus(uploadRoundId, 4)
                    retryCounts.remove(uploadRoundId)
                    LiveUtils.reportData(11, 0, "", uploadRoundId, "")
                    pendingRoundIds.add(uploadRoundId)
                }
            }
            if(!LiveUtils.isListEmpty(pendingRoundIds)){
                VideoUploadManager.getInstance(context).addTasks(pendingRoundIds)
            }
        }}
        // The access token goes in the query string, so every call reads the current userInfo
        // token from LiveConfig.
        val url =
            "https://api.example/cgi-bin/gamewonderfulvideoaccesswap/reporteventupload?access_token=" + userInfo.accessToken;
        val json = JSONObject()
        try {
            val cosInfo = JSONObject()
            cosInfo.put("cos_url",cosUrl)
            val roundInfo = JSONObject()
            try {
                roundInfo.put("round_id", roundId)
                // Status 1 and score 0 are fixed in this request for every round; only the id and
                // the start time vary.
                roundInfo.put("round_status", 1)
                roundInfo.put("event_score", 0)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // The inner try lets a failure on the three fields above still build the rest of the
            // body. A failure from this put onward jumps to the outer catch, and every later put
            // is skipped.
            roundInfo.put("round_start_time", startTime)
            json.put("user", userInfo.toJson())
            json.put("round_info", roundInfo)
            json.put("cos_info", cosInfo)
            json.put("game_version", LiveConfig.getInstance().gameVersion)
            json.put("sdk_version", "1.3.4.f1.202401221517")
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("WXGarvaVex.CgiReportEventUpload", "requestJson = %s ", json.toString())
        HttpService.getInstance().buildPostCall(url, json.toString())
            .enqueue(ReportEventUploadCallback(cgi))
    }

    /**
     * Sends the round's event list and cos_url with round_status 3. The listener removes the
     * round's local files and row only when the server accepts the report; on error the record
     * stays as it was and the failure is reported.
     */
    fun reportVideoUpload(roundId: String, cosUrl: String, pathDir: String){
        var roundEventJsonStr : String? = null
        // The events come from eventInfo.json inside the record's directory; if the directory or
        // the file is missing, roundEventJsonStr stays null and no events are sent.
        val filePath = "$pathDir/eventInfo.json"
        val eventJsonFile = File(filePath)
        if (LiveUtils.fileExists(pathDir) && LiveUtils.fileExists(filePath)) {
            var fileReader: FileReader? = null
            try {
                fileReader = FileReader(eventJsonFile)
                val buffer = CharArray(eventJsonFile.length().toInt())
                fileReader.read(buffer)
                roundEventJsonStr = String(buffer)
            } catch (e: IOException) {
                e.printStackTrace()
                Log.e(TAG, e.message)
            } finally {
                try {
                    if (fileReader != null) {
                        fileReader.close()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        val videoUploadReporter : VideoUploadReporter = VideoUploadReporter()
        val userInfo: WxGameUserInfo = LiveConfig.getInstance().userInfo;
        videoUploadReporter.listener = object : VideoUploadReporter.ResultListener{
            override fun onError(message: String?) {
                Log.e(TAG, "CgiReportVideoUpload onFailed " + message);
                LiveUtils.reportData(5, 1, message, roundId, "")
            }
            // Deleting here is what removes a round after a successful upload report, so the
            // record's directory and row outlive the upload until this callback fires.
            override fun onSuccess() {
                Log.i(TAG, "CgiReportVideoUpload Success delete local file and db ")
                LiveUtils.reportData(8, 0, "", roundId, "")
                deleteRecordById(roundId)
            }
        }
        val url =
            "https://api.example/cgi-bin/gamewonderfulvideoaccesswap/reportvideoupload?access_token=" + userInfo.accessToken;
        val json = JSONObject()
        try {
            val cosInfo = JSONObject()
            cosInfo.put("cos_url",cosUrl)
            json.put("user", userInfo.toJson())
            val roundInfo = JSONObject()
            try {
                roundInfo.put("round_id", roundId)
                roundInfo.put("round_status", 3)
                roundInfo.put("event_score", 0)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            json.put("round_info", roundInfo)
            json.put("cos_info", cosInfo)
            json.put("device_info", LiveConfig.getInstance().deviceInfo.toJson());
            json.put("game_version", LiveConfig.getInstance().gameVersion)
            json.put("sdk_version", "1.3.4.f1.202401221517")

            val videoInfo = JSONObject()
            videoInfo.put("cos_url",cosUrl)
            // If the file text is not a JSON array, the JSONException reaches the outer catch, so
            // video_info is left out. The request still goes out with the fields put before it.
            if(!TextUtils.isEmpty(roundEventJsonStr)){
                val eventInfo = JSONArray(roundEventJsonStr);
                videoInfo.put("events",eventInfo)
            }
            json.put("video_info", videoInfo)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.d("WXGarvaVex.CgiReportVideoUpload", "requestJson = %s ", json.toString())
        HttpService.getInstance().buildPostCall(url, json.toString())
            .enqueue(VideoUploadReportCallback(videoUploadReporter))

    }

    /**
     * Runs its checks in this order: the row must exist (-2), the single-video size limit, the
     * daily limit (-4 for either limit), a non-empty video list (-3), an existing file (-5), not
     * uploading (-6) and not uploaded (-7). Only then does it mark the round 8 and fetch upload
     * parameters. Every failure goes to the listener when one is given.
     */
    open fun uploadVideo(roundId: String, listener: UploadListener?) {
        val gameRecordInfo = recordDb.selectByRoundId(roundId)
        if (gameRecordInfo == null) {
            Log.e(
                TAG,
                "uploadVideo db not exist roundId = %s", roundId
            )
            val errMsg = "round in db not exist"
            LiveUtils.reportData(
                4,
                -2,
                errMsg,
                roundId,
                ""
            )
            if (null != listener) {
                listener.onError(-2, errMsg)
            }
            return
        }

        val rId = gameRecordInfo.roundId
        // 上传前流控校验
        val networkType = NetworkUtil.getNetworkType(context)
        // Only network type 0 counts as Wi-Fi; every other value is checked against the non-Wi-Fi
        // limits.
        val isWifi = (networkType == 0)
        val awesomeConfig = LiveConfig.getInstance().awesomeConfig
        var interrupted = false
        if (isWifi) {
            // Limits are megabytes of 1048576 bytes each, and -1 turns a limit off; multiplying by
            // a Long keeps large limits from overflowing Int. Example: a limit of 50 is 52428800
            // bytes, so a 60 MB video is over it. On Wi-Fi an oversized record is also deleted.
            if (awesomeConfig.wifiSingleVideoUploadLimit != -1 && gameRecordInfo.allVideoSize > awesomeConfig.wifiSingleVideoUploadLimit * 1048576L) {
                interrupted = true
                Log.w(
                    TAG,
                    "Intercept And delete uploadVideo in wifi roundId = %s  videoSize = %d , wifiSingleLimit = %d",
                    rId,gameRecordInfo.allVideoSize,awesomeConfig.wifiSingleVideoUploadLimit
                )
                deleteRecord(gameRecordInfo)
                LiveUtils.reportData(16, 5, "",rId , "")
            }
        } else {
            // Here an oversized video is only blocked and reported; its record and files are kept.
            if (awesomeConfig.nonWifiSingleVideoUploadLimit != -1 && gameRecordInfo.allVideoSize > awesomeConfig.nonWifiSingleVideoUploadLimit * 1048576L) {
                interrupted = true
                Log.w(
                    TAG,
                    "Intercept uploadVideo in non wifi roundId = %s  videoSize = %d , Limit = %d",
                    rId,gameRecordInfo.allVideoSize,awesomeConfig.nonWifiSingleVideoUploadLimit
                )
                LiveUtils.reportData(13, 5, "",rId , "")
            }
        }

        if (!interrupted) {
            val sharedPrefs = UploadSizeStore.getInstance(context)
            // The daily check uses the bytes already stored for today, not this video's size, and
            // needs a strictly greater total. With a 100 MB limit and exactly 100 MB stored, the
            // upload still proceeds.
            val todayUploadedSize = sharedPrefs.getTodayUploadSize()
            if (isWifi) {
                if (awesomeConfig.wifiDailyUploadLimit != -1 && todayUploadedSize > awesomeConfig.wifiDailyUploadLimit * 1048576L) {
                    interrupted = true
                    Log.w(
                        TAG,
                        "Intercept uploadVideo in wifi roundId = %s  videoSize = %d , WifiDailyUploadLimit = %d todayUploadedSize = %d",
                        rId,gameRecordInfo.allVideoSize,awesomeConfig.wifiDailyUploadLimit,todayUploadedSize
                    )
                    LiveUtils.reportData(12, 6, "",rId , "")
                }
            } else {

                if (awesomeConfig.nonWifiDailyUploadLimit != -1 && todayUploadedSize > awesomeConfig.nonWifiDailyUploadLimit * 1048576L) {
                    interrupted = true
                    Log.w(
                        TAG,
                        "Intercept uploadVideo in non wifi roundId = %s  videoSize = %d , NonWifiDailyUploadLimit = %d todayUploadedSize = %d",
                        rId,gameRecordInfo.allVideoSize,awesomeConfig.nonWifiDailyUploadLimit,todayUploadedSize
                    )
                    LiveUtils.reportData(13, 6, "",rId , "")
                }
            }
        }

        // Both kinds of limit end with -4, and the record stays in the database unless the Wi-Fi
        // single-size branch deleted it.
        if (interrupted) {
            listener?.onError(-4, "upload intercepted by net limit")
            return
        }

        val gameVideoModels: List<GameVideoInfoModel>? = gameRecordInfo.gameVideoModels;
        if (LiveUtils.isListEmpty(gameVideoModels)) {
            deleteRecord(gameRecordInfo)
            Log.e(
                TAG,
                "uploadVideo getGameVideoInfoList isNullOrEmpty roundId = %s", roundId
            )
            val errMsg = "getGameVideoInfoList isNullOrEmpty"
            if (null != listener) {
                listener.onError(-3, errMsg)
            }
            return
        }
        //找到第一个local文件路径
        val localFilePath = gameVideoModels!!.get(0).localFilePath
        if (!LiveUtils.fileExists(localFilePath)) {
            deleteRecord(gameRecordInfo)
            Log.e(
                TAG,
                "uploadVideo file not Exists videoPath = %s ,roundId = %s", localFilePath,roundId
            )
            LiveUtils.reportData(
                4,
                -1,
                "file not exist",
                roundId,
                ""
            )
            listener?.onError(-5, "video file not Exists")
            return
        }
        // The uploading and uploaded checks come after the file checks, so a missing file deletes
        // the record even when its status is 8 or 9.
        if (gameRecordInfo.flowStatus == 8) {
            val errMsg = "video is uploading"
            listener?.onError(-6, errMsg)
            return
        }
        if (gameRecordInfo.flowStatus == 9) {
            val errMsg = "video is Uploaded"
            listener?.onError(-7, errMsg)
            return
        }
        val currentVideoSize: Long = gameRecordInfo.allVideoSize
        // Setting status 8 before fetching parameters makes a later uploadVideo call return -6. It
        // also makes reportEventUpload's listener skip this round while the upload runs.
        recordDb.updateStatus(roundId, 8)
        Log.d(
            TAG,
            "uploadVideo  roundId = %s 当前上传视频大小Bytes = %d",roundId,currentVideoSize
        )
        // VideoUploadCallback gets the manager, round id and listener, so whatever follows the
        // upload runs there rather than here.
        CosUploader().fetchCosParams(
            context, LiveConfig.getInstance().appId, localFilePath, 1, "",
            VideoUploadCallback(this, roundId, listener)
        )
    }

    init {
        // Storing the application context means the long-lived singleton does not keep a caller's
        // shorter-lived context reachable; recordDb is still obtained with the passed context.
        this.context = context.applicationContext
        recordDb = GameRecordDbDao.getInstance(context)
        // 设置线程池
        executor = ThreadPoolExecutor(
            2,  // 核心线程池大小
            4,  // 最大线程池大小
            60,  // 线程空闲时间
            TimeUnit.SECONDS,  // 时间单位
            LinkedBlockingQueue(10),  // 工作队列
            threadFactory,  // 线程工厂
            RejectedExecutionHandler { r, executor -> Thread(r,"awesome-rejected").start() }
        ) // 拒绝策略
    }

    /** The event report's listener: the round's status from the server, then the rounds to upload. */
    abstract class ReportEventListener(
        @JvmField val manager: AwesomeRecordManager,
        @JvmField val roundId: String,
        @JvmField val cosUrl: String
    ) : CgiReportEventUpload.ReportEventUploadListener {
        abstract fun onReportEvent(roundInfo: RoundInfo, uploadRoundIds: ArrayList<String>?)
    }

    /**
     * Running it stops the current AwesomeRecorder recording with a fixed reason string.
     */
    val cancelProtectTask = Runnable {
        AwesomeRecorder.interruptRecording("record 10 min, cancel by protect")
    }

    companion object {
        private const val TAG = "WXGarvaVex.AwesomeRecordManager"

        /**
         * Volatile, so the double-checked locking in getInstance never hands another thread a
         * reference to an instance that is not fully set up.
         */
        @JvmField
        @Volatile
        var instance: AwesomeRecordManager? = null

        @JvmField
        val threadFactory: ThreadFactory = object : ThreadFactory {
            private val counter = AtomicInteger(1)
            override fun newThread(r: Runnable): Thread {
                return Thread(r, "awesomeManager #" + counter.getAndIncrement())
            }
        }

        @JvmStatic
        fun getInstance(context: Context): AwesomeRecordManager {
            if (instance == null) {
                synchronized(AwesomeRecordManager::class.java) {
                    if (instance == null) {
                        instance = AwesomeRecordManager(context)
                    }
                }
            }
            return instance!!
        }


        @JvmStatic
        fun handleNextStatus(
            manager: AwesomeRecordManager,
            nextStatus: Int,
            score: Int,
            roundId: String,
            cosUrl: String,
            hasStopRecorder: Boolean
        ) {
            Log.i(TAG, "handleNextStatus nextStatus %d roundId = %s", nextStatus, roundId)
            when (nextStatus) {
                2 -> {
                    // Report 17 is sent only when the recorder had stopped and the round was
                    // already uploading or uploaded; the record is deleted either way.
                    if (hasStopRecorder) {
                        val gameRecordInfo = manager.recordDb.selectByRoundId(roundId)
                        if (gameRecordInfo != null) {
                            val flowStatus = gameRecordInfo.flowStatus;
                            // 8: 视频上传中, 9: 视频已上传
                            if (flowStatus == 9 || flowStatus == 8) {
                                LiveUtils.reportData(17, 0, "", roundId, "")
                            }
                        }
                    }
                    manager.retryCounts.remove(roundId)
                    manager.deleteRecordById(roundId)
                    LiveUtils.reportData(9, 0, "", roundId, "")
                }
                3 -> {
                    manager.recordDb.updateStatusAndScore(roundId, 4, score);
                    manager.retryCounts.remove(roundId)
                    // The null listener means a failed upload here shows only in logs and reports.
                    manager.uploadVideo(roundId, null)
                    LiveUtils.reportData(11, 0, "", roundId, "")
                }
                4 -> {
                    manager.recordDb.updateStatusAndScore(roundId, 5, score);
                }
                5 -> {
                    // A round with no entry counts as 0, so the test-mode check below runs only on
                    // the first status-5 answer.
                    val retryCnt = manager.retryCounts[roundId]?: 0
                    if(retryCnt == 0){
                        manager.recordDb.updateStatus(roundId, 7)
                        // Test scoring needs SemiAutoTestManager running and a match: in
                        // auto-round mode, an entry for this round in roundIdMap; otherwise a
                        // pending command of "autoScore".
                        val enableAutoScore = (SemiAutoTestManager.running
                                && (if (SemiAutoTestManager.autoRoundMode) SemiAutoTestManager.roundIdMap.containsKey(
                            roundId
                        ) else SemiAutoTestManager.pendingAutoScore?.cmd == "autoScore"));

                        if(enableAutoScore){
                            var changeScoreStatusCallback = RoundCheckCallback(manager, roundId, cosUrl);
                            //使用命令传递的分数
                            var score : Int = 0;
                            var roundStatus : Int = 0;
                            if(SemiAutoTestManager.autoRoundMode){
                                score = SemiAutoTestManager.roundIdMap[roundId]?.score?:0
                                roundStatus = SemiAutoTestManager.roundIdMap[roundId]?.roundStatus?:0
                            }else {
                                score = SemiAutoTestManager.pendingAutoScore?.score?:0
                                roundStatus = SemiAutoTestManager.pendingAutoScore?.roundStatus?:0
                            }
                            Log.i("WXGarvaVex.AwesomeSemiAutoTest", "changeScoreAndStatus score = "+score+", roundStatus = "+roundStatus);
                            // A missing command status arrives as 0 and is sent as 1; a missing
                            // score is sent as 0.
                            if(roundStatus == 0){
                                roundStatus = 1
                            }
                            val cgi = CgiChangeStatus()
                            val userInfo: WxGameUserInfo = LiveConfig.getInstance().userInfo
                            // The reply reaches ChangeStatusCallback, which drives
                            // ScoreChangeCallback wrapping a RoundCheckCallback for this round.
                            // The return below skips the resend, so retryCounts stays unchanged.
                            cgi.listener = ScoreChangeCallback(roundId,changeScoreStatusCallback)
                            val url =
                                "https://api.example/cgi-bin/gamewonderfulvideoaccesswap/notifyeventanalyzeresult?access_token=" + userInfo.accessToken
                            // Json构造
                            val json = JSONObject()
                            try {
                                val roundInfo = JSONObject()
                                try {
                                    roundInfo.put("round_id", roundId)
                                    roundInfo.put("round_status", roundStatus)
                                    roundInfo.put("event_score", score)
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                json.put("round_info", roundInfo)
                                json.put("user", LiveConfig.getInstance().userInfo.toJson())
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            Log.d("WXGarvaVex.CgiChangeStatus", "requestJson = %s ", json.toString())
                            HttpService.getInstance().buildPostCall(url, json.toString())
                                .enqueue(ChangeStatusCallback(cgi))
                            return
                        }
                    }
                    // Each status-5 answer with a count below 5 resends the event report and
                    // stores count+1. Trace: counts 0 through 4 each resend, so five resends in
                    // total, and the answer that finds 5 gives up. When the row is gone, nothing
                    // is sent, the count is not raised, and the method returns.
                    if(retryCnt < 5){
                        Log.i(TAG, "retry get nextStatus %d roundId = %s retryCnt = %d", nextStatus, roundId,retryCnt)
                        val gameRecordInfo = manager.recordDb.selectByRoundId(roundId)
                        gameRecordInfo?.let {
                            manager.reportEventUpload(roundId,cosUrl, gameRecordInfo.startRecordTimeMs)
                            manager.retryCounts.put(roundId,retryCnt+1)
                        }
                        return
                    }
                    manager.retryCounts.remove(roundId)
                    Log.e(TAG, "handleNextStatus nextStatus %d roundId = %s reach max retry cnt", nextStatus, roundId)
                    // Giving up stores status 5 with score 0, so the record stays on disk until
                    // deleteVideoForCapacity removes it.
                    manager.recordDb.updateStatusAndScore(roundId, 5, 0);
                    LiveUtils.reportData(3, 4, "request reach max retry cnt", roundId, "")
                }
                else -> {
                    manager.retryCounts.remove(roundId)
                    manager.deleteRecordById(roundId)
                    LiveUtils.reportData(9, 0, "", roundId, "")
                }
            }
        }

        @JvmStatic
        fun isRecordEndValid(
            manager: AwesomeRecordManager,
            roundId: String?,
            mediaInfo: EncodeMediaInfo?,
            regionList: List<String?>?,
            gameRecordInfo: GameRecordInfo
        ): Boolean {
            var isRecordValid = false
            // Auto-test records skip the region check, so they can pass with an empty or null
            // region list.
            if (!gameRecordInfo.autoTest) {
                if (LiveUtils.isListEmpty(regionList)) {
                    Log.e(TAG, "onRecordEnd recordEventList is empty delete all")
                    LiveUtils.reportData(1, -1, "recordEvent is empty", roundId, "")
                    return isRecordValid
                }
            }
            if (TextUtils.isEmpty(roundId)) {
                Log.e(TAG, "onRecordEnd roundId is null")
                LiveUtils.reportData(1, 106, "onRecordEnd roundId is null", roundId, "")
                return isRecordValid
            }
            if (mediaInfo == null) {
                Log.e(TAG, "onRecordEnd mediaInfo is null")
                LiveUtils.reportData(1, 107, "onRecordEnd mediaInfo is null", roundId, "")
                return isRecordValid
            }
            if (!LiveUtils.fileExists(mediaInfo.h264FilePath)) {
                Log.e(TAG, "onRecordEnd h264FilePath not exist")
                LiveUtils.reportData( 1, 108, "onRecordEnd h264FilePath not exist", roundId, "")
                return isRecordValid
            }
            if (!LiveUtils.fileExists(mediaInfo.aacFilePath)) {
                Log.e(TAG, "onRecordEnd aacFilePath not exist")
                LiveUtils.reportData(1, 109, "onRecordEnd aacFilePath not exist", roundId, "")
                return isRecordValid
            }
            isRecordValid = true
            return isRecordValid
        }

    }
}
