package app.live.encoder;

/**
 * Marker type only. VideoEncoder casts it to WXLivePush before calling anything on it.
 */
public interface FrameListener {
}
