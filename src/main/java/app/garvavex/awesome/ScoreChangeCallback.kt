/*
 * Wraps a status-change listener so that, on success or error, the semi-auto test sequence is told
 * the round ended before the wrapped listener receives the same result.
 */
package app.garvavex.awesome

import app.live.cgi.CgiChangeStatus.ChangeStatusListener
import com.tencent.mars.ilink.xlog.Log

class ScoreChangeCallback(
        val roundId: String, val callback: ChangeStatusListener) : ChangeStatusListener {
    override fun onSuccess() {
        SemiAutoTestManager.onRoundEnd(SemiAutoTestManager, roundId)
        callback.onSuccess()
    }

    override fun onError(errMsg: String) {
        SemiAutoTestManager.onRoundEnd(SemiAutoTestManager, roundId)
        Log.e("WXGarvaVex.AwesomeSemiAutoTest", "changeScoreAndStatus onFailed errMsg = $errMsg")
        callback.onError(errMsg)
    }
}
