/* Stand-in for the live SDK's audio capture (microphone mixed with the game's sound): keeps the
 * capture settings and state; there is no audio device to read from here. */
package com.tencent.wx.gamelive.audio;

import android.content.Context;

public class AudioCapture {
    private float gameMixFactor;
    private int sampleRate = 16000;
    private int preprocessFlags;
    private boolean vocalEnhance;
    private boolean voiceEnabled;
    private boolean capturing;
    private String dumpPath;
    private String captureDir;

    public synchronized void setGameMixFactor(float factor) {
        gameMixFactor = factor;
    }

    public synchronized void setSampleRate(int rate) {
        sampleRate = rate;
    }

    public synchronized void enablePreprocess(Context context, int flags) {
        preprocessFlags = flags;
    }

    public synchronized void enableVocalEnhance(boolean enable) {
        vocalEnhance = enable;
    }

    public synchronized void enableVoiceAudio() {
        voiceEnabled = true;
    }

    public synchronized void disableVoiceAudio() {
        voiceEnabled = false;
    }

    public synchronized void startCapture(String dumpPath, String captureDir) {
        this.dumpPath = dumpPath;
        this.captureDir = captureDir;
        capturing = true;
    }

    public synchronized void stopCapture() {
        capturing = false;
    }
}
