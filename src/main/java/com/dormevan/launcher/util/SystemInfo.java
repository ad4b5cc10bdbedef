package com.dormevan.launcher.util;

import android.os.SystemProperties;

/**
 * The box's ROM facts, each one system property; an unset property gives "" and the callers fall
 * back.
 */
public class SystemInfo {
	/** The ROM's dotted version, compared with AppUtils.compareVersion by the upgrade. */
	public static final String PROP_SYSTEM_VERSION = "ro.dormevan.rom.version";
	/** The version the home screen shows. */
	public static final String PROP_VERSION_NAME = "ro.dormevan.version.name";
	/** The box's project: "abacus" or "crystal". */
	public static final String PROP_PROJECT_NAME = "ro.dormevan.project";

	public static String getSystemVersion() {
		return SystemProperties.get(PROP_SYSTEM_VERSION, "");
	}

	public static String getVersionName() {
		return SystemProperties.get(PROP_VERSION_NAME, "");
	}

	public static String getProjectName() {
		return SystemProperties.get(PROP_PROJECT_NAME, "");
	}
}
