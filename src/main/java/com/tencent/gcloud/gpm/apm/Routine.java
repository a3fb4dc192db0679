/*
 * Runs a background loop that, about once per second, posts memory, battery, network traffic,
 * memory trim level and refresh rate readings to native code, and can compute FPS from native
 * frame counts. The constructor reads intervals and feature switches from the strategy, and
 * start() launches the thread. The marker methods and backgroud/foreground flip volatile flags and
 * release the semaphores the loop waits on. FPS values gather in a shared static list that
 * getFpsList drains.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.receiver.BatteryMgr;
import com.tencent.gcloud.gpm.utils.GPMLogger;
import com.tencent.gcloud.gpm.utils.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Routine implements ActivityStatusChangedInterface, Runnable
{

	private volatile boolean mInPause = false;
	/**
	 * Intervals count loop passes of about one second each, and 0 turns the metric off. With
	 * mBatterIntervals 5, battery info is posted on passes 0, 5, 10 and so on.
	 */
	private int mPssIntervals;
	private int mBatterIntervals;
	private int mNetTrafficIntervals;
	private int mOomMemFactorIntervals;
	private int mFreshRateIntervals;
	private boolean mEnabledBatterySaveMode = false;

	private boolean mEnableLocalSettle = false;
	private boolean mEnableBatteryEnergy = false;
	private int mUid = -1;

	private Context mContext;
	private volatile boolean mIsBackgroud;
	private volatile boolean mIsLevelEnabled;
	private volatile boolean mEnableEglPss = false;
	private volatile int maxPSS;
	/**
	 * There is one semaphore per wait in run(): level marked, back in foreground, and pause
	 * lifted. Each starts with no permits, so the loop blocks until the matching marker releases
	 * one.
	 */
	private Semaphore mFbSem = new Semaphore(0);
	private Semaphore mLevelMarkSem = new Semaphore(0);
	private Semaphore mLevelPauseSem = new Semaphore(0);
	private String manu = "";
	/**
	 * Static and shared with getFpsList; every access is synchronized on the list itself.
	 */
	private static List<Float> mFpsList = new ArrayList<Float> ();
	/**
	 * Frame count and time from the previous pass, used to turn frame deltas into FPS; 0 means
	 * there is no earlier sample.
	 */
	private static long mPretimestamp = 0;
	private static int mPreFrames = 0;
	private ThermalStatusMgr mThermalStatusMgr = null;
	/**
	 * start() runs the thread only when the PSS, battery or net traffic interval is non-zero. The
	 * OOM factor and refresh rate intervals alone do not start it.
	 */
	public Routine(Context ctx, APMCCStrategy cloudControl, String manu)
	{
		mPssIntervals = cloudControl.getPssIntervals();
		mBatterIntervals = cloudControl.getBatteryIntervals();
		mNetTrafficIntervals = cloudControl.getNetTrafficIntervals();
		mOomMemFactorIntervals = cloudControl.getOomMemFactorIntervals();
		mFreshRateIntervals = cloudControl.getFreshRateIntervals();
		mEnableEglPss = cloudControl.isFeatureEnabled("QUALCOMM_GFX");
		mEnableBatteryEnergy = cloudControl.isFeatureEnabled("BATTERY_ENERGY");
		mEnabledBatterySaveMode = cloudControl.isFeatureEnabled("BATTERY_SAVE_MODE");
		mContext = ctx;

		// Thermal status is tracked only on API 29 and above; otherwise the manager stays null,
		// and each use checks for that.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			mThermalStatusMgr = new ThermalStatusMgr(mContext, cloudControl);
		}
		this.manu = manu;
		if (mPssIntervals == 0 && mBatterIntervals == 0 && mNetTrafficIntervals == 0)
		{
			// none
		}
		else
		{
			mIsBackgroud = false;
			mIsLevelEnabled = false;
			maxPSS = 0;
		}

		//check if enable local settlement mode
		if((cloudControl.isFeatureEnabled("LOCAL_SETTLE")))
		{
			this.mEnableLocalSettle = true;
			GPMLogger.v("local settlement enabled");
		}
		else
		{
			this.mEnableLocalSettle = false;
			GPMLogger.v("local settlement disabled");
		}

		PackageManager pm = ctx.getPackageManager();
		if (pm != null)
		{
			try
			{
				// Stays -1 if the lookup fails, which skips the per-app traffic report in run().
				mUid = pm.getPackageInfo(ctx.getPackageName(), 0).applicationInfo.uid;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				GPMLogger.e("failed to get Uid");
			}
		}
	}

	public void start()
	{
		if (mPssIntervals == 0 && mBatterIntervals == 0 && mNetTrafficIntervals == 0)
		{
			// none
		}
		else
		{
			Thread thread = new Thread(this);
			thread.setName("APM-RoutineThread");
			thread.start();
		}
	}

	public static List<Float> getFpsList()
	{
		// Copies and clears inside one lock, so each FPS value goes to exactly one caller, and
		// none added by run() between the copy and the clear is lost.
		List<Float> fpslistCloned = new ArrayList<Float>();
		synchronized (mFpsList)
		{
			fpslistCloned.addAll(mFpsList);
			mFpsList.clear();
			return fpslistCloned;
		}
	}

	private void postInfoOnce()
	{
		if(mEnabledBatterySaveMode)
		{
			GPMNativeHelper.postBatterySaveMode(BatteryMgr.isBatterySaveMode(mContext, this.manu));
		}

		if (mThermalStatusMgr != null) {
			mThermalStatusMgr.postThermalState();
		}

		Pair<Integer, Boolean> netinfo = NetworkUtil.getNetworkState(mContext);
		GPMNativeHelper.postNetworkState(netinfo.getLeft(), netinfo.getRight());
	}

	@Override
	public void run()
	{
		maxPSS = 0;
		MemInfoFetcher.PssInfo pssinfo = new MemInfoFetcher.PssInfo();
		int freshRate = 0;
		int i = 0;
		for (;;)
		{
			// if gpm local settle enabled, fetch native frames and calculate fps
			if(mEnableLocalSettle)
			{
				int curFrames = GPMNativeHelper.getNativeFrames();
				long curTime = System.currentTimeMillis();
				if(mPreFrames != 0 && curFrames > mPreFrames && mPretimestamp != 0 && curTime > mPretimestamp) {
					// Example: 600 frames last pass and 660 now, 1000 ms apart, gives 60 / 1.0 =
					// 60 fps. The guards skip the first pass, a frame counter that did not grow,
					// and a clock that did not advance.
					float fps = (curFrames - mPreFrames)/((float)(curTime - mPretimestamp)/1000);
					synchronized (mFpsList)
					{
						mFpsList.add(Float.valueOf(fps));
					}
				}
				// Updated on every pass, even when no FPS was recorded, so the next delta starts
				// from here.
				mPreFrames = curFrames;
				mPretimestamp = curTime;
			}

			// The waits run in order: until a level is marked, until foreground, until not paused.
			// Each rechecks its flag after waking. FPS is computed before them, so a delta taken
			// after a long wait spans and averages that whole wait.
			while (!mIsLevelEnabled)
			{
				try
				{
					GPMLogger.i("level is not mark, wait");
					mLevelMarkSem.acquire();
					GPMLogger.i("level is marked, wakeup");
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}

			while (mIsBackgroud)
			{
				try
				{
					GPMLogger.i("Routine current state is background, wait");
					mFbSem.acquire();
					GPMLogger.i("Routine current state wakwup");
				}
				catch (InterruptedException e)
				{
					GPMLogger.w("acquire mFbSem " + e.getMessage());
					continue;
				}
			}

			while (mInPause)
			{
				try
				{
					GPMLogger.i("level is pause, wait");
					mLevelPauseSem.acquire();
					GPMLogger.i("level is continue, wakeup");
				}
				catch (InterruptedException e1)
				{
					e1.printStackTrace();
				}
			}

			// post one-time info on the first pass
			if(i == 0 )
			{
				// Runs only on the first pass to get past the waits; afterwards only foreground()
				// reposts battery save mode.
				postInfoOnce();
			}


			if (mPssIntervals != 0 && ApmLocalStrategy.getInstance().CollectMem())
			{
				// On sampling passes PSS is read fresh and maxPSS updated; on other passes the
				// last reading is posted again, so native code gets a value on every pass.
				if (i % mPssIntervals == 0)
				{
					pssinfo = MemInfoFetcher.getPssMemorySize(mContext, mEnableEglPss);
					GPMNativeHelper.postPssValue(pssinfo.mPss, pssinfo.mGraphic, pssinfo.mEGL, pssinfo.mSwap);
					if (pssinfo.mPss > maxPSS)
					{
						maxPSS = pssinfo.mPss;
					}
					GPMLogger.d("PSS SZ: " + pssinfo.mPss);
				}
				else
					GPMNativeHelper.postPssValue(pssinfo.mPss, pssinfo.mGraphic, pssinfo.mEGL, pssinfo.mSwap);
			}

			if (mBatterIntervals != 0 && i % mBatterIntervals == 0 && ApmLocalStrategy.getInstance().CollectPower())
			{
				BatteryMgr.postBatteryInfoManual(mContext, mEnableBatteryEnergy);
			}

			if (mNetTrafficIntervals != 0 && i % mNetTrafficIntervals == 0 && ApmLocalStrategy.getInstance().CollectNet())
			{
				try
				{
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
					{
						// Per-app counters (type 1) are sent only on API 28 and above with a known
						// uid; device totals (type 2) are sent on every sampling pass.
						if (mUid != -1)
						{
							GPMNativeHelper.postNetTraffic(1, TrafficStats.getUidTxBytes(mUid),
									TrafficStats.getUidTxPackets(mUid), TrafficStats.getUidRxBytes(mUid),
									TrafficStats.getUidRxPackets(mUid));
						}
					}
					GPMNativeHelper.postNetTraffic(2, TrafficStats.getTotalTxBytes(), TrafficStats.getTotalTxPackets(),
							TrafficStats.getTotalRxBytes(), TrafficStats.getTotalRxPackets());
				}
				catch (Exception e)
				{
					GPMLogger.e("System error while get traffic stats");
				}
			}

			if (mOomMemFactorIntervals != 0 && i % mOomMemFactorIntervals == 0)
			{
				GPMNativeHelper.postOomMemFactor(MemInfoFetcher.getMemTrimLevel());
			}

			if(mFreshRateIntervals != 0)
			{
				// The rate is queried only on sampling passes but posted every pass; if a query
				// fails, the previous value, 0 at first, is sent.
				if(i % mFreshRateIntervals == 0)
				{
					try
					{
						WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						freshRate = (int)display.getRefreshRate();
					}catch (Exception e)
					{
						GPMLogger.d(e.getMessage());
					}
				}
				GPMNativeHelper.postFreshRate(freshRate);
			}
			++i;

			// sleeps 1s
			try
			{
				// An interrupt only cuts the sleep short; the loop has no exit.
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public void markLevel()
	{
		mIsLevelEnabled = true;
		mLevelMarkSem.release();
	}

	public void markLevelFin()
	{
		// Clears the flag without releasing, so the loop blocks at its next check until markLevel
		// runs again.
		mIsLevelEnabled = false;
	}

	public void markLevelPause()
	{
		// No release is needed here; the loop blocks on mLevelPauseSem at its next check.
		mInPause = true;
	}

	public void markLevelContinue()
	{
		mInPause = false;
		mLevelPauseSem.release();
	}

	@Override
	public void backgroud()
	{
		mIsBackgroud = true;
		if(mThermalStatusMgr != null)
		{
			mThermalStatusMgr.backgroud();
		}
	}

	@Override
	public void foreground()
	{
		// Releases only when actually in background, so repeated foreground calls add no spare
		// permits. On that switch, battery save mode is reposted if enabled.
		if (mIsBackgroud)
		{
			mIsBackgroud = false;
			mFbSem.release();
			if(mEnabledBatterySaveMode)
			{
				GPMNativeHelper.postBatterySaveMode(BatteryMgr.isBatterySaveMode(mContext, this.manu));
			}
		}
		if(mThermalStatusMgr != null)
		{
			mThermalStatusMgr.foreground();
		}
	}

	@Override
	public void onDestroy()
	{
		if(mThermalStatusMgr != null)
		{
			mThermalStatusMgr.onDestroy();
		}
	}

	public int getSceneMaxPss()
	{
		// Highest PSS seen since the thread started; nothing here resets it per level.
		return maxPSS;
	}

	public void setEglPssEnable(boolean enableEglPss)
	{
		// Takes effect at the next PSS sample in run().
		this.mEnableEglPss = enableEglPss;
	}
}
