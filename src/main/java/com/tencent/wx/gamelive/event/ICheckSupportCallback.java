/*
 * A single callback taking a result code and its message text.
 */
package com.tencent.wx.gamelive.event;

/**
 * Receives the result code and message of a live or highlight support check.
 */
public interface ICheckSupportCallback {

    void onResult(int code, String msg);
}
