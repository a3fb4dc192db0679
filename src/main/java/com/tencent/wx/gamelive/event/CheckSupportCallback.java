/*
 * Logs each result code and message at info level under the WXLivePush tag, with no other action.
 */
package com.tencent.wx.gamelive.event;

import android.util.Log;

/**
 * Used by the live support check when the caller passes no callback: the result is only logged.
 */
public class CheckSupportCallback implements ICheckSupportCallback {

    @Override
    public void onResult(int code, String msg) {
        Log.i("WXGarvaVex.WXLivePush", "checkSupport result: " + code + " " + msg);
    }
}
