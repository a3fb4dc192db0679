/*
 * Returns the active network's type and connected flag together in a Pair: getLeft is the type,
 * getRight whether it is connected.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.gcloud.gpm.utils.Pair;

/**
 * The device's active network.
 */
public class NetworkUtil
{
	/** No active network. */
	public static final int TYPE_NONE = -1;

	/**
	 * The active network's type (a ConnectivityManager TYPE_ value, TYPE_NONE without one) and
	 * whether it is connected.
	 */
	public static Pair<Integer, Boolean> getNetworkState(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no default network, e.g. in airplane mode,
		// which gives (TYPE_NONE, false).
		if (info == null)
		{
			return new Pair<Integer, Boolean>(TYPE_NONE, false);
		}
		return new Pair<Integer, Boolean>(info.getType(), info.isConnected());
	}
}
