package com.ralbelio.gdevice;

public class ConfigUtils {

	/**
	 * The device level and hardware info URLs, both empty strings until assigned.
	 */
	public static class UpdateUrl{
		public String deviceLevelUrl = "";
		public String deviceHardwareInfoUrl = "";
	}
}
