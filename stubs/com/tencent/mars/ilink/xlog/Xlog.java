/* Stand-in for the ilink logging library's file appender (Xlog): writes each line at or above the
 * level given to open() to <logDir>/<prefix>_<yyyyMMdd>.xlog (plain text) and to android.util.Log. */
package com.tencent.mars.ilink.xlog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Xlog implements Log.LogImp {
    private static final String[] LEVEL_NAMES = {"V", "D", "I", "W", "E"};

    private static int level = Log.LEVEL_VERBOSE;
    private static String logDir;
    private static String prefix;
    private static String openDay;
    private static Writer writer;

    private boolean console = true;

    /** Sets the level and the folder and name prefix of the day files. */
    public static synchronized void open(boolean isLoadLib, int level, int mode, String cacheDir, String logDir,
                                         String prefix, String pubKey) {
        // Unlike the Mars Xlog open, which can load the native library, uses cacheDir as a cache
        // folder, takes mode to pick async or sync writing and encrypts with pubKey, this stub
        // ignores isLoadLib, mode, cacheDir and pubKey, and only keeps the level, folder and
        // prefix.
        closeWriter();
        Xlog.level = level;
        Xlog.logDir = logDir;
        Xlog.prefix = prefix;
        new File(logDir).mkdirs();
    }

    @Override
    public void write(int level, String tag, String message) {
        if (level < Xlog.level) {
            return;
        }
        if (console) {
            android.util.Log.println(level + android.util.Log.VERBOSE, tag, message);
        }
        Date now = new Date();
        String line = "[" + LEVEL_NAMES[Math.max(0, Math.min(level, 4))] + "]["
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now) + "]["
                + tag + "][" + Thread.currentThread().getName() + "] " + message + "\n";
        synchronized (Xlog.class) {
            if (logDir == null) {
                return;
            }
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(now);
            try {
                if (writer == null || !day.equals(openDay)) {
                    closeWriter();
                    File file = new File(logDir, prefix + "_" + day + ".xlog");
                    writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
                    openDay = day;
                }
                writer.write(line);
                writer.flush();
            } catch (IOException e) {
                android.util.Log.w("Xlog", "cannot write the log file: " + e);
                closeWriter();
            }
        }
    }

    @Override
    public void flush() {
        synchronized (Xlog.class) {
            if (writer != null) {
                try {
                    writer.flush();
                } catch (IOException e) {
                    closeWriter();
                }
            }
        }
    }

    @Override
    public void setConsoleLogOpen(boolean open) {
        console = open;
    }

    private static void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }
}
