/*
 * Runs a scripted test sequence read from a JSON file. Each entry is a command that records a
 * round, waits for a score result, wipes local recordings or clears server-side rounds.
 * startSemiAutoTest fills the round queue from playList, or the score queue from scoreList only
 * when playList yields nothing, sets autoRoundMode to match and runs the first entry directly.
 * Later entries are chained through scheduleNext, which posts the next removal from the active
 * queue to the main-looper handler after the entry's gap. The sequence ends when the active queue
 * is empty.
 */
package app.garvavex.awesome

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import app.awesome.AwesomeRecorder
import app.live.cgi.CgiClearRounds
import app.live.cgi.ClearRoundsCallback
import app.live.model.AwesomeRoundInfo
import app.live.service.HttpService
import app.live.service.LiveConfig
import com.tencent.mars.ilink.xlog.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object SemiAutoTestManager {
    private val TAG: String = "WXGarvaVex.AwesomeSemiAutoTest"
    /**
     * appContext and handler are assigned only when startSemiAutoTest finds a non-empty queue, so
     * any method reaching them before that throws.
     */
    private lateinit var appContext: Context
    private lateinit var handler: Handler

    /**
     * Both queues are only appended to when loading, so a second start adds to whatever entries
     * are left.
     */
    private val roundQueue = ArrayList<AwesomeRoundInfo>()
    private val scoreQueue = ArrayList<AwesomeRoundInfo>()


    var running = false
    /**
     * Selects which queue scheduleNext reads and how onRoundEnd reacts.
     */
    var autoRoundMode: Boolean = false
    /**
     * One thread runs the start and stop calls in the order they are submitted, so a round's stop
     * never overtakes its start.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor()
    }
    /**
     * Holds the last autoScore entry. Its gap sets the delay onRoundEnd waits before the next
     * score entry, and it is then cleared.
     */
    var pendingAutoScore: AwesomeRoundInfo? = null
    /**
     * Holds round ids whose recording was started in auto-round mode. Entries are removed only by
     * onRoundEnd.
     */
    val roundIdMap = HashMap<String, AwesomeRoundInfo>()

    /**
     * In auto-round mode this only forgets the round, because timing there comes from
     * stopRoundAndScheduleNext. Otherwise it schedules the next score entry: a pending
     * nextGapTimeSeconds of 3 gives 3000 ms, and no pending entry gives 0 ms.
     */
    fun onRoundEnd(manager: SemiAutoTestManager, roundId: String) {
        if (autoRoundMode) {
            roundIdMap.remove(roundId)
        } else {
            var delay = pendingAutoScore?.let { it.nextGapTimeSeconds * 1000L } ?: 0L
            manager.scheduleNext(delay)
            pendingAutoScore = null
        }
    }

    /**
     * Deletes each record's directory and then its database row. An empty query result does
     * nothing.
     */
    fun clearAllVideos() {
        // clear all path and db
        var awesomeRecordManager = AwesomeRecordManager.getInstance(appContext)
        var records = awesomeRecordManager.recordDb.queryAll()

        if (!LiveUtils.isListEmpty(records)) {
            Log.i(
                    TAG, "clearAllVideo in db and local file")
            for (record in records) {
                LiveUtils.deletePath(record.pathDir)
                awesomeRecordManager.recordDb.deleteByRoundId(record.roundId)
            }
        }
    }


    /**
     * Dispatches one entry by its cmd, and null is ignored. An unrecognized cmd schedules nothing,
     * so the sequence stops there.
     */
    private fun handleRoundInfo(roundInfo: AwesomeRoundInfo?) {
        roundInfo ?: return

        when (roundInfo.cmd) {

            "autoScore" -> {
                // Nothing is scheduled here; the sequence continues only when onRoundEnd is
                // called.
                pendingAutoScore = roundInfo
            }

            "autoRound" -> {
                roundInfo.roundId?.let { rid ->
                    if (roundInfo.durationSeconds < 1) {
                        Log.e(TAG, "can not auto record because durationSeconds is less than 1s")
                        // For example, a duration of 0 and a gap of 4 skip recording and schedule
                        // the next entry 4000 ms later.
                        scheduleNext((roundInfo.durationSeconds + roundInfo.nextGapTimeSeconds) * 1000L)
                    } else {
                        roundIdMap[rid] = roundInfo
                        // Start is posted at once and stop after the duration. With a duration of
                        // 5 and a gap of 2, stop runs at 5000 ms and the next entry at about 7000
                        // ms.
                        handler.post {
                            startRoundAsync(rid)
                        }
                        handler.postDelayed({
                            stopRoundAndScheduleNext(roundInfo, rid)
                        }, (roundInfo.durationSeconds * 1000L))
                    }
                }
            }

            "deleteAllLocalData" -> {
                // 用于删除设备本地的所有录制文件
                AwesomeRecordManager.getInstance(appContext).executor.execute {
                    clearAllVideos()
                }
                // The next entry is scheduled without waiting for the deletion on the other
                // executor to finish.
                scheduleNext(roundInfo.nextGapTimeSeconds * 1000L)
            }

            "clearRounds" -> {
                val cgiClearRounds = CgiClearRounds()
                val userInfo = LiveConfig.getInstance().userInfo
                val gameTestEnv = LiveConfig.getInstance().gameTestEnv
                // Both outcomes of the request schedule the next entry after this entry's gap.
                cgiClearRounds.listener = ClearRoundsResultListener(roundInfo)
                val url =
                    "https://game.example/cgi-bin/gamewonderfulvideoaccesswap/autotestapilist?access_token=" + userInfo.accessToken
                val requestJson = JSONObject()
                // If a put fails, the exception is only printed and the request is sent with the
                // fields added so far.
                try {
                    requestJson.put("is_game_test_env", gameTestEnv)
                    requestJson.put("user", LiveConfig.getInstance().userInfo.toJson())
                    requestJson.put("cmd", 1)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                Log.d("WXGarvaVex.CgiClearRounds", "requestJson = %s ", requestJson.toString())

                val call = HttpService.getInstance().buildPostCall(url, requestJson.toString())
                call.enqueue(ClearRoundsCallback(cgiClearRounds))
            }

        }
    }

    /**
     * Moves startRound off the handler's main thread onto the single recording thread.
     */
    private fun startRoundAsync(rid: String) {
        executor.execute {
            startRound(rid)
        }
    }

    /**
     * Either outcome continues the sequence after the gap; a failure also shows a toast.
     */
    class ClearRoundsResultListener(private val roundInfo: AwesomeRoundInfo) :
        CgiClearRounds.ClearRoundsListener {

        override fun onError(errMsg: String) {
            postToast("清空后台对局失败")
            scheduleNext(roundInfo.nextGapTimeSeconds * 1000L)
        }

        override fun onSuccess() {
            Log.d(TAG, "清空后台对局成功")
            scheduleNext(roundInfo.nextGapTimeSeconds * 1000L)
        }
    }

    /**
     * The gap timer starts now, not when stopRound finishes on the executor.
     */
    private fun stopRoundAndScheduleNext(
        roundInfo: AwesomeRoundInfo, rid: String
    ) {
        executor.execute {
            stopRound(rid)
        }
        scheduleNext(roundInfo.nextGapTimeSeconds * 1000L)
    }

    /**
     * Each setup problem (no external directory, a missing or empty file, bad JSON or enableTest
     * 0) logs and returns before any queue or mode is touched.
     */
    fun startSemiAutoTest(context: Context) {
        val basePath: File = context.getExternalFilesDir(null) ?: run {
            Log.e(TAG, "setup failed: mContext.getExternalFilesDir(null): null")
            return
        }

        val jsonFilePath = basePath.absolutePath + "/awesomeMoment/semiAutoTest.json"
        val file = File(jsonFilePath)

        if (!file.exists()) {
            Log.w(TAG, "setup failed: semiAutoTest.json not exist")
            return
        }

        // Line breaks are removed before the check, so a file holding only line breaks counts as
        // empty.
        var jsonString = file.readText().replace("\r\n", "").replace("\n", "")
        if (jsonString.isEmpty()) {
            Log.w(TAG, "setup failed: semiAutoTest.json json content is null")
            return
        }

        val root = try {
            JSONObject(jsonString)
        } catch (e: Exception) {
            Log.e(TAG, "setup failed: semiAutoTest.json json parse error")
            e.printStackTrace()
            return
        }

        if (root.optInt("enableTest", 0) == 0) {
            Log.w(TAG, "setup failed: semiAutoTest enableTest is 0")
            return
        }


        // If playList is missing or is not an array, roundQueue is left unchanged. Each item's
        // missing fields default to an empty string or 0.
        val playList = root.optJSONArray("playList")
        playList?.let {
            if (playList.length() > 0) {
                for (i in 0 until playList.length()) {
                    val singleJson = playList.getJSONObject(i)
                    val cmd = singleJson.optString("cmd", "")
                    val roundId = singleJson.optString("roundId", "")
                    val duration = singleJson.optInt("duration", 0)
                    val roundStatus = singleJson.optInt("roundStatus", 0)
                    val score = singleJson.optInt("score", 0)
                    val nextGapTime = singleJson.optInt("nextGapTime", 0)

                    val singleRoundInfo = AwesomeRoundInfo(
                        cmd, roundId, duration, roundStatus, score, nextGapTime
                    )
                    roundQueue.add(singleRoundInfo)
                }
            }

        }

        // scoreList is read only when roundQueue is empty, so a file with both lists runs only the
        // rounds.
        if (roundQueue.isEmpty()) {
            val scoreList = root.optJSONArray("scoreList")
            scoreList?.let {
                if (scoreList.length() > 0) {
                    for (i in 0 until scoreList.length()) {
                        val singleJson = scoreList.getJSONObject(i)
                        val cmd = singleJson.optString("cmd", "")
                        val roundId = singleJson.optString("roundId", "")
                        val duration = singleJson.optInt("duration", 0)
                        val roundStatus = singleJson.optInt("roundStatus", 0)
                        val score = singleJson.optInt("score", 0)
                        val nextGapTime = singleJson.optInt("nextGapTime", 0)

                        val singleRoundInfo = AwesomeRoundInfo(
                            cmd, roundId, duration, roundStatus, score, nextGapTime
                        )
                        scoreQueue.add(singleRoundInfo)
                    }
                }
            }
            if (scoreQueue.isNotEmpty()) {
                // The first entry runs on the caller's thread. Later entries run on the main
                // looper through handler.
                val firstRoundInfo = scoreQueue.removeFirst()
                Log.i(TAG, "startAutoScoreTest")
                appContext = context
                val mainLooper: Looper = context.mainLooper
                handler = Handler(mainLooper)
                // the mode decides which queue scheduleNext() reads, so it is set before the first entry runs
                autoRoundMode = false
                handleRoundInfo(firstRoundInfo)
                running = true
            }
        } else {
            val firstRoundInfo = roundQueue.removeFirst()
            Log.i(TAG, "startAutoRoundTest")
            appContext = context
            val mainLooper: Looper = context.mainLooper
            handler = Handler(mainLooper)
            autoRoundMode = true
            handleRoundInfo(firstRoundInfo)
            running = true
        }
    }

    /**
     * Reached only from a runnable that scheduleNext posts after checking that the queue is not
     * empty.
     */
    private fun runNextAutoRound() {
        handleRoundInfo(roundQueue.removeFirst())
    }

    private fun runNextScoreRound() {
        handleRoundInfo(scoreQueue.removeFirst())
    }

    /**
     * Starts recording under the round id, then logs a game event tagged with this test's name.
     */
    private fun startRound(roundId: String) {
        AwesomeRecorder.startRecording(roundId, false)
        AwesomeRecorder.recordGameEvent(0, "AwesomeSemiAutoTest")
    }

    private fun stopRound(roundId: String) {
        AwesomeRecorder.stopRecording(roundId)
    }

    private fun showToast(msg: String) {
        Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * When the active queue is empty, nothing is posted and the sequence ends. The entry is
     * removed from the queue only when the runnable runs, not at scheduling time.
     */
    private fun scheduleNext(delayMs: Long) {
        var runnable: Runnable = if (this.autoRoundMode) {
            if (roundQueue.isEmpty())
                return
            Runnable {
                runNextAutoRound()
            }
        } else {
            if (scoreQueue.isEmpty())
                return
            Runnable {
                runNextScoreRound()
            }
        }

        handler.postDelayed(runnable, delayMs)

    }

    /**
     * Posting to the handler shows the toast on the main thread, whichever thread the clear-rounds
     * callback arrives on.
     */
    private fun postToast(msg: String) {
        handler.post {
            showToast(msg)
        }
    }
}
