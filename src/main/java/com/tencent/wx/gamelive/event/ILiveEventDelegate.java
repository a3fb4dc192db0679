/*
 * Callbacks for the live session's lifecycle, widget state, URL opening and toasts, most carrying
 * their data as plain strings or flags.
 */
package com.tencent.wx.gamelive.event;

/**
 * The game's listener for live events, set through WXGameJetpack.setLiveEventDelegate.
 */
public interface ILiveEventDelegate {

    void onStartLive(boolean recordGranted, int frameRate);

    void onStopLive();

    void onExtraEvent(String msg);

    void onStartChannelLive(String msg);

    void onOpenUrl(String url, int screenType, boolean isFullScreen, boolean isBrowser);

    void onToast(String msg);

    void onLiveWidgetLoaded();

    void onLiveWidgetClosed();
}
