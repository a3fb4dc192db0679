/*
 * A single callback with no arguments, so the implementer must re-read any screen values it needs.
 */
package com.ralbelio.gdevice;

/**
 * 屏幕变化监听，配置变化时由 UnityAppContext 通知
 */
public interface GDeviceScreenListener {
    void changed();
}
