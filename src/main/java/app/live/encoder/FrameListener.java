package app.live.encoder;

import java.nio.ByteBuffer;

/**
 * Receives the encoded video frames of VideoEncoder.
 */
public interface FrameListener {
    void onVideoFrame(ByteBuffer outBuffer, int len, long owlPts, boolean iFrame);
}
