/* Stand-in for the ilink network library's platform bridge: keeps the context and the handler the
 * library's callbacks would run on. */
package com.tencent.mars.ilink.comm;

import android.content.Context;
import android.os.Handler;

public class PlatformComm {
    public static Context context;
    public static Handler handler;

    public static void init(Context ctx, Handler h) {
        context = ctx;
        handler = h;
    }
}
