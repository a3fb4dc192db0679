/* Stand-in for the ilink live SDK's session object: asks the app's callback for a login, logs in
 * with the messenger's auth data handed in for that task and reports the result to the callback on
 * its own thread, keeps its log folder, and "uploads" the day log files of a time range by copying
 * them into a local folder standing for the log server (system property ilink.log.upload.dir,
 * default <tmp>/ilink-log-upload). */
package com.tencent.ilinklive.interfaces;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONException;
import org.json.JSONObject;

public class IlinkLive {
    public static final int LOGIN_TYPE_THIRD_APP = 1;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "IlinkLive");
        t.setDaemon(true);
        return t;
    });
    private static final AtomicLong taskIds = new AtomicLong();
    private static volatile String zlogPath;

    String storagePath;
    String appId;
    String userId;
    boolean testEnv;
    boolean inited;
    boolean loggedIn;
    long loginTaskId;
    volatile boolean foreground;
    volatile IIlinkLiveCallback callback;

    void requestLogin() {
        worker.execute(() -> {
            long taskId;
            synchronized (this) {
                if (!inited || loggedIn || callback == null) {
                    return;
                }
                taskId = loginTaskId = taskIds.incrementAndGet();
            }
            callback.onThirdAppLoginRequest(taskId, LOGIN_TYPE_THIRD_APP);
        });
    }

    public void jniInitZlog(String path, boolean console, int level) {
        new File(path, "logs").mkdirs();
        zlogPath = path;
    }

    public void appWillEnterForeground() {
        foreground = true;
    }

    public void jsThirdAppLogin(long taskId, int loginType, byte[] authBuffer, int flags) {
        final byte[] auth = authBuffer == null ? new byte[0] : authBuffer.clone();
        worker.execute(() -> {
            JSONObject result = new JSONObject();
            try {
                synchronized (this) {
                    if (!inited) {
                        result.put("err_code", -1);
                        result.put("err_msg", "ilink is not initialized");
                    } else if (taskId != loginTaskId) {
                        result.put("err_code", -2);
                        result.put("err_msg", "no login was asked for under this task");
                    } else if (auth.length == 0) {
                        result.put("err_code", -3);
                        result.put("err_msg", "empty auth data");
                    } else {
                        loggedIn = true;
                        loginTaskId = 0;
                        result.put("err_code", 0);
                        result.put("err_msg", "ok");
                        result.put("user_id", userId);
                        result.put("app_id", appId);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            IIlinkLiveCallback cb = callback;
            if (cb != null) {
                cb.onThirdAppLoginResult(taskId, result.toString(), loginType);
            }
        });
    }

    public void uploadLogfiles(int startTimeSeconds, int endTimeSeconds) {
        final String base = zlogPath != null ? zlogPath : storagePath;
        if (base == null) {
            return;
        }
        worker.execute(() -> {
            File[] files = new File(base, "logs").listFiles();
            if (files == null) {
                return;
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            String first = day.format(new Date(startTimeSeconds * 1000L));
            String last = day.format(new Date(endTimeSeconds * 1000L));
            File target = new File(System.getProperty("ilink.log.upload.dir",
                    new File(System.getProperty("java.io.tmpdir"), "ilink-log-upload").getPath()),
                    userId == null ? "unknown" : userId);
            target.mkdirs();
            for (File f : files) {
                String name = f.getName();
                int us = name.lastIndexOf('_');
                int dot = name.lastIndexOf('.');
                if (us < 0 || dot != us + 9) {
                    continue;
                }
                String fileDay = name.substring(us + 1, dot);
                if (fileDay.compareTo(first) >= 0 && fileDay.compareTo(last) <= 0) {
                    try {
                        Files.copy(f.toPath(), new File(target, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        android.util.Log.w("IlinkLive", "log upload failed: " + name + " " + e);
                    }
                }
            }
        });
    }
}
