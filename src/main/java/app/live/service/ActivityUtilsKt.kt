@file:JvmName("ActivityUtilsKt")

package app.live.service

import android.app.Activity
import app.garvavex.awesome.LiveUtils

/**
 * Uses the activity index last stored in LiveConfig.activityIndex by checkSupport.
 */
fun getUnityActivity(): Activity? {
    return LiveUtils.getActivity(LiveConfig.getInstance().activityIndex)
}
