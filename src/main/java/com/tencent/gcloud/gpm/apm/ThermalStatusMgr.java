/*
 * Registers its thermal listener as soon as it is built, removes it on background or destroy, and
 * adds it again on foreground. mListening and synchronized keep exactly one registration however
 * often these are called. Each change, and each postThermalState call, hands the status to
 * GPMNativeHelper.postThermalState.
 */
package com.tencent.gcloud.gpm.apm;

import android.content.Context;
import android.os.PowerManager;

import com.tencent.gcloud.gpm.cloudcontrol.APMCCStrategy;
import com.tencent.gcloud.gpm.jni.GPMNativeHelper;

/**
 * The device's thermal status (a PowerManager THERMAL_STATUS_ value) for the native side: posted
 * on request and on each change while the app is in foreground. API 29 and up.
 */
public class ThermalStatusMgr implements ActivityStatusChangedInterface
{
	private final PowerManager mPowerManager;
	private final PowerManager.OnThermalStatusChangedListener mListener = new PowerManager.OnThermalStatusChangedListener()
	{
		@Override
		public void onThermalStatusChanged(int status)
		{
			GPMNativeHelper.postThermalState(status);
		}
	};
	private boolean mListening = false;

	public ThermalStatusMgr(Context ctx, APMCCStrategy cloudControl)
	{
		mPowerManager = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
		// Listening starts here, so an instance listens before any foreground call arrives.
		foreground();
	}

	public void postThermalState()
	{
		// Reads the status now, whether or not the listener is registered.
		GPMNativeHelper.postThermalState(mPowerManager.getCurrentThermalStatus());
	}

	@Override
	public synchronized void backgroud()
	{
		if (mListening)
		{
			mPowerManager.removeThermalStatusListener(mListener);
			mListening = false;
		}
	}

	@Override
	public synchronized void foreground()
	{
		if (!mListening)
		{
			mPowerManager.addThermalStatusListener(mListener);
			mListening = true;
		}
	}

	@Override
	public void onDestroy()
	{
		backgroud();
	}
}
