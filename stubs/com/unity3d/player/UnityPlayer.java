// Stand-in for the Unity engine's UnityPlayer: only the members this project calls.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;

    /** What the engine's scripts received, oldest first: {gameObject, method, message}. */
    public static final List<String[]> messages = new ArrayList<String[]>();

    /** Logs and keeps what the engine's scripts would receive. */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", "UnitySendMessage " + gameObject + "." + method + ": " + message);
        messages.add(new String[] {gameObject, method, message});
    }
}
