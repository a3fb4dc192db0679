/*
 * Tears down a live session in a fixed order. It notifies the delegate first, then releases the
 * renderer, audio collection and capture, closes the debug output stream and asks the encoder
 * thread to stop. It then uninitializes the pusher, resets settings and state to idle, and writes
 * and flushes the logs. Each resource is released only if present and its field is then nulled.
 */
package app.awesome;

import com.tencent.mars.ilink.xlog.Log;
import com.tencent.wx.gamelive.event.ILiveEventDelegate;

import java.io.IOException;

import app.live.encoder.TextureEncoderThread;
import app.log.upload.UploadLogManager;

public class StopLiveTask implements Runnable {

    public final WXLivePush owner;

    public StopLiveTask(WXLivePush owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ILiveEventDelegate delegate = this.owner.liveEventDelegate;
        if (delegate != null) {
            delegate.onStopLive();
        }

        if (this.owner.textureRender != null) {
            this.owner.textureRender.release();
            this.owner.textureRender = null;
        }

        if (this.owner.audioCollector != null) {
            // stopAudio is called only when record permission was granted; the collector reference
            // is dropped in both cases.
            if (this.owner.recordPermissionGranted) {
                this.owner.audioCollector.stopAudio();
            }

            this.owner.audioCollector = null;
        }

        if (this.owner.audioCapture != null) {
            this.owner.audioCapture.disableVoiceAudio();
            this.owner.audioCapture.stopCapture();
            this.owner.audioCapture = null;
        }

        this.owner.launchMessage = null;
        if (this.owner.debugOutputStream != null) {
            try {
                Log.i("WXGarvaVex.WXLivePush", "Finish video record ");
                this.owner.debugOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The field is cleared even if close threw, so a failed close is not tried again on a
            // later stop.
            this.owner.debugOutputStream = null;
        }

        if (this.owner.videoEncoder != null) {
            TextureEncoderThread encoder = this.owner.videoEncoder;
            // The stop message goes to the encoder's own handler instead of being run here. The
            // reference is dropped without waiting for the message to be handled.
            encoder.handler.sendMessage(encoder.handler.obtainMessage(TextureEncoderThread.EncoderHandler.MSG_STOP_RECORDING));
            this.owner.videoEncoder = null;
            this.owner.surfaceEncoder = null;
        }

        if (this.owner.rtmpPusher != null) {
            this.owner.rtmpPusher.uninit();
            this.owner.rtmpPusher = null;
        }

        // Clearing the extra setting means the next PusherInitTask applies none unless it is set
        // again.
        this.owner.extraSetting = null;
        this.owner.surfaceEncoder = null;
        this.owner.audioProcessFlag = 0;
        this.owner.liveState = WXLivePush.LiveState.LIVE_STATE_IDLE;
        // The native log is written to the manager's log path before the xlog appender is flushed,
        // so the flush follows that write.
        UploadLogManager logManager = UploadLogManager.getInstance(this.owner.context);
        logManager.nativeLog.write(logManager.logPath);
        Log.appenderFlush();
    }
}
