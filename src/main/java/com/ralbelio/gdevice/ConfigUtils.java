package com.ralbelio.gdevice;

public class ConfigUtils {

	/**
	 * Pairs a url with a path, both empty strings until assigned.
	 */
	public static class UpdateUrl{
		public String url = "";
		public String path = "";
	}
}
