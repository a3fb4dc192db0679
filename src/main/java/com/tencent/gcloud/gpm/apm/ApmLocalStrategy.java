/*
 * An eagerly created singleton whose switches are always true: they are private, set only by their
 * initialisers, and no method changes them.
 */
package com.tencent.gcloud.gpm.apm;

/**
 * The local switches for each kind of sample, on top of the cloud control intervals. All kinds
 * are collected.
 */
public class ApmLocalStrategy
{
	private static final ApmLocalStrategy sInstance = new ApmLocalStrategy();

	private boolean mCollectMem = true;
	private boolean mCollectPower = true;
	private boolean mCollectNet = true;

	public static ApmLocalStrategy getInstance()
	{
		return sInstance;
	}

	public boolean CollectMem()
	{
		return mCollectMem;
	}

	public boolean CollectPower()
	{
		return mCollectPower;
	}

	public boolean CollectNet()
	{
		return mCollectNet;
	}
}
