/* Stand-in for the ilink network library's network status helper: the type and state of the
 * device's active network, read from its ConnectivityManager. */
package com.tencent.mars.ilink.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

public class NetStatusUtil {
    public static final int NON_NETWORK = -1;
    public static final int WIFI = 1;
    public static final int MOBILE = 2;

    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return NON_NETWORK;
        }
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? WIFI : MOBILE;
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isWifi(int netType) {
        return netType == WIFI;
    }
}
