package com.cyralix.venustool;

/***
 * The operating system the IDE runs on.
 */
public class TargetOSInfo {

	public static boolean isWindows() {
		return System.getProperty("os.name").toLowerCase().contains("win");
	}

	public static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}
}
