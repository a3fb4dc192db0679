/*
 * Wraps an H.264 MediaCodec encoder that takes frames through an input Surface and pulls out the
 * encoded output. The constructor configures and starts the codec, creates inputSurface and
 * allocates one reusable direct buffer. drainEncoder runs on the encoder thread: it dequeues
 * output, sends SPS/PPS when the output format arrives, copies each frame into inputBuffer and
 * passes it to the listener with a millisecond timestamp relative to the first key frame. The
 * listener must also be a WXLivePush, because the format-change branch casts it.
 */
package app.live.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import app.awesome.WXLivePush;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoEncoder {
    /**
     * Each dequeue waits at most 10000 µs; outside end of stream, a timeout ends the drain.
     */
    private static final int TIMEOUT_USEC = 10000; // 10ms
    // mime type for H.264 video
    private static final String MIME_TYPE = "video/avc";

    public final FrameListener listener;
    public MediaCodec codec; // 核心编码器
    public ByteBuffer inputBuffer; // 像素数据

    /**
     * Zero means no base yet; the first key frame sets it. For example, a base of 5,000,000 µs and
     * a frame at 5,033,000 µs give a timestamp of 33 ms.
     */
    public long baseTimestampUs = 0L;

    /**
     * Reused on every dequeue, so its fields describe only the most recent buffer.
     */
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Filled from the csd-0 and csd-1 entries of the output format; they stay null until that
     * format change arrives.
     */
    public byte[] spsBuffer;
    public byte[] ppsBuffer;

    /**
     * Producers render frames into this surface, and the codec reads its input from it.
     */
    public final Surface inputSurface;

    /**
     * With endOfStream set to true, EOS is signalled first and the loop keeps waiting through
     * timeouts until a buffer flagged END_OF_STREAM arrives; if signalling throws
     * IllegalStateException, the method returns without draining.
     */
    public void drainEncoder(boolean endOfStream) { // endOfStream为ture时，调用signalEndOfInputStream

        if (endOfStream) {
            try {
                Log.d("WXGarvaVex", "sending EOS to encoder");
                codec.signalEndOfInputStream();
            } catch (IllegalStateException e) {
                Log.w("WXGarvaVex", "signalEndOfInputStream throw IllegalStateException");
                return;
            }
        }

        // The outer loop exists so that INFO_OUTPUT_BUFFERS_CHANGED can break the inner loop and
        // fetch the output buffer array again before the next dequeue.
        while (true) {
            ByteBuffer[] encoderOutputBuffers = codec.getOutputBuffers();
            while (true) {
                // TIMEOUT_USEC = 10ms
                int encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    if (!endOfStream) {
                        // 无需通知，就退出收集
                        return;
                    }
                    // 等待结束标记
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // 重新获取输出缓冲区
                    break;
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // Should happen before receiving buffers, and should only happen once
                    // The MediaFormat contains the csd-0 and csd-1 keys.

                    MediaFormat newFormat = codec.getOutputFormat();
                    Log.d("WXGarvaVex", "encoder output format changed: " + newFormat);
                    spsBuffer = newFormat.getByteBuffer("csd-0").array();
                    ppsBuffer = newFormat.getByteBuffer("csd-1").array();

                    // The parameter sets are copied into direct buffers to pass to the pusher.
                    ByteBuffer bbsps = ByteBuffer.allocateDirect(spsBuffer.length);
                    ByteBuffer bbpps = ByteBuffer.allocateDirect(ppsBuffer.length);
                    bbsps.put(spsBuffer);
                    bbpps.put(ppsBuffer);

                    WXLivePush wxLivePushSession = (WXLivePush) listener;
                    // SPS/PPS go out only while the session is live; otherwise they are kept in
                    // the fields and sent nowhere.
                    if (wxLivePushSession.liveState == WXLivePush.LiveState.LIVE_STATE_LIVING) {
                        if (null != wxLivePushSession.debugOutputStream) {
                            try {
                                wxLivePushSession.debugOutputStream.write(bbsps.array());
                                wxLivePushSession.debugOutputStream.write(bbpps.array());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        if (null != wxLivePushSession.rtmpPusher) {
                            wxLivePushSession.rtmpPusher.sendSpsPps(bbsps, bbpps);
                        }
                    }
                } else if (encoderStatus < 0) {
                    Log.w("WXGarvaVex", "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                    // let's ignore it
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                    if (encodedData == null) {
                        Log.e("WXGarvaVex", "encoderOutputBuffer :" + encoderStatus + " was null");
                        return;
                    } else {
                        // Config buffers are zeroed so they are not forwarded as frames; the
                        // parameter sets arrive through the format-change branch instead.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            Log.d("WXGarvaVex", "ignoring BUFFER_FLAG_CODEC_CONFIG");
                            bufferInfo.size = 0;
                        }

                        if (bufferInfo.size != 0 && null != listener) {
                            // clear() resets position to 0 and limit to capacity; put then copies
                            // encodedData from its position to its limit. The capacity is
                            // width*height*3/2, for example 1,382,400 bytes at 1280x720, and a
                            // larger frame makes put throw BufferOverflowException.
                            inputBuffer.clear(); //buffer变为空，指针回到缓冲区的起始位置，准备接受直播帧

                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) { // 关键帧
                                inputBuffer.put(encodedData); //同上一步，放入数据
                                // Only a key frame can set the base; any frame sent before that is
                                // timed against 0, so it carries its raw presentation time divided
                                // by 1000.
                                if (baseTimestampUs == 0) {
                                    baseTimestampUs = bufferInfo.presentationTimeUs;
                                }
                                listener.onVideoFrame(inputBuffer, bufferInfo.size, (bufferInfo.presentationTimeUs - baseTimestampUs) / 1000, true);
                            } else { // 非关键帧
                                inputBuffer.put(encodedData);
                                listener.onVideoFrame(inputBuffer, bufferInfo.size, (bufferInfo.presentationTimeUs - baseTimestampUs) / 1000, false);
                                // onVideoFrame里面一定立即使用inputBuffer里的数据，通过rtmp发包，否则下一帧调用inputBuffer.put(encodedData)时，就会覆盖掉上一次的帧画面
                            }
                        }

                        // Released on every path with a non-null buffer and with render set to
                        // false, because the output goes to the listener and not to a surface.
                        codec.releaseOutputBuffer(encoderStatus, false);

                        // EOS ends the drain in either mode; it is only logged as unexpected when
                        // the caller did not ask for end of stream.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            if (!endOfStream) {
                                Log.w("WXGarvaVex", "reached end of stream unexpectedly");
                            }
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * bitrate is in kbps (1500 becomes 1,500,000 bps), and keyframeInterval is in seconds, as
     * KEY_I_FRAME_INTERVAL expects.
     */
    public VideoEncoder(int width, int height, int bitrate, int fps, int keyframeInterval, FrameListener listener) throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec configure() call to throw an
        // unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate * 1000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyframeInterval);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Constant-bitrate mode is requested only from API 21, where the key exists.
            format.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR);
        }

        android.util.Log.d("WXGarvaVex", "format: " + format.toString());

        this.listener = listener;
        codec = MediaCodec.createEncoderByType(MIME_TYPE);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);// 只编码不播放，设为null
        // The input surface has to be created after configure and before start, which is why it
        // sits between them.
        inputSurface = codec.createInputSurface();
        baseTimestampUs = 0;
        codec.start();// 启动编码器

        // Sized for one YUV 4:2:0 frame, which is 1.5 bytes per pixel.
        inputBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
    }
}
