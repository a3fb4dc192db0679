/*
 * Handles the outcome of the awesome-config request as its listener. On success it stores the
 * config in LiveConfig, then decides support from the server flag and from free external storage.
 * It tells the callback on the UI thread and reports one status event through LiveUtils. Only the
 * supported path initialises logging, queues a LocalVideoChecker on the record manager's executor,
 * registers a network-change receiver and starts the semi-auto test. On error the callback gets
 * -8, and the failure is reported together with its message.
 */
package app.awesome

import android.app.Activity
import android.content.IntentFilter
import android.os.Environment
import android.os.StatFs

import com.tencent.mars.ilink.xlog.Log
import com.tencent.wx.gamelive.event.ICheckSupportCallback

import app.garvavex.awesome.AwesomeRecordManager
import app.garvavex.awesome.LiveUtils
import app.garvavex.awesome.LocalVideoChecker
import app.garvavex.awesome.SemiAutoTestManager
import app.live.cgi.CgiGetAwesomeConfig
import app.live.model.AwesomeConfig
import app.live.service.LiveConfig
import app.live.service.NetworkMonitor

class AwesomeCheckTask(val activity: Activity, val callback: ICheckSupportCallback) :
    CgiGetAwesomeConfig.AwesomeConfigListener {
    override fun onSuccess(configModel: AwesomeConfig) {
        Log.i(
            "WXGarvaVex",
            "configModel = %s ",
            configModel.toString()
        )
        LiveConfig.getInstance().awesomeConfig = configModel
        var code = 10
        var result = 1
        var isSuccess = false
        if (LiveConfig.getInstance().isAwesomeEnabled()) {
            val fs = StatFs(Environment.getExternalStorageDirectory().absolutePath)
            // Free bytes divided by 1024*1024 with integer division, e.g. 2,000,000 blocks of 4096
            // bytes gives 8,192,000,000 / 1048576 = 7812 MB.
            val availableSpaceInMB: Long = fs.availableBlocksLong * fs.blockSizeLong / 1048576L
            Log.i("WXGarvaVex.Utils", "getAvailableSpaceInMB  size = %d", availableSpaceInMB)
            // A reading of exactly 0 MB skips the limit check and takes the supported path;
            // otherwise any value below totalStorageLimit disables the stored config and reports
            // code 18 with result 0.
            if (availableSpaceInMB != 0L && availableSpaceInMB < configModel.totalStorageLimit) {
                LiveConfig.getInstance().awesomeConfig.enabled = false
                code = 18
                result = 0
                // The callback runs through runOnUiThread, so its result can arrive after the rest
                // of this method has finished.
                activity.runOnUiThread(Runnable { notifySpaceInsufficient(callback) })
            } else {
                activity.runOnUiThread(Runnable { notifySupported(callback) })
                WXLivePush.getInstance().initXlog()
                isSuccess = true
                LiveUtils.reportData(10, 0, null, null, "")
                val recordManager = AwesomeRecordManager.getInstance(activity)
                recordManager.executor.execute(
                    LocalVideoChecker(
                        recordManager
                    )
                )
                // Watch for network changes
                if (NetworkMonitor.netReceiver == null) {
                    // An existing receiver object is reused across calls rather than replaced.
                    NetworkMonitor.netReceiver = NetworkMonitor.NetChangeReceiver()
                }
                val filter = IntentFilter()
                filter.addAction("android.net.wifi.STATE_CHANGE")
                filter.addAction("android.net.wifi.WIFI_STATE_CHANGED")
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
                // A failed registration is only logged, and setup still goes on to the semi-auto
                // test.
                try {
                    activity.registerReceiver(NetworkMonitor.netReceiver, filter)
                } catch (e: Exception) {
                    Log.e("WXGarvaVex.NetWorkManager", e.message)
                }
                SemiAutoTestManager.startSemiAutoTest(activity)
            }
        } else {
            activity.runOnUiThread(Runnable { notifyNotSupported(callback) })
        }
        if (!isSuccess) {
            LiveUtils.reportData(code, result, null, null, "")
        }
    }

    override fun onError(errMsg: String) {
        Log.e(
            "WXGarvaVex",
            "CgiGetAwesomeConfig onFailed errMsg = %s",
            errMsg
        )
        activity.runOnUiThread(Runnable {  notifyNetworkError(callback) })
        LiveUtils.reportData(10, 1, errMsg, null, "")
    }

    /**
     * Result codes passed to the callback: -8 for a request failure, 0 for supported, and -5 for
     * both low storage and server-disabled, which only the message tells apart.
     */
    private companion object {
        private fun notifyNetworkError(callback: ICheckSupportCallback) {
            callback.onResult(-8, "Network/Server error!")
        }

        private fun notifySpaceInsufficient(callback: ICheckSupportCallback) {
            callback.onResult(-5, "availableSpaceInMB not enough")
        }

        private fun notifySupported(callback: ICheckSupportCallback) {
            callback.onResult(0, "awesome video support")
        }

        private fun notifyNotSupported(callback: ICheckSupportCallback) {
            callback.onResult(-5, "awesome video not support close by server config")
        }
    }
}
