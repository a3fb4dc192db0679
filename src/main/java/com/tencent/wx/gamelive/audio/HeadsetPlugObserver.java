/*
 * Registering creates one receiver on the stored context and forwards each ACTION_HEADSET_PLUG
 * state to the listener. Unregistering removes it, and repeating either call does nothing.
 * getHeadsetState asks AudioManager directly, giving the current state without waiting for a
 * broadcast.
 */
package com.tencent.wx.gamelive.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Watches wired headset plug broadcasts and hands each new state (1 plugged, 0 unplugged) to the
 * listener.
 */
public class HeadsetPlugObserver {

    public interface HeadsetPlugListener {
        void onHeadsetPlug(int state);
    }

    private final HeadsetPlugListener listener;
    private final Context context;
    private BroadcastReceiver receiver;

    public HeadsetPlugObserver(HeadsetPlugListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public void registerHeadsetPlugReceiver() {
        // A second register call keeps the first receiver, so the listener never gets an event
        // twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
                    // A broadcast without the state extra reaches the listener as -1.
                    listener.onHeadsetPlug(intent.getIntExtra("state", -1));
                }
            }
        };
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    public void unregisterHeadsetPlugReceiver() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    public int getHeadsetState() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A missing AudioManager counts as unplugged (0).
        return am != null && am.isWiredHeadsetOn() ? 1 : 0;
    }
}
