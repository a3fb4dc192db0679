/*
 * Three argument-free lifecycle hooks; ThermalStatusMgr, for one, removes and re-adds its listener
 * in them.
 */
package com.tencent.gcloud.gpm.apm;

/**
 * What a part of the sampler does when the app goes to background or foreground, or is destroyed.
 */
public interface ActivityStatusChangedInterface
{
	void backgroud();

	void foreground();

	void onDestroy();
}
