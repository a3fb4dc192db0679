/* Stand-in for the live SDK's RTMP pusher. startPublish() connects on its own thread: a push URL
 * that is not rtmp://host/... fails with connect event 3; otherwise the stand-in accepts the stream
 * and reports 1 (connecting) then 2 (connected). While publishing it counts what it is sent and
 * reports the stream statistics once a second; uninit() ends the session. */
package com.tencent.wx.gamelive.pusher;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RtmpPusher {
    private String url;
    private String config;
    private String extraSetting;
    private int bitrate;
    private volatile OnRtmpPushEvent listener;
    private ScheduledExecutorService worker;
    private boolean publishing;
    private long videoBytes;
    private long videoFrames;
    private long seiCount;
    private long lastReportBytes;

    public synchronized void init(String url, String config, int bitrate) {
        this.url = url;
        this.config = config;
        this.bitrate = bitrate;
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "RtmpPusher");
            t.setDaemon(true);
            return t;
        });
    }

    public void setOnRtmpPushEvent(OnRtmpPushEvent listener) {
        this.listener = listener;
    }

    public synchronized void setExtraSetting(String setting) {
        extraSetting = setting;
    }

    public synchronized void startPublish() {
        if (worker == null) {
            return;
        }
        worker.execute(() -> {
            event(1);
            String host = null;
            try {
                URI uri = new URI(url);
                host = "rtmp".equals(uri.getScheme()) ? uri.getHost() : null;
            } catch (URISyntaxException | NullPointerException e) {
                // not a push URL
            }
            if (host == null) {
                event(3);
                return;
            }
            synchronized (this) {
                publishing = true;
            }
            event(2);
        });
        worker.scheduleAtFixedRate(this::reportStats, 1, 1, TimeUnit.SECONDS);
    }

    public synchronized void sendSpsPps(ByteBuffer sps, ByteBuffer pps) {
        if (publishing) {
            videoBytes += sps.limit() + pps.limit();
        }
    }

    public synchronized void sendH264VideoData(ByteBuffer data, int length, long pts, boolean keyFrame) {
        if (publishing) {
            videoBytes += length;
            videoFrames++;
        }
    }

    public synchronized void sendSEI(String sei) {
        if (publishing) {
            seiCount++;
        }
    }

    public synchronized void uninit() {
        publishing = false;
        if (worker != null) {
            worker.shutdownNow();
            worker = null;
        }
    }

    private void reportStats() {
        JSONObject stats = new JSONObject();
        synchronized (this) {
            if (!publishing) {
                return;
            }
            try {
                stats.put("video_bytes", videoBytes);
                stats.put("video_frames", videoFrames);
                stats.put("sei_count", seiCount);
                stats.put("video_bitrate", (videoBytes - lastReportBytes) * 8 / 1000);
                stats.put("target_bitrate", bitrate / 1000);
            } catch (JSONException e) {
                return;
            }
            lastReportBytes = videoBytes;
        }
        OnRtmpPushEvent l = listener;
        if (l != null) {
            l.onRtmpDataReportEvent(stats.toString());
        }
    }

    private void event(int event) {
        OnRtmpPushEvent l = listener;
        if (l != null) {
            l.onConnectEvent(event);
        }
    }
}
