/* Stand-in for the live SDK's game-frame renderer and encoder. With no engine frames to read it
 * encodes a small grey picture per frame: with loop recording on, triggeringAwesomeMoment()
 * writes the frames since recording began (up to the loop length) as an h264 stream of intra
 * frames and the same time of silent AAC as ADTS under the recording folder. */
package com.tencent.wx.gamelive.render;

import com.tencent.wx.gamelive.codec.EncodeMediaInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class TextureRender {
    public interface StopListener {
        void onStopEnd();
    }

    private static final int WIDTH = 32;
    private static final int HEIGHT = 32;
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLE_RATE_INDEX = 8;
    private static final int DEFAULT_LOOP_SECONDS = 30;

    private static String renderer;

    private int fps = 30;
    private int bitrate;
    private boolean running;
    private boolean keyframeRequested;
    private boolean loopRecording;
    private int loopSeconds;
    private String loopDir;
    private long loopStartMs;

    public static void setRenderer(String name) {
        renderer = name;
    }

    public static String getRenderer() {
        return renderer;
    }

    public synchronized void start(int videoHeight, int fps, int bitrateKbps, int gop, int renderMode,
                                   boolean mirror, boolean hardwareEncoder, String outputPath) {
        this.fps = fps > 0 ? fps : 30;
        this.bitrate = bitrateKbps * 1000;
        running = true;
    }

    public synchronized void stop(StopListener listener) {
        running = false;
        loopRecording = false;
        if (listener != null) {
            listener.onStopEnd();
        }
    }

    public synchronized void release() {
        running = false;
        loopRecording = false;
    }

    public synchronized void changeBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    public synchronized void forceKeyframe() {
        keyframeRequested = true;
    }

    public synchronized void enableLoopRecording(boolean enable, int seconds, String dir) {
        loopRecording = enable && dir != null;
        loopSeconds = seconds > 0 ? seconds : DEFAULT_LOOP_SECONDS;
        loopDir = dir;
        loopStartMs = System.currentTimeMillis();
    }

    /** Writes the clip recorded so far; null when loop recording is off or the files can't be written. */
    public synchronized EncodeMediaInfo triggeringAwesomeMoment() {
        if (!loopRecording) {
            return null;
        }
        long ms = Math.min(System.currentTimeMillis() - loopStartMs, loopSeconds * 1000L);
        int frames = (int) Math.max(1, ms * fps / 1000);
        int audioFrames = (int) Math.max(1, ms * SAMPLE_RATE / 1000 / 1024);
        long stamp = System.currentTimeMillis();
        EncodeMediaInfo info = new EncodeMediaInfo();
        info.h264FilePath = loopDir + "/video" + stamp + ".h264";
        info.aacFilePath = loopDir + "/audio" + stamp + ".aac";
        info.width = WIDTH;
        info.height = HEIGHT;
        info.fps = fps;
        try (OutputStream video = new FileOutputStream(info.h264FilePath);
             OutputStream audio = new FileOutputStream(info.aacFilePath)) {
            writeNal(video, sps());
            writeNal(video, pps());
            for (int i = 0; i < frames; i++) {
                writeNal(video, idrFrame(i));
            }
            byte[] frame = silentAdtsFrame();
            for (int i = 0; i < audioFrames; i++) {
                audio.write(frame);
            }
        } catch (IOException e) {
            android.util.Log.e("TextureRender", "cannot write the clip: " + e);
            return null;
        }
        keyframeRequested = false;
        loopStartMs = System.currentTimeMillis();
        return info;
    }

    // ---- h264 (baseline, one I_PCM slice a frame) and AAC (ADTS, silent) ----

    private static byte[] sps() {
        Bits b = new Bits();
        b.u(8, 0x67);
        b.u(8, 66); // profile: baseline
        b.u(8, 0);
        b.u(8, 10); // level 1
        b.ue(0); // seq_parameter_set_id
        b.ue(0); // log2_max_frame_num - 4
        b.ue(2); // pic_order_cnt_type
        b.ue(1); // max_num_ref_frames
        b.u(1, 0);
        b.ue(WIDTH / 16 - 1);
        b.ue(HEIGHT / 16 - 1);
        b.u(1, 1); // frame_mbs_only
        b.u(1, 1); // direct_8x8_inference
        b.u(1, 0); // no cropping
        b.u(1, 0); // no VUI
        return b.trailing();
    }

    private static byte[] pps() {
        Bits b = new Bits();
        b.u(8, 0x68);
        b.ue(0);
        b.ue(0);
        b.u(1, 0); // CAVLC
        b.u(1, 0);
        b.ue(0); // one slice group
        b.ue(0);
        b.ue(0);
        b.u(1, 0);
        b.u(2, 0);
        b.se(0);
        b.se(0);
        b.se(0);
        b.u(1, 0); // no deblocking control
        b.u(1, 0);
        b.u(1, 0);
        return b.trailing();
    }

    private static byte[] idrFrame(int index) {
        Bits b = new Bits();
        b.u(8, 0x65);
        b.ue(0); // first_mb_in_slice
        b.ue(7); // I slice
        b.ue(0); // pps id
        b.u(4, 0); // frame_num
        b.ue(index % 2); // idr_pic_id, differs between neighbours
        b.u(1, 0); // dec_ref_pic_marking: no_output_of_prior_pics
        b.u(1, 0); // long_term_reference
        b.se(0); // slice_qp_delta
        int luma = 64 + (index * 3) % 128;
        for (int mb = 0; mb < (WIDTH / 16) * (HEIGHT / 16); mb++) {
            b.ue(25); // I_PCM
            b.align();
            for (int i = 0; i < 256; i++) {
                b.u(8, luma);
            }
            for (int i = 0; i < 128; i++) {
                b.u(8, 128);
            }
        }
        return b.trailing();
    }

    private static byte[] silentAdtsFrame() {
        Bits raw = new Bits();
        raw.u(3, 0); // single channel element
        raw.u(4, 0);
        raw.u(8, 100); // global_gain
        raw.u(1, 0); // ics_info: reserved
        raw.u(2, 0); // only long window
        raw.u(1, 0);
        raw.u(6, 0); // max_sfb 0: no spectral data
        raw.u(1, 0);
        raw.u(1, 0); // no pulse
        raw.u(1, 0); // no tns
        raw.u(1, 0); // no gain control
        raw.u(3, 7); // end
        raw.align();
        byte[] payload = raw.bytes();
        int length = 7 + payload.length;
        Bits b = new Bits();
        b.u(12, 0xFFF);
        b.u(1, 0); // MPEG-4
        b.u(2, 0);
        b.u(1, 1); // no CRC
        b.u(2, 1); // AAC LC
        b.u(4, SAMPLE_RATE_INDEX);
        b.u(1, 0);
        b.u(3, 1); // mono
        b.u(4, 0);
        b.u(13, length);
        b.u(11, 0x7FF);
        b.u(2, 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.bytes(), 0, 7);
        out.write(payload, 0, payload.length);
        return out.toByteArray();
    }

    /** Writes an Annex B start code and the NAL unit with emulation prevention bytes. */
    private static void writeNal(OutputStream out, byte[] nal) throws IOException {
        out.write(new byte[]{0, 0, 0, 1});
        int zeros = 0;
        for (int i = 0; i < nal.length; i++) {
            int v = nal[i] & 0xFF;
            if (zeros >= 2 && v <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(v);
            zeros = v == 0 ? zeros + 1 : 0;
        }
    }

    private static class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int v = value + 1;
            int len = 32 - Integer.numberOfLeadingZeros(v);
            u(len - 1, 0);
            u(len, v);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (count != 0) {
                u(1, 0);
            }
        }

        byte[] trailing() {
            u(1, 1);
            align();
            return out.toByteArray();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }
}
