/* Stand-in for the ilink logging library's Log facade: formats each line and hands it to the
 * implementation set with setLogImp (Xlog), or to android.util.Log while none is set. */
package com.tencent.mars.ilink.xlog;

import java.util.IllegalFormatException;

public class Log {
    /**
     * Stops at LEVEL_ERROR, while Mars xlog also defines LEVEL_FATAL and LEVEL_NONE.
     */
    public static final int LEVEL_VERBOSE = 0;
    public static final int LEVEL_DEBUG = 1;
    public static final int LEVEL_INFO = 2;
    public static final int LEVEL_WARNING = 3;
    public static final int LEVEL_ERROR = 4;

    /** Where the formatted lines go. */
    public interface LogImp {
        void write(int level, String tag, String message);

        void flush();

        void setConsoleLogOpen(boolean open);
    }

    private static volatile LogImp logImp;

    public static void setLogImp(LogImp imp) {
        logImp = imp;
    }

    public static LogImp getImpl() {
        return logImp;
    }

    public static void setConsoleLogOpen(boolean open) {
        LogImp imp = logImp;
        if (imp != null) {
            imp.setConsoleLogOpen(open);
        }
    }

    public static void appenderFlush() {
        LogImp imp = logImp;
        if (imp != null) {
            imp.flush();
        }
    }

    public static void v(String tag, String format, Object... args) {
        log(LEVEL_VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(LEVEL_DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(LEVEL_INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(LEVEL_WARNING, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(LEVEL_ERROR, tag, format, args);
    }

    private static void log(int level, String tag, String format, Object... args) {
        String message = String.valueOf(format);
        if (format != null && args != null && args.length > 0) {
            try {
                message = String.format(format, args);
            } catch (IllegalFormatException e) {
                // a line whose arguments don't fit its format is kept as written
            }
        }
        LogImp imp = logImp;
        if (imp != null) {
            imp.write(level, tag, message);
        } else {
            android.util.Log.println(level + android.util.Log.VERBOSE, tag, message);
        }
    }
}
