/*
 * getPssMemorySize gathers process memory from two sources: the Pss and SwapPss lines of
 * /proc/self/smaps_rollup, then ActivityManager's per-process stats for graphics and, if asked,
 * EGL. A failed file read is logged and leaves those two fields at 0, while the rest are still
 * filled. getMemTrimLevel reads a separate system value.
 */
package com.tencent.gcloud.gpm.apm;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;

import com.tencent.gcloud.gpm.utils.GPMLogger;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * This process's memory, in KB.
 */
public class MemInfoFetcher
{
	public static class PssInfo
	{
		/** PSS of the process's mappings, as the kernel sums them. */
		public int mPss;
		/** Graphics memory the drivers report for the process. */
		public int mGraphic;
		/** EGL memory the drivers report for the process; read only when asked for. */
		public int mEGL;
		/** PSS of the process's pages swapped out. */
		public int mSwap;
	}

	public static PssInfo getPssMemorySize(Context ctx, boolean enableEglPss)
	{
		PssInfo info = new PssInfo();
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/smaps_rollup")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines such as Rss: or Pss_Anon: fail both tests and are skipped, since neither
				// starts with "Pss:".
				if (line.startsWith("Pss:"))
				{
					info.mPss = kb(line);
				}
				else if (line.startsWith("SwapPss:"))
				{
					info.mSwap = kb(line);
				}
			}
		}
		catch (IOException e)
		{
			GPMLogger.w("failed to read smaps_rollup " + e.getMessage());
		}

		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[] { Process.myPid() });
		if (memInfos != null && memInfos.length > 0)
		{
			// summary.graphics comes back as text in KB, hence the parse.
			info.mGraphic = Integer.parseInt(memInfos[0].getMemoryStat("summary.graphics"));
			if (enableEglPss)
			{
				info.mEGL = memInfos[0].getOtherPss(Debug.MemoryInfo.OTHER_GRAPHICS);
			}
		}
		return info;
	}

	/** The trim level the system last gave this process (a ComponentCallbacks2 TRIM_ value). */
	public static int getMemTrimLevel()
	{
		ActivityManager.RunningAppProcessInfo state = new ActivityManager.RunningAppProcessInfo();
		// Fills the passed object in place.
		ActivityManager.getMyMemoryState(state);
		return state.lastTrimLevel;
	}

	// "Pss:    255 kB" -> 255
	private static int kb(String line)
	{
		// Every non-digit is stripped, e.g. "SwapPss:      12 kB" gives 12; digits anywhere else
		// in the line would join the number.
		return Integer.parseInt(line.replaceAll("[^0-9]", ""));
	}
}
