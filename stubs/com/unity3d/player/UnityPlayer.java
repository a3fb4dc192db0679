// Stand-in for the Unity engine's UnityPlayer: only the members this project calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /** Logs what the engine's scripts would receive. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
