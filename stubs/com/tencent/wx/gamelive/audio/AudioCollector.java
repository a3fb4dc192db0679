/* Stand-in for the live SDK's collector of the game's own audio output: keeps the gain and
 * whether it runs; there is no audio device to read from here. */
package com.tencent.wx.gamelive.audio;

import android.content.Context;

public class AudioCollector {
    private final Context context;
    private int gain;
    private boolean running;

    public AudioCollector(Context context) {
        this.context = context;
    }

    public synchronized void startAudio(int gain) {
        this.gain = gain;
        running = true;
    }

    public synchronized void stopAudio() {
        running = false;
    }
}
