/* Stand-in for the live SDK's audio capture (microphone mixed with the game's sound): keeps the
 * capture settings and state and counts the PCM the game hands in while capturing; there is no
 * audio device to read from here. */
package com.tencent.wx.gamelive.audio;

import android.content.Context;

import java.nio.ByteBuffer;

public class AudioCapture {
    private float gameMixFactor;
    private int sampleRate = 16000;
    private int preprocessFlags;
    private boolean vocalEnhance;
    private boolean voiceEnabled;
    private boolean capturing;
    private String dumpPath;
    private String captureDir;
    private long gamePcmBytes;
    private long voicePcmBytes;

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

    public synchronized void sendGamePcm(ByteBuffer buffer, int sampleRate, int channels, int bytesPerSample,
                                         int frames) {
        if (capturing && buffer != null) {
            gamePcmBytes += (long) frames * channels * bytesPerSample;
        }
    }

    public synchronized void sendTeamVoicePcm(ByteBuffer buffer, int sampleRate, int frames, int bytesPerSample) {
        sendVoicePcm(buffer, sampleRate, frames, bytesPerSample);
    }

    public synchronized void sendVoicePcm(ByteBuffer buffer, int sampleRate, int frames, int bytesPerSample) {
        if (capturing && voiceEnabled && buffer != null) {
            voicePcmBytes += (long) frames * bytesPerSample;
        }
    }
}
