/*
 * Writes each result code and message to the log at info level under the WxGameAwesome tag, and
 * does nothing else.
 */
package com.tencent.wx.gamelive.event;

import android.util.Log;

/**
 * Used by the highlight support check when the caller passes no callback: the result is only
 * logged.
 */
public class CheckAwesomeSupportCallback implements ICheckSupportCallback {

    @Override
    public void onResult(int code, String msg) {
        Log.i("WXGarvaVex.WxGameAwesome", "checkAwesomeSupport result: " + code + " " + msg);
    }
}
