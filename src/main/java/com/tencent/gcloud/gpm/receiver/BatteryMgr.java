/*
 * Two on-demand battery readers. isBatterySaveMode returns the power-save flag from PowerManager.
 * postBatteryInfoManual takes the sticky battery broadcast and passes its values, plus the
 * instantaneous current if asked, to GPMNativeHelper. Nothing is registered, so later changes are
 * not reported.
 */
package com.tencent.gcloud.gpm.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.tencent.gcloud.gpm.jni.GPMNativeHelper;
import com.tencent.gcloud.gpm.utils.GPMLogger;

/**
 * The battery's state for the native side, read when asked for.
 */
public class BatteryMgr
{
	/** Whether the system's battery saver is on (the maker's name is logged with it). */
	public static boolean isBatterySaveMode(Context ctx, String manu)
	{
		PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		boolean saveMode = pm.isPowerSaveMode();
		GPMLogger.d("battery save mode " + saveMode + " on " + manu);
		return saveMode;
	}

	/**
	 * Posts the last battery broadcast's level (percent), temperature (tenths of a degree C),
	 * voltage (mV) and status, and with enableEnergy the current drawn now (microamperes).
	 */
	public static void postBatteryInfoManual(Context ctx, boolean enableEnergy)
	{
		// With a null receiver this only returns the last sticky ACTION_BATTERY_CHANGED intent and
		// registers nothing; null means none has been sent yet.
		Intent battery = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null)
		{
			GPMLogger.w("no battery state");
			return;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// Level is scaled to a percentage: level 150 of scale 200 gives 75, and a missing level
		// (-1) with the default scale of 100 gives -1.
		GPMNativeHelper.postBatteryInfo(level * 100 / scale,
				battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
				battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0),
				battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN));
		if (enableEnergy)
		{
			BatteryManager bm = (BatteryManager) ctx.getSystemService(Context.BATTERY_SERVICE);
			// The current property is queried only when enableEnergy is set.
			GPMNativeHelper.postBatteryCurrent(bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW));
		}
	}
}
