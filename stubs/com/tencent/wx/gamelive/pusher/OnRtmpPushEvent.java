/* Stand-in for the live SDK's pusher listener: connection events (1 connecting, 2 connected and
 * publishing, 3 failed or closed, 4 reconnected), bitrate changes (event 1, value in bit/s) and
 * stream statistics as JSON. */
package com.tencent.wx.gamelive.pusher;

public interface OnRtmpPushEvent {
    void onConnectEvent(int event);

    void onStreamPushEvent(int event, int value);

    void onRtmpDataReportEvent(String data);
}
