/*
 * An immutable set of per-sample interval counts and enabled feature names, fixed at construction
 * and only read afterwards.
 */
package com.tencent.gcloud.gpm.cloudcontrol;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The cloud control strategy for the sampler: each interval counts passes of its loop (0 turns
 * that sample off), and the features switched on by name.
 */
public class APMCCStrategy
{
	private final int mPssIntervals;
	private final int mBatteryIntervals;
	private final int mNetTrafficIntervals;
	private final int mOomMemFactorIntervals;
	private final int mFreshRateIntervals;
	private final Set<String> mFeatures;

	public APMCCStrategy(int pssIntervals, int batteryIntervals, int netTrafficIntervals,
			int oomMemFactorIntervals, int freshRateIntervals, String... features)
	{
		mPssIntervals = pssIntervals;
		mBatteryIntervals = batteryIntervals;
		mNetTrafficIntervals = netTrafficIntervals;
		mOomMemFactorIntervals = oomMemFactorIntervals;
		mFreshRateIntervals = freshRateIntervals;
		// The varargs are copied into a set, so repeated names collapse and passing none leaves
		// every feature off.
		mFeatures = new HashSet<String>(Arrays.asList(features));
	}

	public int getPssIntervals()
	{
		return mPssIntervals;
	}

	public int getBatteryIntervals()
	{
		return mBatteryIntervals;
	}

	public int getNetTrafficIntervals()
	{
		return mNetTrafficIntervals;
	}

	public int getOomMemFactorIntervals()
	{
		return mOomMemFactorIntervals;
	}

	public int getFreshRateIntervals()
	{
		return mFreshRateIntervals;
	}

	public boolean isFeatureEnabled(String feature)
	{
		// Matching is exact and case-sensitive.
		return mFeatures.contains(feature);
	}
}
