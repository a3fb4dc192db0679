/*
 * Holds static settings: a server address, a shared instance slot and an enabled flag.
 */
package com.ralbelio.gdevice;

public class EventSubmit {
	public static String serverUrl = "http://203.0.113.15:8080";
	public static EventSubmit instance;
	public static boolean enabled = true;
}
