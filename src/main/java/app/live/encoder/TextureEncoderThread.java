/*
 * Runs a Looper thread that makes the VideoEncoder's codec calls; other threads post messages to
 * its handler to drain output, change the bitrate, ask for key frames or stop. The constructor
 * starts the thread and blocks on lock until run() has created the handler and set ready, so the
 * handler exists by the time construction returns. setBitrate and requestKeyframe check ready
 * under the same lock and silently drop the request before the loop starts or after it exits.
 * MSG_STOP_RECORDING drains the encoder, frees the codec and quits the looper, after which run()
 * clears the flags and the handler.
 */
package app.live.encoder;

import android.media.MediaCodec;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.mars.ilink.xlog.Log;

import java.lang.ref.WeakReference;

public class TextureEncoderThread implements Runnable {
    /**
     * Monitor for the constructor's wait/notify handshake, and the guard for running, ready and
     * handler, which both caller threads and the encoder thread read and write.
     */
    public Object lock = new Object();
    public volatile EncoderHandler handler;
    public boolean running; // 是否正在执行
    public boolean ready; // handler是否已经创建
    public VideoEncoder encoder; // 编码器对象

    public TextureEncoderThread(VideoEncoder encoder) {
        Log.d("WXGarvaVex", "Encoder: startRecording()");
        this.encoder = encoder;

        synchronized (lock) {
            if (running) {
                Log.w("WXGarvaVex", "Encoder thread already running");
                return;
            }
            running = true;
            new Thread(this, "TextureEncoder").start();
            // 需要 handler创建完毕才能返回
            while (!ready) {
                try {
                    lock.wait();
                } catch (InterruptedException ie) {
                    /* not expected */
                }
            }
        }
    }

    public void setBitrate(int bitrate) {
        synchronized (lock) {
            if (!ready) {
                return;
            }
            // The bitrate travels in arg1 and is applied on the encoder thread by the
            // MSG_SET_BITRATE branch.
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_SET_BITRATE, bitrate, 0));
        }
    }

    /**
     * With all set to true, four requests are queued: one at once and three more at 200, 400 and
     * 600 ms.
     */
    public void requestKeyframe(boolean all) {
        Log.d("WXGarvaVex", "requestKeyframe");
        synchronized (lock) {
            if (!ready) {
                return;
            }
            handler.sendMessage(handler.obtainMessage(EncoderHandler.MSG_REQUEST_KEYFRAME));
            if (all) {
                handler.sendMessageDelayed(handler.obtainMessage(EncoderHandler.MSG_REQUEST_KEYFRAME), 200);
                handler.sendMessageDelayed(handler.obtainMessage(EncoderHandler.MSG_REQUEST_KEYFRAME), 400);
                handler.sendMessageDelayed(handler.obtainMessage(EncoderHandler.MSG_REQUEST_KEYFRAME), 600);
            }
        }
    }

    @Override
    public void run() {
        // Must come before the handler is created, because Handler binds to the looper of the
        // thread that constructs it.
        Looper.prepare();
        synchronized (lock) {
            handler = new EncoderHandler(this);
            ready = true;

            // 通知调用者，handler已就绪
            lock.notify();
        }

        // Returns only after the MSG_STOP_RECORDING branch quits this looper.
        Looper.loop(); // 阻塞
        Log.d("WXGarvaVex", "Encoder thread exiting");
        // Clearing the state here makes any later setBitrate or requestKeyframe call a no-op.
        synchronized (lock) {
            running = false;
            ready = false;
            handler = null;
        }
    }

    public static class EncoderHandler extends Handler {
        public static final int MSG_STOP_RECORDING = 1;
        public static final int MSG_POLL = 2;
        public static final int MSG_SET_BITRATE = 3;
        public static final int MSG_REQUEST_KEYFRAME = 4;

        /**
         * A weak reference, so queued messages do not keep the thread object reachable; once it is
         * collected, messages are logged and dropped.
         */
        public WeakReference<TextureEncoderThread> encoderThreadRef;

        public EncoderHandler(TextureEncoderThread encoderThread) {
            encoderThreadRef = new WeakReference<>(encoderThread);
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            TextureEncoderThread encoderThread = encoderThreadRef.get();
            if (encoderThread == null) {
                Log.w("WXGarvaVex", "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_POLL:
                    // 取出数据
                    encoderThread.encoder.drainEncoder(false);
                    break;
                case MSG_STOP_RECORDING: {
                    // 主动停止时调用，进行最后一次数据取出，停止，资源回收
                    Log.d("WXGarvaVex", "handleStopRecording");
                    encoderThread.encoder.drainEncoder(true); // 最后可能收集的数据
                    // 资源释放
                    VideoEncoder videoEncoder = encoderThread.encoder;
                    MediaCodec codec = videoEncoder.codec;
                    if (codec != null) {
                        // Stop comes before release, and the codec field is then nulled so nothing
                        // else on this object reuses the released codec.
                        codec.stop();
                        videoEncoder.codec.release();
                        videoEncoder.codec = null;
                    }
                    videoEncoder.inputBuffer = null;
                    encoderThread.encoder = null;
                    Looper.myLooper().quit(); // 退出消息循环
                    break;
                }
                case MSG_SET_BITRATE: {
                    int bps = msg.arg1;
                    VideoEncoder videoEncoder = encoderThread.encoder;
                    android.util.Log.i("WXGarvaVex", "changeBitrate: " + bps);
                    // setParameters exists only from API 19; on older devices the bitrate request
                    // has no effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("video-bitrate", bps);
                        videoEncoder.codec.setParameters(bundle);
                    }
                    break;
                }
                case MSG_REQUEST_KEYFRAME: {
                    VideoEncoder videoEncoder = encoderThread.encoder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        Bundle bundle = new Bundle();
                        // The "request-sync" parameter asks the codec to produce a sync frame
                        // soon; the value is 0.
                        bundle.putInt("request-sync", 0);
                        videoEncoder.codec.setParameters(bundle);
                    }
                    break;
                }
                default:
                    // Any unknown what value throws on the encoder thread, which ends its loop.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }
}
